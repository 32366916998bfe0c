package dk.garlarex.mobilbillet.utils.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Default implementation to retrieve a {@link android.net.NetworkInfo} state
 */
public class DefaultNetworkInfoRetriever implements NetworkInfoRetriever
{
    private final ConnectivityManager connectivityManager;

    /**
     * Creates new instance of this class
     * @param connectivityManager {@link android.net.ConnectivityManager} necessary for resolving
     * the {@link android.net.NetworkInfo}
     */
    public DefaultNetworkInfoRetriever(@NonNull ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @NonNull @Override public NetworkInfoWrapper retrieveNetworkInfo(@NonNull Intent intent) {
        return getNetworkInfo(intent);
    }

    @NonNull private NetworkInfoWrapper getNetworkInfo(@NonNull Intent intent) {
        // The compat call can return null. The wrapper then reports that no info was retrieved,
        // and the receiver calls onNetworkNotFound.
        return new NetworkInfoWrapper(ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent));
    }
}
