package dk.garlarex.mobilbillet.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.garlarex.mobilbillet.MBApp;

import java.util.Map;

/**
 * Receives push messages and hands them to the app, which shows them in the resumed activity.
 */
public class DefaultFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Keys read from the message's data payload, not from its notification part.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();
        // A missing key gives a null title or text, which is passed on as it is.
        final PushMessage message = new PushMessage(data.get(KEY_TITLE), data.get(KEY_MESSAGE));
        // Messages arrive off the main thread; the dialog is shown on it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                MBApp.get().showMessage(message);
            }
        });
    }
}
