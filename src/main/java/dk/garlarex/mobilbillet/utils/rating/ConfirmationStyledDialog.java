/*
 * First step of the rating flow: a non-cancelable dialog asking whether the user is happy, where
 * each view creation counts as one show. The positive button opens RatingStyledDialog. The
 * negative one records the current version code and opens FeedbackStyledDialog. A neutral
 * never-again button appears only once the controller reports too many shows or postponements.
 */
package dk.garlarex.mobilbillet.utils.rating;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;

public class ConfirmationStyledDialog extends StyledDialog {

    public static final String FRAGMENT_TAG = "tag.confirmation";

    private RatingController ratingController;

    public static void show(@NonNull FragmentManager fm) {
        ConfirmationStyledDialog dialog = new ConfirmationStyledDialog();
        dialog.show(fm, FRAGMENT_TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is fetched in onCreate because onViewCreated, which runs later, uses it
        // straight away.
        ratingController = MBApp.getRatingController(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The show is counted whenever the view is created, so a recreated view counts as another
        // show.
        ratingController.setShown();

        setTitle(R.string.rating_popup_confirmation_title);
        setDescription(R.string.rating_popup_confirmation_message);
        setActionPositive(R.string.rating_popup_confirmation_action_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingStyledDialog.show(getFragmentManager());
            }
        });
        // Because apply updates memory at once, the show just recorded counts here; with the
        // defaults this is true after two postponements or three shows.
        if (ratingController.isRatingDialogShownTooMuch()) {
            setActionNeutral(R.string.rating_popup_confirmation_action_neutral, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingController.setNeverShowAgain();
                }
            });
        }
        setActionNegative(R.string.rating_popup_confirmation_action_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String versionCode = String.valueOf(BuildConfig.VERSION_CODE);
                ratingController.setVersionKey(versionCode);
                FeedbackStyledDialog.show(getFragmentManager());
            }
        });

        setImage(R.drawable.ic_thumb);

        // The dialog is not cancelable, so the user has to pick one of the buttons.
        setCancelable(false);
    }
}
