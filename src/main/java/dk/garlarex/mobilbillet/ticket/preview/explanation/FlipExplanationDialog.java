/*
 * Shows a one-button explanation dialog with a barcode image, a title and a description. It
 * records the explanation as seen through DefaultExplanationStateProvider as soon as its view
 * exists. show attaches it under the class's simple name as the fragment tag.
 */
package dk.garlarex.mobilbillet.ticket.preview.explanation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;

public class FlipExplanationDialog extends StyledDialog {

    public static FlipExplanationDialog newInstance() {
        return new FlipExplanationDialog();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag is set when the view is created, not when the dialog is dismissed, so isSeen is
        // true even if OK is never pressed.
        ExplanationStateProvider stateProvider = new DefaultExplanationStateProvider(getContext());
        stateProvider.setSeen(true);

        setImage(R.drawable.ic_barcode);
        setTitle(R.string.ticket_preview_dialog_title);
        setDescription(R.string.ticket_preview_dialog_description);
        setActionNeutral(R.string.api_status_check_dialog_button_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void show(FragmentManager fragmentManager) {
        // Because the tag is the simple class name, the dialog can be found again through the
        // fragment manager by that name.
        super.show(fragmentManager, FlipExplanationDialog.class.getSimpleName());
    }

}
