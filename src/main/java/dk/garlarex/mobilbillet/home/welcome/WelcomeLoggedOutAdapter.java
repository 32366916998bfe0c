/*
 * Single-row list adapter for logged-out users. Its row shows the WelcomeToTheApp text page's
 * title and body, and a login button wired to the listener given at construction.
 */
package dk.garlarex.mobilbillet.home.welcome;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.remote.TextPageController;
import dk.garlarex.mobilbillet.views.MBTextPageView;

public class WelcomeLoggedOutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplied by HomeMainFragment and attached to btn_action_login on each bind.
     */
    private View.OnClickListener mButtonLoginClickListener;

    public WelcomeLoggedOutAdapter(View.OnClickListener buttonLoginClickListener) {
        mButtonLoginClickListener = buttonLoginClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WelcomeLoggedOutListItemViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_welcome_logged_out, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A new TextPageController is created on every bind just to read the page title, which is
        // parsed as HTML. MBTextPageView loads the body separately from the same page name.
        TextPageController textPageController = new TextPageController(holder.itemView.getContext());
        TextPage textPage = textPageController.getTextPage(TextPageName.WelcomeToTheApp);

        ((TextView) holder.itemView.findViewById(R.id.welcome_message_title)).setText(Html.fromHtml(textPage.title));
        ((MBTextPageView) holder.itemView.findViewById(R.id.welcome_message)).setTextPage(TextPageName.WelcomeToTheApp);
        // Set on each bind, so every inflated row gets the login listener.
        holder.itemView.findViewById(R.id.btn_action_login).setOnClickListener(mButtonLoginClickListener);
    }

    @Override
    public int getItemCount() {
        // Always one row.
        return 1;
    }

    class WelcomeLoggedOutListItemViewHolder extends RecyclerView.ViewHolder {
        public WelcomeLoggedOutListItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
