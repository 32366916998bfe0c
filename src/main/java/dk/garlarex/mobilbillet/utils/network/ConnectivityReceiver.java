package dk.garlarex.mobilbillet.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import dk.garlarex.mobilbillet.utils.AppLog;

/**
 * Utility BroadcastReceiver, for listen to network state changes
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();
    private final NetworkInfoRetriever retriever;
    private final Context context;
    private ConnectivityListener listener;

    /**
     * Creates new instance of this class
     * @param context Application context
     * @param retriever that retrieves the given {@link android.net.NetworkInfo.State}
     */
    public ConnectivityReceiver(Context context, NetworkInfoRetriever retriever) {
        this.retriever = retriever;
        // Holding the application context keeps an Activity from being held by this receiver. It
        // also keeps registration and unregistration on the same context.
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the {@link dk.garlarex.mobilbillet.utils.network.ConnectivityListener}
     *
     * @param listener {@link dk.garlarex.mobilbillet.utils.network.ConnectivityListener}
     */
    public void setConnectivityListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * Utility method, for registering the network receiver to the context
     */
    public void setUpReceiver() {
        // Register network change.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same receiver instance takes both actions, so airplane mode changes also go through
        // the retriever. A single unregisterReceiver call removes both registrations.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    /**
     * Utility method, for unregistering the network receiver to the context
     */
    public void removeReceiver() {
        // unregisterReceiver throws if this receiver is not registered. Calling this before
        // setUpReceiver, or twice, only logs.
        try {
            context.unregisterReceiver(this);
        } catch (RuntimeException cause) {
            AppLog.error(TAG, "Receiver was not registered", cause);
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        NetworkInfoWrapper networkInfo = retriever.retrieveNetworkInfo(intent);

        // Broadcasts that arrive before a listener is set are dropped without notice.
        if (listener != null) {
            // A missing NetworkInfo is reported separately from a disconnected one.
            if (networkInfo.isInfoRetrieved()) {
                if (networkInfo.isConnected()) {
                    listener.onNetworkConnected();
                } else {
                    listener.onNetworkDisconnected();
                }
            } else {
                listener.onNetworkNotFound();
            }
        }
    }
}
