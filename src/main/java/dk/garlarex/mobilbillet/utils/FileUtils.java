/*
 * Saves bitmaps as JPEG files under the app's internal files directory, optionally in a temp
 * subfolder, and checks for or moves such files. The overload without a name builds a unique one
 * and delegates to the named overload. That overload creates the folder and file, writes the
 * image, and returns the name relative to the chosen folder. fileExistsInTemp and
 * fileExistsInInternal resolve such a relative name against the same two folders. I/O failures are
 * logged at debug level, never thrown.
 */
package dk.garlarex.mobilbillet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import dk.garlarex.mobilbillet.MBApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileUtils {

    public static final String FOLDER_SEPARATOR = "/";
    /**
     * Begins and ends with the separator so it can sit between getFilesDir() and a file name by
     * plain string concatenation.
     */
    public static final String TEMP_FOLDER = FOLDER_SEPARATOR + "temp" + FOLDER_SEPARATOR;

    private static final String TAG = FileUtils.class.getSimpleName();

    public static String saveToInternalStorage(Context context, Bitmap bitmapImage, boolean toTempFolder) {

        // The pattern gives 14 digits, down to the second, so the random UUID added below keeps
        // two saves in the same second apart.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", MBApp.defaultLocale);
        String timestamp = formatter.format(new Date());

        // The leading separator makes the returned name start with "/", and java.io.File
        // normalizes the doubled separator that results when it is appended to TEMP_FOLDER or
        // FOLDER_SEPARATOR.
        String fileName = FOLDER_SEPARATOR + "id_image_" + timestamp + "_" + UUID.randomUUID().toString() + ".jpg";

        return saveToInternalStorage(context, bitmapImage, fileName, toTempFolder);
    }

    public static String saveToInternalStorage(Context context, Bitmap bitmapImage, String fileName, boolean toTempFolder) {

        String innerPath = context.getFilesDir().toString();

        if (toTempFolder) {
            // The path string now ends in a separator, which the File constructor drops during
            // normalization.
            innerPath += TEMP_FOLDER;
        }

        File parentFile = new File(innerPath);
        File mypath = new File(parentFile, fileName);

        try {
            // The folder must exist before createNewFile, which throws IOException when the parent
            // is missing. For an existing file, createNewFile returns false without throwing.
            parentFile.mkdirs();
            mypath.createNewFile();

        } catch (IOException ex) {

            // Only logged; the write below is still attempted.
            Log.d(TAG, "Could not create file: " + mypath.getPath(), ex);
        }

        FileOutputStream fos = null;

        try {

            // Opening the stream truncates any existing file of that name, so a repeated name
            // overwrites the earlier image.
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 25, fos);

        } catch (FileNotFoundException ex) {

            // Reached when the stream cannot be opened; fos stays null and nothing is written.
            Log.d(TAG, "Could not find file: " + mypath.getPath(), ex);

        } finally {

            // fos is null only when opening failed, and then there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();

                } catch (IOException ex) {

                    Log.d(TAG, "Could not close file output stream: " + mypath.getPath(), ex);
                }
            }
        }

        // The name is returned whatever happened above. It is relative to the folder picked by
        // toTempFolder, so lookups must use the matching exists method.
        return fileName;
    }

    public static boolean fileExistsInTemp(Context context, String uri) {

        File file = new File(context.getFilesDir() + TEMP_FOLDER + uri);
        return file.exists();
    }

    public static boolean fileExistsInInternal(Context context, String uri) {

        File file = new File(context.getFilesDir() + FOLDER_SEPARATOR + uri);
        return file.exists();
    }

    public static void moveFile(String inputPath, String outputPath) {

        File moveFrom = new File(inputPath);
        // The destination is the new file path itself, not a containing folder; File strips the
        // trailing separator.
        File moveTo = new File(outputPath + FOLDER_SEPARATOR);

        moveFrom.renameTo(moveTo);
    }
}
