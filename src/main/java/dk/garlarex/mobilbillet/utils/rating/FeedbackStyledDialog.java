/*
 * Feedback step of the rating flow: a non-cancelable dialog whose message contains a clickable
 * blue link text. Both buttons postpone the next rating prompt. The positive button and the link
 * also open the support page in a custom tab, and the link closes the dialog itself.
 */
package dk.garlarex.mobilbillet.utils.rating;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.CustomTabIntentWrapper;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;
import dk.garlarex.mobilbillet.utils.intent.AndroidIntentCreator;
import dk.garlarex.mobilbillet.utils.intent.IntentCreator;

public class FeedbackStyledDialog extends StyledDialog {

    public static final String FRAGMENT_TAG = "tag.feedback";

    public static final String SUPPORT_URL = "https://www.transit-support.example/contact/app-feedback.aspx";

    private IntentCreator intentCreator;
    private RatingController ratingController;

    public static void show(@NonNull FragmentManager fm) {
        FeedbackStyledDialog dialog = new FeedbackStyledDialog();
        dialog.show(fm, FRAGMENT_TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are created in onCreate because onViewCreated and the click handlers rely
        // on them.
        intentCreator = AndroidIntentCreator.from(getContext());
        ratingController = MBApp.getRatingController(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.rating_popup_feedback_title);
        SpannableString message = getClickableFeedbackUrl();
        setDescription(message);
        setActionNegative(R.string.rating_popup_feedback_action_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingController.postponeRatingTime();
            }
        });
        setActionPositive(R.string.rating_popup_feedback_action_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingController.postponeRatingTime();
                launchUrl();
            }
        });

        setCancelable(false);
    }

    private SpannableString getClickableFeedbackUrl() {
        String urlTitle = getString(R.string.rating_popup_feedback_message_link);
        // The link title is formatted into the message, and its position there is found afterwards
        // to place the spans.
        String message = getString(R.string.rating_popup_feedback_message, urlTitle);
        SpannableString spannableString = new SpannableString(message);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ratingController.postponeRatingTime();
                launchUrl();
                // Closes the dialog explicitly once the page has been opened from the link.
                getDialog().dismiss();
            }
        };

        // The span is exclusive at both ends, so text inserted at its edges does not take on the
        // link.
        int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        // The message must contain the link title, and indexOf takes its first occurrence.
        // Example: a title of 4 characters at index 20 gives a span from 20 to 24.
        int from = message.indexOf(urlTitle);
        spannableString.setSpan(clickableSpan, from, from + urlTitle.length(), flag);

        ForegroundColorSpan linkHighlight = new ForegroundColorSpan(Color.BLUE);
        // The same range is coloured blue so the clickable text stands out.
        spannableString.setSpan(linkHighlight, from, from + urlTitle.length(), flag);
        return spannableString;
    }

    private void launchUrl() {
        // Opens SUPPORT_URL through a custom tab wrapper, hosted by the dialog's activity.
        CustomTabIntentWrapper customTabIntent = intentCreator.createCustomTabIntent();
        customTabIntent.launchUrl(getActivity(), SUPPORT_URL);
    }
}
