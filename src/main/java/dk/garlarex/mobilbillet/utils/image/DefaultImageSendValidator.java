/*
 * Keeps a record of which (control code, file name) pairs have been sent, stored as one JSON array
 * under a single SharedPreferences key. Each method reads and parses the whole list with Gson. The
 * writers change that list and then write all of it back. Matching for contains and remove goes
 * through ControlCodeModel equality.
 */
package dk.garlarex.mobilbillet.utils.image;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.garlarex.mobilbillet.model.ControlCodeModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class DefaultImageSendValidator implements ImageSendValidator {
    /**
     * An anonymous TypeToken captures the generic list type, so Gson builds ControlCodeModel
     * elements instead of generic maps.
     */
    private static final Type TYPE = new TypeToken<List<ControlCodeModel>>(){}.getType();
    private final Gson mGson;

    private static final String KEY_CONTROL_CODES = "control_codes";
    private SharedPreferences mPreferences;

    public DefaultImageSendValidator(@NonNull SharedPreferences preferences) {
        mGson = ModelsUtils.get();
        mPreferences = preferences;
    }

    @Override
    public boolean isControlCodeSent(long controlCode, String fileName) {
        if(mPreferences.contains(KEY_CONTROL_CODES)){
            String controlCodesRaw = mPreferences.getString(KEY_CONTROL_CODES, null);
            List<ControlCodeModel> codes = mGson.fromJson(controlCodesRaw, TYPE);
            ControlCodeModel model = new ControlCodeModel(controlCode, fileName);
            // A stored value that parses to null, such as the JSON text "null", counts as not
            // sent.
            return (codes != null && codes.contains(model));
        }
        return false;
    }

    @Override
    public void addControlCodeToSent(long controlCode, String fileName) {
        String controlCodesRaw = mPreferences.getString(KEY_CONTROL_CODES, null);
        // If the key is absent, getString returns null and Gson returns null for it, so the null
        // check below starts a fresh list.
        List<ControlCodeModel> codes = mGson.fromJson(controlCodesRaw, TYPE);
        if(codes == null){
            codes = new ArrayList<>();
        }
        ControlCodeModel model = new ControlCodeModel(controlCode, fileName);
        // Existing entries are not checked, so adding the same pair twice stores it twice.
        codes.add(model);
        String storingCodes = mGson.toJson(codes);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after already sees the new list.
        mPreferences.edit().putString(KEY_CONTROL_CODES, storingCodes).apply();
    }

    @Override
    public void removeControlCodeFromSent(long controlCode, String fileName) {
        if(mPreferences.contains(KEY_CONTROL_CODES)){
            String controlCodesRaw = mPreferences.getString(KEY_CONTROL_CODES, null);
            List<ControlCodeModel> codes = mGson.fromJson(controlCodesRaw, TYPE);
            if(codes != null) {
                ControlCodeModel model = new ControlCodeModel(controlCode, fileName);
                // List.remove drops only the first equal entry, and the list is rewritten even
                // when nothing matched.
                codes.remove(model);
                String storingCodes = mGson.toJson(codes);
                mPreferences.edit().putString(KEY_CONTROL_CODES, storingCodes).apply();
            }
        }
    }
}
