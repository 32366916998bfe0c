/*
 * Base activity that ties each screen's foreground time to the shared application state. On resume
 * it checks whether the app is returning from the background, re-verifies the device time in that
 * case, and stops the transition timer. It then becomes the single push message target and
 * receives API availability updates. On pause it detaches both and starts the transition timer.
 * When moving between screens, the old activity's onPause runs before the new one's onResume, so
 * the new activity's registrations replace the cleared ones.
 */
package dk.garlarex.mobilbillet;

import android.support.v7.app.AppCompatActivity;

import dk.garlarex.mobilbillet.messaging.PushMessage;
import dk.garlarex.mobilbillet.messaging.PushMessageDialog;
import dk.garlarex.mobilbillet.messaging.PushMessageListener;
import dk.garlarex.mobilbillet.model.ApiStatus;
import dk.garlarex.mobilbillet.remote.APIAvailabilityCheckInterceptor;
import dk.garlarex.mobilbillet.utils.TimeVerificationListener;
import dk.garlarex.mobilbillet.utils.dialogs.AvailabilityStatusDialog;

import rx.functions.Action1;

public abstract class MBActivity extends AppCompatActivity implements PushMessageListener {

    /**
     * Kept as a field so the same instance is set in onResume and cleared in onPause.
     */
    private final Action1<ApiStatus> apiStatusListener = new Action1<ApiStatus>() {
        @Override
        public void call(ApiStatus status) {
            AvailabilityStatusDialog.update(status, getSupportFragmentManager());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MBApp app = MBApp.get();
        // Must run before stopActivityTransitionTimer, which resets the background flag to false.
        if (app.wasInBackground()) {
            app.verifyTime();
        }
        app.stopActivityTransitionTimer();
        app.registerPushMessageListener(this);
        // The server status that requests bring back is shown while this activity is in front.
        APIAvailabilityCheckInterceptor.setStatusListener(apiStatusListener);
    }

    @Override
    protected void onPause() {
        // Unregistering here means push messages that arrive while no activity is in front are
        // dropped by MBApp.showMessage.
        MBApp application = (MBApp) getApplication();
        application.unregisterPushMessageListener();
        APIAvailabilityCheckInterceptor.setStatusListener(null);

        // If no activity resumes within the timer's delay, the next onResume treats the app as
        // having come back from the background.
        application.startActivityTransitionTimer();
        super.onPause();
    }

    public void registerTimeVerificationListener(TimeVerificationListener timeVerificationListener) {
        MBApp.get().registerTimeVerificationListener(timeVerificationListener);
    }

    public void unregisterTimeVerificationListener(TimeVerificationListener timeVerificationListener) {
        MBApp.get().unregisterTimeVerificationListener(timeVerificationListener);
    }

    @Override
    public void showMessage(PushMessage msg) {
        PushMessageDialog dialog = PushMessageDialog.newInstance(msg);
        dialog.show(getSupportFragmentManager());
    }
}
