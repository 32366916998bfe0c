package dk.garlarex.mobilbillet;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 asks the system class loader for android.os.Build, which under Robolectric holds the
 * plain android-all jar whose Build cannot start; here it reads the sandbox's Build, as on a phone.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        // The SDK level set for the Robolectric sandbox, so RxJava sees the same level as the app.
        return Build.VERSION.SDK_INT;
    }
}
