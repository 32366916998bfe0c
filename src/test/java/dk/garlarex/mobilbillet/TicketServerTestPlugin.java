package dk.garlarex.mobilbillet;

import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.ticketserver.TicketServer;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs before Robolectric creates the app of each test: starts the ticket server stand-in that the
 * app's setting mobilbillet.api points at, and drops the network client that an earlier test's app
 * built, so each app builds its own (as each app process does). It also drops the support library's
 * snackbar queue, which would otherwise keep an earlier test's banner as the current one and queue
 * a new banner behind it.
 */
public class TicketServerTestPlugin implements TestEnvironmentLifecyclePlugin {

    /**
     * Robolectric calls this before it creates each test's app, so every step below runs again for
     * each test.
     */
    @Override
    public void onSetupApplicationState() {
        try {
            TicketServer.shared();
            Field instance = NetworkClient.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // The field is static, so it is cleared with a null target.
            instance.set(null, null);
            // The class is looked up by name, so if it cannot be found, setup fails here instead
            // of leaving the old queue in place.
            Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (Exception e) {
            // Reflection failures are turned into an unchecked error, so the test stops at setup.
            throw new IllegalStateException(e);
        }
    }
}
