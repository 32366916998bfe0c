package dk.garlarex.mobilbillet.utils.network;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Interface for retrieving information of {@link android.net.NetworkInfo}
 */
public interface NetworkInfoRetriever
{
    /**
     * Retrieve {@link dk.garlarex.mobilbillet.utils.network.NetworkInfoWrapper}
     *
     * @param intent received broadcast intent
     * @return wrapped network information
     */
    @NonNull NetworkInfoWrapper retrieveNetworkInfo(@NonNull Intent intent);
}
