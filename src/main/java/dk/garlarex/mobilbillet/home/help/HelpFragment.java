/*
 * Builds the help screen as a RecyclerView whose adapter is a GroupAdapter holding one
 * SingleViewAdapter per help page, in the order TextPageController returns them. Each page's
 * factory inflates a view with the title rendered from HTML and the body handed to MBTextPageView.
 * On resume it sets the MainActivity toolbar title.
 */
package dk.garlarex.mobilbillet.home.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.remote.TextPageController;
import dk.garlarex.mobilbillet.utils.GroupAdapter;
import dk.garlarex.mobilbillet.utils.SingleViewAdapter;
import dk.garlarex.mobilbillet.views.MBTextPageView;

/**
 * Help screen: the help text pages one after another, each with its title.
 */
public class HelpFragment extends BaseFragment {

    @Override
    protected int layoutRes() {
        return R.layout.fragment_help;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextPage[] pages = TextPageController.get(getContext()).getHelpPages();
        // One adapter per page; an empty page array gives an empty list.
        SingleViewAdapter[] adapters = new SingleViewAdapter[pages.length];
        for (int i = 0; i < pages.length; i++) {
            // Copied into a final local so the anonymous factory captures this iteration's page.
            final TextPage page = pages[i];
            adapters[i] = new SingleViewAdapter(new SingleViewAdapter.SingleViewFactory() {
                @Override
                public View create(ViewGroup parent) {
                    View pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_help_page, parent, false);
                    ((TextView) pageView.findViewById(R.id.title)).setText(Html.fromHtml(page.title));
                    ((MBTextPageView) pageView.findViewById(R.id.text_page)).setTextPage(page);
                    return pageView;
                }
            });
        }
        ((RecyclerView) view.findViewById(R.id.list_root)).setAdapter(new GroupAdapter(adapters));
    }

    /**
     * Set on every resume so the title is right again when the user returns here; the cast means
     * the fragment must be hosted by MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_help);
    }
}
