/*
 * Thin seam over the platform permission calls, letting the controller work against either an
 * activity or a fragment.
 */
package dk.garlarex.mobilbillet.utils.permissions;

import android.support.annotation.NonNull;

public interface PermissionRequester {

    boolean checkSelfPermission(@NonNull String permission);

    void requestPermission(@NonNull String[] permissions, int requestCode);

    boolean shouldShowRequestPermissionRationale(@NonNull String permission);
}
