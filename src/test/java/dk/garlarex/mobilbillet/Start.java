package dk.garlarex.mobilbillet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (not part of the test run, its name matching no test pattern):
 * {@code mvn -o -q test -Dtest=Start}. Robolectric starts MBApp against the ticket server stand-in
 * (TicketServerTestPlugin starts it first), then the activity of the app's launcher intent; this
 * prints what its first screen shows and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest, so this starts whatever activity the launcher intent
        // names.
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Lets the first calls to the server answer, as a second or two after a real start.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Action bar: " + text(activity.findViewById(R.id.toolbar_title)));
        System.out.println("Side menu:");
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View title = menu.getChildAt(i).findViewById(R.id.title);
            // Header rows have no title view and are printed after "-- ", as in MainActivityTest.
            System.out.println("  " + (title != null ? text(title) : "-- " + text(menu.getChildAt(i))));
        }
        System.out.println("Welcome: " + text(activity.findViewById(R.id.welcome_message_title)));
        WebView welcome = (WebView) activity.findViewById(R.id.welcome_message).findViewById(R.id.web_view);
        String html = shadowOf(welcome).getLastLoadDataWithBaseURL().data;
        // The body starts 7 characters after "</head>", the length of that tag. Without a head,
        // indexOf gives -1 and the first 6 characters are dropped.
        System.out.println("  " + Html.fromHtml(html.substring(html.indexOf("</head>") + 7)).toString().trim());

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360 × 640 dp at xhdpi's 2 px per dp, so 720 × 1280 px. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless; the quality argument of 100 does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start-screen.png");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
