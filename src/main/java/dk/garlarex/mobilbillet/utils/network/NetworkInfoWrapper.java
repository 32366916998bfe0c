package dk.garlarex.mobilbillet.utils.network;

import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Wrapper, to check if {@link android.net.NetworkInfo} is set
 */
public class NetworkInfoWrapper
{
    private NetworkInfo networkInfo;

    /**
     * Create new instance of this class
     * @param networkInfo {@link android.net.NetworkInfo}
     */
    public NetworkInfoWrapper(@NonNull NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * Check if {@link android.net.NetworkInfo} is set
     * @return state, true is set else false
     */
    public boolean isInfoRetrieved() {
        // A null NetworkInfo means the broadcast carried none.
        return networkInfo != null;
    }

    /**
     * Check if connection is available
     * @return state, true if connected else false
     */
    public boolean isConnected() {
        // Returns false both when disconnected and when no info exists. Check isInfoRetrieved
        // first to tell the two apart.
        return isInfoRetrieved() && networkInfo.isConnected();
    }
}
