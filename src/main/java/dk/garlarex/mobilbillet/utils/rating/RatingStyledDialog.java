/*
 * Final step of the rating flow: a non-cancelable dialog offering to rate the app. Accepting
 * stores the version code, sets the never-show flag and opens the store through a market intent.
 * Declining postpones the next prompt by 21 days and counts one more postponement.
 */
package dk.garlarex.mobilbillet.utils.rating;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;
import dk.garlarex.mobilbillet.utils.intent.AndroidIntentCreator;

public class RatingStyledDialog extends StyledDialog {

    public static final String FRAGMENT_TAG = "tag.rating";

    private RatingController ratingController;

    public static void show(@NonNull FragmentManager fm) {
        RatingStyledDialog dialog = new RatingStyledDialog();
        dialog.show(fm, FRAGMENT_TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is fetched in onCreate so the click handlers set up in onViewCreated can
        // use it.
        ratingController = MBApp.getRatingController(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.rating_popup_title);
        setDescription(R.string.rating_popup_message);
        setActionPositive(R.string.rating_popup_action_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String versionCode = String.valueOf(BuildConfig.VERSION_CODE);
                ratingController.setVersionKey(versionCode);
                // The flags are written before leaving the app, so coming back later never shows
                // the prompt again.
                ratingController.setNeverShowAgain();
                // The intent is built from the dialog's context and started from this fragment.
                Intent intent = AndroidIntentCreator.from(getContext()).createMarketIntent();
                startActivity(intent);
            }
        });
        setActionNegative(R.string.rating_popup_action_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingController.postponeRatingTime();
            }
        });

        setCancelable(false);
    }
}
