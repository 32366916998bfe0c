/*
 * An ArrayAdapter whose getFilter returns a filter that ignores the constraint and reports every
 * item, so a view that filters its adapter still shows the full list. Each overridden mutator
 * updates the superclass's storage and then the private items list the filter reads, keeping both
 * in the same order.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Array adapter whose default filter is replaced by a dummyFilter, which simply returns all items
 */
public class NoFilterArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The list the filter reports; any change made through the adapter must also reach it, or the
     * filter's count and values drift from what is shown.
     */
    private List<T> items = new ArrayList<>();
    private Filter dummyFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are not applied; the adapter only redraws its own contents.
            notifyDataSetChanged();
        }
    };

    public NoFilterArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void clear() {
        super.clear();
        items.clear();
    }

    @Override
    public void addAll(Collection<? extends T> collection) {
        super.addAll(collection);
        items.addAll(collection);
    }

    @SafeVarargs
    @Override
    public final void addAll(T... items) {
        super.addAll(items);
        this.items.addAll(Arrays.asList(items));
    }

    @Override
    public void add(T object) {
        super.add(object);
        items.add(object);
    }

    @Override
    public void remove(T object) {
        // Both calls remove the first element equal to object, so duplicates stay in step.
        super.remove(object);
        items.remove(object);
    }

    @Override
    public void insert(T object, int index) {
        super.insert(object, index);
        // Uses the same index as super.insert so both lists keep one order.
        items.add(index, object);
    }

    @Override
    public Filter getFilter() {
        return dummyFilter;
    }
}
