/*
 * Shows one push message as a modal dialog with a title, a body and an OK button. newInstance
 * stores the message in the fragment arguments, so it survives recreation. onCreateDialog removes
 * the window title bar, and onCreateView fills the custom layout from those arguments. Back and
 * outside taps are disabled, so only OK closes the dialog. show adds the dialog under its class's
 * simple name as the tag.
 */
package dk.garlarex.mobilbillet.messaging;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;

public class PushMessageDialog extends DialogFragment
{
    public static final String KEY_MESSAGE = "message";

    public static PushMessageDialog newInstance(PushMessage message)
    {
        PushMessageDialog dialog = new PushMessageDialog();

        Bundle bundle = new Bundle();
        // Arguments are kept by the fragment manager across recreation, unlike constructor
        // parameters.
        bundle.putParcelable(KEY_MESSAGE, message);
        dialog.setArguments(bundle);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Has to be requested before content is set; the layout carries its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_push_messgae_dialog, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        Button okButton = (Button) view.findViewById(R.id.ok_button);

        PushMessage message = getArguments().getParcelable(KEY_MESSAGE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // With a null message, both text views keep their layout defaults.
        if (message != null) {
            titleTextView.setText(message.getTitle());
            messageTextView.setText(message.getMessage());
        }

        // Back and taps outside do not dismiss the dialog; only the OK button does.
        setCancelable(false);

        return view;
    }

    public void show(FragmentManager manager)
    {
        // The simple class name as tag lets findFragmentByTag locate the shown dialog.
        super.show(manager, PushMessageDialog.class.getSimpleName());
    }
}
