/*
 * Lets a screen get an image from the gallery or from the front camera, asking for the runtime
 * permission first and repeating the same action once it is granted. The host SourceView starts
 * the activities and must pass their results to consumeActivityResult, which hands the picked Uri
 * back through onImagePicked. For the camera, a cache file is created and shared through a
 * FileProvider Uri so the camera app writes into it. removeTemporaryImage deletes that file and
 * clears the ready flag.
 */
package dk.garlarex.mobilbillet.utils.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.PermissionUtils;
import dk.garlarex.mobilbillet.utils.permissions.PermissionController;

import java.io.File;
import java.io.IOException;

public class ImagePickerDelegate implements PermissionController.PermissionListener {
    private static final int PERMISSION_REQUEST_CAMERA = 9;
    private static final int PERMISSION_REQUEST_STORAGE = 10;

    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    private static final int CAMERA_FRONT = 1;

    /**
     * These request codes let consumeActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_TAKE_PHOTO = 6;
    private static final int REQUEST_GALLERY = 7;
    /**
     * Only the camera path sets these. The camera result is read from the saved Uri, not from the
     * returned Intent.
     */
    private File mImageFile;
    private Uri mLastImageUri;
    private boolean mImageReady;

    private final PermissionController mPermissionController;
    private final SourceView mSourceView;

    public ImagePickerDelegate(SourceView sourceView, PermissionController permissionController) {
        mPermissionController = permissionController;
        mSourceView = sourceView;
    }

    public void openGalleryScreen() {
        if (mPermissionController.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mSourceView.startActivityForResult(intent, REQUEST_GALLERY);
        } else {
            // This delegate is the listener, so a grant comes back through onPermissionGranted and
            // opens the gallery again.
            mPermissionController.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_STORAGE, true, this);
        }
    }

    public void openFrontCameraScreen() {
        if (mPermissionController.hasPermission(Manifest.permission.CAMERA)) {
            try {
                // If the file cannot be created, the failure is logged and the camera is never
                // started.
                mImageFile = createImageFile();
            } catch (IOException e) {
                Crashlytics.log("A file for the camera could not be created");
                AppLog.logToCrashlytics(new IllegalStateException());
                return;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mLastImageUri = FileProvider.getUriForFile(mSourceView.getContext(), "dk.garlarex.mobilbillet.fileprovider", mImageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mLastImageUri); // Inform Camera app of our desired image location
            cameraIntent.putExtra(EXTRA_CAMERA_FACING, CAMERA_FRONT); // Open Front Camera
            mSourceView.startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
        } else {
            mPermissionController.requestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA, true, this);
        }
    }

    private File createImageFile() throws IOException {
        // The name is fixed, so every capture reuses the same cache file. createNewFile returns
        // false when the file already exists; that result is ignored and the existing file is
        // used.
        String imageFileName = "temp_image";
        File storageDir = mSourceView.getContext().getCacheDir();
        File image = new File(storageDir, imageFileName + ".jpg");
        image.createNewFile();
        return image;
    }

    public boolean consumeActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A gallery result needs returned data to carry the Uri, while a camera result does
            // not. Cancelled results and unknown codes return false and leave mImageReady
            // unchanged, so the host can handle them itself.
            if (requestCode == REQUEST_GALLERY && data != null) {
                mImageReady = true;
                mSourceView.onImagePicked(data.getData());
                return true;
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                mImageReady = true;
                mSourceView.onImagePicked(mLastImageUri);
                return true;
            }
        }
        return false;
    }

    public boolean isImageReady() {
        Log.d(ImagePickerDelegate.class.getSimpleName(), "isImageReady: " + mImageReady);
        return mImageReady;
    }

    public void removeTemporaryImage() {
        mImageReady = false;
        // Only a file made for the camera is deleted; gallery images are never touched. The
        // reference is cleared only when the delete succeeds, so a failed delete is tried again on
        // the next call.
        if (mImageFile != null) {
            if (mImageFile.delete()) {
                mImageFile = null;
            }
        }
    }

    @Override
    public void onRationaleRequest(String permission) {
        
    }

    @Override
    public void onPermissionGranted(String permission) {
        // Any permission other than storage is treated as the camera permission.
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            openGalleryScreen();
        } else {
            openFrontCameraScreen();
        }
    }

    @Override
    public void onPermissionDenied(String permission) {
        
    }

    @Override
    public void onPermissionRequestFailed(String permission) {
        // The permission name is mapped to a string resource, and that string is shown as the
        // error.
        mSourceView.showPermissionError(mSourceView.getContext().getString(PermissionUtils.extractPermissionResource(permission)));
    }

    /**
     * Implemented by the host screen, which must route its activity results back to
     * consumeActivityResult.
     */
    public interface SourceView {

        Context getContext();

        void onImagePicked(@NonNull Uri imageUri);

        void startActivityForResult(@NonNull Intent intent, int requestCode);

        void showPermissionError(String permissionName);
    }
}
