package dk.garlarex.mobilbillet.home.favorites;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.dialogs.StyledDialog;

/**
 * Dialog to show the user when attempting to delete a favorite purchase.
 */
public class DeleteFavoriteDialog extends StyledDialog {

    /**
     * May be null. In that case the positive button only dismisses the dialog.
     */
    private Listener listener;

    /**
     * Create a new instance of this DialogFragment.
     * @return           A new instance of DeleteFavoriteDialog
     */
    public static DeleteFavoriteDialog newInstance() {
        return new DeleteFavoriteDialog();
    }

    public DeleteFavoriteDialog() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.favorites_delete_title);
        setDescription(R.string.favorites_delete_description);
        // The listener is called before dismiss, so it runs while the dialog is still attached.
        setActionPositive(R.string.favorites_delete_yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onRemoveApproved();
                }
                dismiss();
            }
        });
        setActionNegative(R.string.favorites_delete_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(FragmentManager manager) {
        // The tag is the class's simple name, so every instance uses the same tag.
        super.show(manager, this.getClass().getSimpleName());
    }

    /**
     * The listener is a plain field that is not saved in the instance state, so a dialog recreated
     * by the system has no listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Listener for interaction with DeleteFavoriteDialog.
     */
    public interface Listener {
        /** Invoked when a user clicks the positive action dialog */
        void onRemoveApproved();
    }
}
