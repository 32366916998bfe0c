/*
 * Feeds a RecyclerView exactly one item whose view comes from a caller-supplied factory. Nothing
 * is bound, so the factory's view is shown unchanged for every view holder the RecyclerView
 * creates.
 */
package dk.garlarex.mobilbillet.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * View Adapter which only shows one view - used in {@link android.support.v7.widget.RecyclerView}
 */
public class SingleViewAdapter extends RecyclerView.Adapter {

    private final SingleViewFactory singleViewFactory;

    public SingleViewAdapter(SingleViewFactory singleViewFactory) {
        this.singleViewFactory = singleViewFactory;
    }

    public interface SingleViewFactory {

        View create(ViewGroup parent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The empty anonymous subclass is required because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(singleViewFactory.create(parent)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
