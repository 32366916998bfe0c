package dk.garlarex.mobilbillet.utils.network;

/**
 * Utility callback, to get information on {@link android.net.NetworkInfo.State} changes
 */
public interface ConnectivityListener
{
    /**
     * Will be called if there is a connection
     */
    void onNetworkConnected();

    /**
     * Will be called if there is no connection
     */
    void onNetworkDisconnected();

    /**
     * Will be called if no network information is found
     */
    void onNetworkNotFound();
}
