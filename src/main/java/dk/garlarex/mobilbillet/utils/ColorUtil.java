/*
 * Colour helpers: tint a drawable by multiplication, turn server colour values into opaque Android
 * ARGB ints, and turn a colour int back into a '#RRGGBB' string. The string converter accepts hex
 * with or without a leading '#'.
 */
package dk.garlarex.mobilbillet.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class ColorUtil {

    public static void tintDrawable(Drawable drawable, int color, boolean mutate) {
        if (mutate) {
            // Mutating first keeps the filter from changing other drawables that share the same
            // constant state.
            drawable.mutate();
        }
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static int toAndroidColorInt(int colorIntFromServer) {
        // Adding 0xff000000 gives an RGB value full alpha; for example, 0x00FF00 becomes
        // 0xFF00FF00, opaque green.
        return 0xff000000 + colorIntFromServer;
    }

    public static int toAndroidColorInt(String hexFromServer) {
        return Color.parseColor(hexFromServer.startsWith("#") ? hexFromServer : '#' + hexFromServer);
    }

    public static String toHex(int colorInt) {
        // substring(2) drops the two alpha hex digits, so 0xFF1A2B3C gives "#1A2B3C". This expects
        // the full eight digits an opaque colour produces.
        return '#' + Integer.toHexString(colorInt).substring(2).toUpperCase(Locale.US);
    }

}
