/*
 * Autocomplete field for choosing a Zone by name. Each text edit restarts a one-second delayed
 * LocationRequest that asks the network for zones matching the typed text. Its reply replaces
 * zonesList and the dropdown entries and is reported to the OnZoneListChangeListener. setLocation
 * can prefill an empty field with the first zone near a device location, and getZone maps the
 * current text back to a Zone in zonesList. zonesList, the adapter and pendingRequest are shared
 * by these paths.
 */
package dk.garlarex.mobilbillet.views;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SimpleTextWatcher;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationCompleteTextView extends MBAutocompleteTextView {

    /**
     * Receives the results of completion lookups: onZoneListNotFound when an empty result also
     * shows the error snackbar, and onZoneListChanged after every applied result.
     */
    public interface OnZoneListChangeListener {
        void onZoneListNotFound(LocationCompleteTextView editText);

        void onZoneListChanged();
    }

    private static final String TAG = LocationCompleteTextView.class.getSimpleName();

    /**
     * Used both as the dropdown threshold and as the shortest text that starts a lookup.
     */
    private static final int MIN_INPUT_LENGTH = 1;
    /**
     * Milliseconds after the last edit before a lookup runs, so fast typing sends a single
     * request.
     */
    private static final int TEXT_CHANGE_TIME_DELAY = 1000;
    /**
     * Minimum gap in milliseconds between two not-found snackbars.
     */
    private static final int FIVE_SEC = 5000;
    /**
     * Scales degrees to integers, with the cast truncating toward zero: a latitude of 55.5 becomes
     * 55500000.
     */
    private static final int COORDINATE_MULTIPLIER = 1000000;
    private static final int MAX_RADIUS = 10000;

    private ArrayAdapter<String> completionAdapter;
    private final List<Zone> zonesList = new ArrayList<>();
    private LocalTextChangeListener localTextChangeListener;
    /**
     * Starts five seconds in the past so the first empty result can show the snackbar right away:
     * for construction time t, the check only needs a time later than t - 5000 + 5000 = t.
     */
    private long noDataPopupShownTime = System.currentTimeMillis() - FIVE_SEC;
    private OnZoneListChangeListener onZoneListChangeListener;

    private boolean isAttached;

    public LocationCompleteTextView(Context context) {
        super(context);
        init();
    }

    public LocationCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LocationCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The lookup waiting out its delay or its reply. It stays set after completing and is replaced
     * only when the text changes to something different.
     */
    private LocationRequest pendingRequest;

    private void init() {
        setThreshold(MIN_INPUT_LENGTH);
        completionAdapter = new NoFilterArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line);
        setAdapter(completionAdapter);
        localTextChangeListener = new LocalTextChangeListener();
        addTextChangedListener(localTextChangeListener);
    }

    /**
     * Returns the first zone whose name equals the current text, ignoring case, or null; text
     * typed by hand that matches no listed zone gives null.
     */
    public Zone getZone() {
        for (Zone zone : zonesList) {
            // Zones without a name are skipped
            if (zone.name != null && !zone.name.isEmpty() && zone.name.toLowerCase().equals(getText().toString().toLowerCase())) {
                return zone;
            }
        }
        return null;
    }

    public void setOnZoneListChangeListener(OnZoneListChangeListener onZoneListChangeListener) {
        this.onZoneListChangeListener = onZoneListChangeListener;
    }

    /**
     * Prefills only an empty field; with any text present it does nothing. Longitude is sent as x
     * and latitude as y.
     */
    public void setLocation(Location location) {
        AppLog.debug(TAG, "setLocation(" + location + ")");
        if (TextUtils.isEmpty(getText())) {
            int xCoordinate = (int) (location.getLongitude() * COORDINATE_MULTIPLIER);
            int yCoordinate = (int) (location.getLatitude() * COORDINATE_MULTIPLIER);
            Call<List<Zone>> call = NetworkClient.get().getLocationsController().getZonesByLocation(xCoordinate, yCoordinate, MAX_RADIUS);
            call.enqueue(new Callback<List<Zone>>() {
                @Override
                public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                    // The view may have been detached, or the user may have typed, while the
                    // request ran. Any such case, a failed response or an empty list leaves the
                    // field untouched.
                    if (isAttached() && TextUtils.isEmpty(getText()) && response.isSuccess() && response.body() != null && !response.body().isEmpty()) {
                        localTextChangeListener.skipNextTextChange();
                        // zonesList is replaced so getZone can resolve the prefilled name; the
                        // dropdown adapter keeps its old entries.
                        zonesList.clear();
                        zonesList.addAll(response.body());
                        // The text watcher skips this change, so no completion request is scheduled for it
                        setText(response.body().get(0).name);
                    }
                }

                // A failed lookup is ignored and the field stays empty.
                @Override
                public void onFailure(Call<List<Zone>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * A null response or body leaves the previous list and dropdown unchanged, while an empty body
     * goes through the not-found path.
     */
    private void fillAutoCompleteWith(Response<List<Zone>> response) {
        if (response != null && response.body() != null) {
            changeAutoCompleteSource(response.body());
        }
    }

    /**
     * Replaces zonesList and the adapter entries. For an empty result, the snackbar and
     * onZoneListNotFound fire only if more than FIVE_SEC has passed since the last snackbar. For
     * example, after one shown at time T, empty results at T+3000 and T+6000 show it again only at
     * T+6000.
     */
    private void changeAutoCompleteSource(List<Zone> zones) {
        AppLog.debug(TAG, "changeAutoCompleteSource(" + zones + ")");
        completionAdapter.clear();
        zonesList.clear();
        zonesList.addAll(zones);
        if (!zones.isEmpty()) {
            completionAdapter.addAll(convert(zones));
        }
        if (completionAdapter.isEmpty() && System.currentTimeMillis() > (noDataPopupShownTime + FIVE_SEC)) {
            String errorAddressCouldNotBeFound = getContext().getString(R.string.error_address_could_not_be_found);
            SnackbarHelper.showError(this, errorAddressCouldNotBeFound);
            noDataPopupShownTime = System.currentTimeMillis();
            if (onZoneListChangeListener != null) {
                onZoneListChangeListener.onZoneListNotFound(this);
            }
        }
        // Called after every replacement, empty or not, and after onZoneListNotFound when both
        // fire.
        if (onZoneListChangeListener != null) {
            onZoneListChangeListener.onZoneListChanged();
        }
        completionAdapter.notifyDataSetChanged();
    }

    /**
     * Maps zones to their names in the same order, keeping a null name as a null entry; a null
     * list gives an immutable empty list.
     */
    private List<String> convert(List<Zone> locations) {
        List<String> addresses;
        if (locations == null) {
            addresses = Collections.emptyList();
        } else {
            addresses = new ArrayList<>();
            for (Zone loc : locations) {
                addresses.add(loc.name);
            }
        }
        return addresses;
    }

    /**
     * Delayed lookup for one piece of input. schedule posts it on this view's message queue, run
     * starts the network call, and cancel undoes whichever of those stages has been reached.
     */
    private class LocationRequest implements Runnable {
        /**
         * Set only once run starts the call, so a cancel before that only removes the posted
         * runnable.
         */
        Call<List<Zone>> call;
        final String userInput;

        public LocationRequest(String userInput) {
            this.userInput = userInput;
        }

        @Override
        public void run() {
            call = NetworkClient.get().getLocationsController().getZonesByComplete(userInput);
            call.enqueue(new Callback<List<Zone>>() {
                @Override
                public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                    fillAutoCompleteWith(response);
                }

                @Override
                public void onFailure(Call<List<Zone>> call, Throwable t) {
                    // A failed call is treated as an empty result, so it can show the not-found
                    // snackbar.
                    changeAutoCompleteSource(new ArrayList<Zone>());
                }
            });
        }

        public void schedule() {
            postDelayed(this, TEXT_CHANGE_TIME_DELAY);
        }

        public void cancel() {
            removeCallbacks(this);
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Watches edits and keeps at most one pending lookup, for the latest text.
     */
    private class LocalTextChangeListener extends SimpleTextWatcher {

        /**
         * One-shot: the next text change is ignored and the flag is cleared.
         */
        private boolean skipNextTextChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (skipNextTextChange) {
                skipNextTextChange = false;
            } else {
                String userInput = s.toString();
                // Clearing the text also empties the dropdown and zonesList; no lookup starts
                // because the length is below MIN_INPUT_LENGTH.
                if (userInput.isEmpty()) {
                    completionAdapter.clear();
                    zonesList.clear();
                }

                // Typing "O" and then "Os" within a second cancels the "O" lookup and schedules
                // one for "Os", which runs a second after that edit. A change that leaves the same
                // text keeps the existing request and schedules no new one.
                if (pendingRequest != null && !userInput.equals(pendingRequest.userInput)) {
                    pendingRequest.cancel();
                    pendingRequest = null;
                }

                if (userInput.length() >= MIN_INPUT_LENGTH && pendingRequest == null) {
                    pendingRequest = new LocationRequest(s.toString());
                    pendingRequest.schedule();
                }
            }
        }

        public void skipNextTextChange() {
            skipNextTextChange = true;
        }

    }

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; setLocation's reply checks it
     * before touching the text.
     */
    public boolean isAttached() {
        return isAttached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
    }

}
