/*
 * Both typefaces are created once, when the class is first loaded, from the application's assets;
 * MBApp.get() must already return the running app at that point.
 */
package dk.garlarex.mobilbillet.utils;

import android.graphics.Typeface;

import dk.garlarex.mobilbillet.MBApp;

public class FontLoader {

    public static Typeface REGULAR = Typeface.createFromAsset(MBApp.get().getAssets(), "fonts/conduit_regular.ttf");
    public static Typeface BOLD = Typeface.createFromAsset(MBApp.get().getAssets(), "fonts/conduit_bold.ttf");
}
