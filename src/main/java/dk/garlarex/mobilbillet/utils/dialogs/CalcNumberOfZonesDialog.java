/*
 * Lets the user choose a from, a to and an optional via location, then asks the zones-distance API
 * for the number of zones between them and hands the result to the target fragment through
 * Listener. The clear-button helper calls back onAfterClearEditTextChanged(), and the via checkbox
 * does the same work, so actionButtonUpdate() can enable calculation only when the needed zones
 * are present. Location fixes from a LocationDelegate, started in onStart and stopped in onStop,
 * fill in the from field. A successful response calls onZonesCalculated, sets zonesCalculated and
 * dismisses; any other dismiss reports onCanceled to the target.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.location.LocationListener;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.location.LocationDelegate;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBButton;
import dk.garlarex.mobilbillet.views.MBCheckbox;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CalcNumberOfZonesDialog extends DialogFragment implements
    ViewUtils.TextChangeActionListener,
    LocationCompleteTextView.OnZoneListChangeListener {

  /**
   * Request code handed to LocationDelegate; permission results are passed to the delegate, which
   * decides whether the code is its own.
   */
  private static final int PERMISSIONS_REQ_CODE = 1;

  public interface Listener {
    void onZonesCalculated(int numZones, List<Zone> onPath);
    void onCanceled();
  }

  private ScrollView scrollView;
  private LocationCompleteTextView fromAddress;
  private LocationCompleteTextView toAddress;
  private LocationCompleteTextView viaAddress;
  private View layoutAddressVia;
  private MBCheckbox checkViaAddress;
  private Button actionButton;
  private LocationDelegate locationDelegate;
  /**
   * Set just before dismissing after a successful calculation, so that onDismiss does not also
   * report onCanceled.
   */
  private boolean zonesCalculated;

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The no-title feature must be requested on the window before content is set, which happens
    // later when the view is created. ADJUST_RESIZE shrinks the dialog when the soft keyboard
    // opens.
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    if (dialog.getWindow() != null) {
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    return dialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.setScreenKey(this);

    LocationListener locationListener = new LocalLocationListener();
    // Created once in onCreate, so the same delegate is reused across the start and stop cycles
    // that drive it.
    locationDelegate = new LocationDelegate(this, PERMISSIONS_REQ_CODE, locationListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_calc_zones_count, container);

    scrollView = (ScrollView) view.findViewById(R.id.root_scroll);

    fromAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_from_address);
    toAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_to_address);
    viaAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_via_address);

    fromAddress.setOnZoneListChangeListener(this);
    toAddress.setOnZoneListChangeListener(this);
    viaAddress.setOnZoneListChangeListener(this);

    layoutAddressVia = view.findViewById(R.id.layout_via_address);
    checkViaAddress = (MBCheckbox) view.findViewById(R.id.check_via_address);

    actionButton = (MBButton) view.findViewById(R.id.btn_action_calc);

    ImageView mBtnClearFromAddress = (ImageView)view.findViewById(R.id.btn_clear_content);
    ImageView mBtnClearAddressTo = (ImageView)view.findViewById(R.id.btn_clear_to_address);
    ImageView mBtnClearAddressVia = (ImageView)view.findViewById(R.id.btn_clear_via_address);

    ViewUtils.setUpClearButtonEditText(fromAddress, mBtnClearFromAddress, this);
    ViewUtils.setUpClearButtonEditText(toAddress, mBtnClearAddressTo, this);
    ViewUtils.setUpClearButtonEditText(viaAddress, mBtnClearAddressVia, this);

    // Toggling via shows or hides its field and re-checks the button, since the via zone only
    // counts while the box is checked.
    checkViaAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        layoutAddressVia.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        actionButtonUpdate();
      }
    });

    view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CalcNumberOfZonesDialog.this.dismissAllowingStateLoss();
      }
    });

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        calculateZonesDistance();
      }
    });

    String clearText = getString(R.string.desc_clear_button);

    // Each clear button's accessibility description is the field's label followed by the shared
    // clear text.
    String fromText = getString(R.string.clipcard_buy_zones_count_travel_from) + clearText;
    mBtnClearFromAddress.setContentDescription(fromText);

    String toText = getString(R.string.clipcard_buy_zones_count_travel_to) + clearText;
    mBtnClearAddressTo.setContentDescription(toText);

    String viaText = getString(R.string.clipcard_buy_zones_count_check_via_address) + clearText;
    mBtnClearAddressVia.setContentDescription(viaText);

    actionButtonUpdate();

    ViewUtils.lockDialogWidth(getDialog());

    return view;
  }

  /**
   * Enables calculation when the from and to zones are set and, if via is checked, the via zone
   * too. The third clause reduces to "checked and viaZone == null". Example: from and to set with
   * via checked but empty leaves the button disabled.
   */
  private void actionButtonUpdate() {
    Zone fromZone = fromAddress.getZone();
    Zone toZone = toAddress.getZone();
    Zone viaZone = viaAddress.getZone();

    if (
          fromZone == null
          || toZone == null
          || (checkViaAddress.isChecked() && !(checkViaAddress.isChecked() && viaZone != null))
        ) {
      actionButton.setEnabled(false);
    } else {
      actionButton.setEnabled(true);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // A dismiss after a calculated zone count is no cancel.
    if (!zonesCalculated && getTargetFragment() instanceof Listener) {
      ((Listener) getTargetFragment()).onCanceled();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    locationDelegate.start();
  }

  @Override
  public void onStop() {
    super.onStop();

    locationDelegate.stop();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The delegate gets the first claim on the result; super only sees results the delegate
    // returns false for.
    if (!locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private class LocalLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      // Each fix overwrites the from field, so it tracks the device for as long as the delegate
      // runs.
      fromAddress.setLocation(location);
    }
  }

  private void calculateZonesDistance() {
    // The instanceof check is repeated so that no request is made without a Listener target,
    // whatever the assertion does. The via zone is used only when it is checked and set; otherwise
    // the two-zone call runs.
    Assertions.assertTrue(getTargetFragment() instanceof Listener, "getTargetFragment() should be Listener");
    if (getTargetFragment() instanceof Listener) {
      Zone fromZone = fromAddress.getZone();
      Zone toZone = toAddress.getZone();
      Zone viaZone = viaAddress.getZone();

      if (fromZone != null && toZone != null) {
        if (checkViaAddress.isChecked() && viaZone != null) {
          calculateZones(fromZone, viaZone, toZone);
        } else {
          calculateZones(fromZone, toZone);
        }
      }
    }
  }

  @Override
  public void onZoneListChanged() {

  }

  @Override
  public void onZoneListNotFound(LocationCompleteTextView locationView) {
    int relativeTop = ViewUtils.getRelativeTop(locationView);
    // Scrolls so the field sits two of its own heights below the top. Example: relativeTop 600 and
    // height 50 scroll to 500.
    scrollView.scrollTo(0, relativeTop - locationView.getHeight() * 2);
  }

  @Override
  public void onAfterClearEditTextChanged() {
    actionButtonUpdate();
  }

  public void calculateZones(Zone fromZone, Zone viaZone, Zone toZone) {
    // The zone list keeps path order (from, via, to) and is what the listener later receives as
    // onPath.
    processDistanceCalculation(
        Arrays.asList(fromZone, viaZone, toZone),
        NetworkClient.get(getContext()).getZonesDistanceAPI().zoneDistance(fromZone.zone, viaZone.zone, toZone.zone)
    );
  }

  public void calculateZones(Zone fromZone, Zone toZone) {
    processDistanceCalculation(
        Arrays.asList(fromZone, toZone),
        NetworkClient.get(getContext()).getZonesDistanceAPI().zoneDistance(fromZone.zone, toZone.zone)
    );
  }

  /**
   * Both calculateZones overloads pass two or three zones, so the size check passes for them. The
   * callback runs after the request completes, and isAdded() drops results that arrive once the
   * fragment is detached. A failed status or a null body is shown as an error on the view, and the
   * dialog stays open for another try.
   */
  private void processDistanceCalculation(final List<Zone> zones, Call<Integer> zoneCalculationCall) {
    if (zones.size() > 1) {
      zoneCalculationCall.enqueue(new Callback<Integer>() {
        @Override
        public void onResponse(Call<Integer> call, Response<Integer> response) {
          if (isAdded()) {
            if (!response.isSuccess() || response.body() == null) {
              NetworkingError.from(response).showToUser(getView());
            } else {
              Listener listener = (Listener) getTargetFragment();
              listener.onZonesCalculated(response.body(), zones);
              // The flag must be set before dismissing, so that onDismiss, reached through the
              // dismiss, sees it.
              zonesCalculated = true;
              dismissAllowingStateLoss();
            }
          }
        }

        @Override
        public void onFailure(Call<Integer> call, Throwable cause) {
          if (isAdded()) {
            NetworkingError.from(cause).showToUser(getView());
          }
        }
      });
    }
  }
}
