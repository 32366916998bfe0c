/*
 * Inflates a bottom sheet with a gallery action and a camera action. A tap closes the sheet and
 * then tells the listener set through setImagePickerListener which source was chosen.
 */
package dk.garlarex.mobilbillet.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.garlarex.mobilbillet.R;

/**
 * Bottom sheet that lets the user choose where an id picture comes from: the gallery or the camera.
 */
public class ImagePickerBottomSheet extends BottomSheetDialogFragment {

    public interface ImagePickerListener {
        void onChooseFromGallery();

        void onTakePicture();
    }

    /**
     * Optional; with no listener set, a tap only closes the sheet.
     */
    private ImagePickerListener listener;

    public void setImagePickerListener(ImagePickerListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_image_picker, container, false);
        view.findViewById(R.id.action_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the callback, so it is already closing when the
                // listener starts picking or taking the picture.
                dismiss();
                if (listener != null) listener.onChooseFromGallery();
            }
        });
        view.findViewById(R.id.action_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onTakePicture();
            }
        });
        return view;
    }
}
