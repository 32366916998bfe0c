/*
 * Lays several RecyclerView adapters end to end in one list. The item count is the sum of the
 * children's counts, and a group position becomes a child position by subtracting the counts of
 * the children before it. View types are numbered in the order they are first asked for, and each
 * number records which child and which child type it stands for, so creating a view holder can go
 * back to the right child.
 */
package dk.garlarex.mobilbillet.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another in one RecyclerView. Each child keeps its own positions
 * (counted from 0) and view types: a group view type stands for one child and one of its types.
 */
public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter[] adapters;
    /**
     * These two lists run in parallel and are indexed by group view type; an entry is added only
     * the first time a child and child type pair is seen, matching the child by identity.
     */
    private final List<RecyclerView.Adapter> typeAdapters = new ArrayList<>();
    private final List<Integer> typeChildTypes = new ArrayList<>();

    public GroupAdapter(RecyclerView.Adapter... adapters) {
        this.adapters = adapters;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // For children with 3 and 2 items, position 4 is past the first child, becomes 1, and
        // lands on the second child's item 1.
        for (RecyclerView.Adapter adapter : adapters) {
            if (position < adapter.getItemCount()) {
                int childType = adapter.getItemViewType(position);
                for (int i = 0; i < typeAdapters.size(); i++) {
                    if (typeAdapters.get(i) == adapter && typeChildTypes.get(i) == childType) {
                        return i;
                    }
                }
                typeAdapters.add(adapter);
                typeChildTypes.add(childType);
                return typeAdapters.size() - 1;
            }
            position -= adapter.getItemCount();
        }
        throw new IndexOutOfBoundsException("No item at " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Relies on getItemViewType having already registered viewType, which RecyclerView asks
        // for before creating a holder.
        return typeAdapters.get(viewType).onCreateViewHolder(parent, typeChildTypes.get(viewType));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (RecyclerView.Adapter adapter : adapters) {
            if (position < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, position);
                return;
            }
            position -= adapter.getItemCount();
        }
    }
}
