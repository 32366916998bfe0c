/*
 * Single-row list adapter that greets the logged-in user by name, using the profile captured at
 * construction. HomeMainFragment builds a new one on every draw and passes it first to its
 * GroupAdapter.
 */
package dk.garlarex.mobilbillet.home.welcome;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.CustomerModel;

public class WelcomeLoggedInAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final CustomerModel profile;

    public WelcomeLoggedInAdapter(CustomerModel profile) {
        this.profile = profile;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WelcomeLoggedInListItemViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_welcome_logged_in, parent, false));
    }

    /**
     * Each bind formats home_welcome_name with the profile's name, so the profile must be non-null
     * by then. A later name change appears only in a newly built adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(holder.itemView.getContext().getString(R.string.home_welcome_name, profile.getName()));
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, the greeting.
        return 1;
    }

    class WelcomeLoggedInListItemViewHolder extends RecyclerView.ViewHolder {
        public WelcomeLoggedInListItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
