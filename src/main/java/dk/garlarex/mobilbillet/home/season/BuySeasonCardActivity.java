/*
 * Shows a season card basket and its id data, both passed in as intent extras. The approve button
 * is enabled only while the conditions checkbox is checked. Approving first sends a logged-out
 * user to LoginActivity, and the user then taps approve again. A logged-in user's basket goes to
 * PaymentDelegate.pay. The payment outcome arrives in onActivityResult, where
 * PaymentDelegate.handleResult gives a confirm processor on success. confirm then sends the order
 * id and the favourites choice, refreshes the day code controller and finishes. loadingState keeps
 * the progress bar and the button in step at each stage.
 */
package dk.garlarex.mobilbillet.home.season;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.accept.AcceptConditionsActivity;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.PaymentDelegate;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.FileUtils;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Accept and pay screen for a season card basket, built like the single ticket and clipcard purchase
 * screens: it shows the basket and the id (PIN or picture), pays by the customer's payment type and
 * confirms the paid order. Errors come back as RESULT_OK with a "NetworkingError_Key" extra.
 */
public class BuySeasonCardActivity extends MBActivity implements InstallMobilePayDialogFragment.Listener {

    /**
     * Keys for the three intent extras, written by openForResult and read in onCreate.
     */
    private static final String SEASON_CARD_BASKET_MODEL_KEY = "SEASON_CARD_BASKET_MODEL_KEY";
    private static final String IS_FROM_FAVORITES_KEY = "IS_FROM_FAVORITES_KEY";
    private static final String ID_DATA_KEY = "ID_DATA_KEY";
    /**
     * The login screen's request code. The conditions and payment results are recognised by their
     * own helpers in onActivityResult.
     */
    private static final int LOGIN_REQUEST_CODE = 2;

    /**
     * Deserialized from the intent in onCreate. Its orderId is what confirm sends.
     */
    private SeasonCardBasketModel mBasket;
    private CheckBox mAcceptCheckbox;
    private CheckBox mFavoritesCheckbox;
    private Button mApproveButton;
    private View mProgressBar;

    /**
     * For a purchase not started from favourites, so the add-to-favourites checkbox stays visible.
     */
    public static void openForResult(Fragment fragment, SeasonCardBasketModel model, int reqCode, String idData) {
        openForResult(fragment, model, reqCode, false, idData);
    }

    /**
     * The fragment starts the activity, so the result comes back to the fragment's
     * onActivityResult. The model must not be null; it is serialized to a string to travel in the
     * intent.
     */
    public static void openForResult(Fragment fragment, SeasonCardBasketModel model, int reqCode, boolean isFromFavorites, String idData) {
        Assertions.assertNotNull(model, "basketModel == null");

        Intent intent = new Intent(fragment.getContext(), BuySeasonCardActivity.class);
        intent.putExtra(SEASON_CARD_BASKET_MODEL_KEY, ModelsUtils.serialize(model));
        intent.putExtra(IS_FROM_FAVORITES_KEY, isFromFavorites);
        intent.putExtra(ID_DATA_KEY, idData);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_season_card);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.season_card_buy_request_screen_title);

        // Rebuilt from the string extra every time the activity is created, recreation included.
        mBasket = ModelsUtils.deserialize(getIntent().getStringExtra(SEASON_CARD_BASKET_MODEL_KEY), SeasonCardBasketModel.class);

        ((TextView) findViewById(R.id.label_value_type)).setText(TicketHelper.getSeasonTicketType(mBasket.seasonTicketTypeId));
        ((TextView) findViewById(R.id.label_value_zone_count)).setText(String.valueOf(mBasket.numberOfZones));
        ((TextView) findViewById(R.id.label_value_period)).setText(getString(R.string.season_card_period,
                TicketHelper.formatDateTimeFromServerNoHours(mBasket.validFrom), TicketHelper.formatDateTimeFromServerNoHours(mBasket.validTo)));
        ((TextView) findViewById(R.id.label_value_price_total)).setText(getString(R.string.price_dkk, TicketHelper.formatPrice(mBasket.price)));
        showIdData(getIntent().getStringExtra(ID_DATA_KEY));
        setupPaymentMethod();

        mAcceptCheckbox = (CheckBox) findViewById(R.id.check_accept);
        mFavoritesCheckbox = (CheckBox) findViewById(R.id.check_add_to_favorites);
        mApproveButton = (Button) findViewById(R.id.btn_action_approve);
        mProgressBar = findViewById(R.id.progress_bar);

        // A basket that came from favourites hides the add-to-favourites option.
        if (getIntent().getBooleanExtra(IS_FROM_FAVORITES_KEY, false)) {
            mFavoritesCheckbox.setVisibility(View.GONE);
        }
        // The button follows the checkbox. loadingState checks the box too, so the end of a load
        // never enables a purchase whose conditions are not accepted.
        mAcceptCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApproveButton.setEnabled(isChecked);
            }
        });
        findViewById(R.id.accept_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conditions screen's result is read in onActivityResult and, when accepted,
                // ticks the checkbox.
                AcceptConditionsActivity.startForResult(BuySeasonCardActivity.this);
            }
        });
        // Starts disabled until the conditions are accepted.
        mApproveButton.setEnabled(false);
        mApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvePurchase();
            }
        });
    }

    /**
     * Example: a name found in the temp folder shows that picture. Anything else, such as a PIN or
     * an empty string, is set as text in the id label.
     */
    private void showIdData(String idData) {
        // idData is the name of the id picture in the temp folder, or else the PIN (empty from favorites).
        if (!TextUtils.isEmpty(idData) && FileUtils.fileExistsInTemp(this, idData)) {
            ImageView imageView = (ImageView) findViewById(R.id.image_id);
            // The path joins the app's files folder, the temp folder constant and the picture
            // name.
            MBApp.getImageLoader(this).displayWithoutCache(Uri.fromFile(new File(getFilesDir() + FileUtils.TEMP_FOLDER + idData)), imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.label_value_id)).setText(idData);
        }
    }

    private void setupPaymentMethod() {
        // The payment type is derived from the stored profile. It is read again after a login,
        // because before that the profile may be missing.
        PaymentType paymentType = PaymentDelegate.getPaymentType(MBApp.getAccountManager(this).getProfile());
        ((TextView) findViewById(R.id.label_value_payment_method)).setText(TicketHelper.getPaymentMethodStringResId(paymentType));
    }

    private void loadingState(boolean isLoading) {
        // Example: when loading ends with the box unchecked, the button stays disabled.
        mApproveButton.setEnabled(!isLoading && mAcceptCheckbox.isChecked());
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void approvePurchase() {
        // Disables the button at once, so another tap cannot start a second login or payment while
        // the first runs.
        loadingState(true);
        if (!MBApp.getAccountManager(this).isLoggedIn()) {
            // The login result only resets the loading state and re-reads the payment method; the
            // user must tap approve again to pay.
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
        } else {
            // The activity is passed twice, and it is also the
            // InstallMobilePayDialogFragment.Listener whose close callback ends the loading state.
            PaymentDelegate.pay(this, mBasket, this);
        }
    }

    /**
     * Runs after a successful payment. The favourites choice is read from the checkbox at this
     * moment.
     */
    private void confirm(PaymentDelegate.OrderConfirmProcessor confirmProcessor) {
        loadingState(true);
        OrderConfirmModel orderConfirmModel = new OrderConfirmModel();
        orderConfirmModel.addToFavorites = mFavoritesCheckbox.isChecked();
        orderConfirmModel.orderId = mBasket.orderId;
        confirmProcessor.processConfirm(orderConfirmModel).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccess()) {
                    // On a confirmed order the day code controller is refreshed before the screen
                    // closes.
                    MBApp.getDayCodeController(BuySeasonCardActivity.this).refresh();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    finishWithError(NetworkingError.from(response));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                finishWithError(NetworkingError.from(t));
            }
        });
    }

    /**
     * Uses RESULT_OK, as success does, so callers tell an error apart only by the
     * "NetworkingError_Key" extra.
     */
    private void finishWithError(NetworkingError networkingError) {
        Intent data = new Intent();
        data.putExtra("NetworkingError_Key", networkingError);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whether or not the login succeeded: the button becomes usable again and the payment
        // method is read from the profile that may now exist.
        if (requestCode == LOGIN_REQUEST_CODE) {
            loadingState(false);
            setupPaymentMethod();
        }
        // The helper decides whether this is an accepted conditions result.
        if (AcceptConditionsActivity.consumeActivityResult(requestCode, resultCode)) {
            mAcceptCheckbox.setChecked(true);
        }
        // Every result, the login and conditions ones included, is also handed to
        // PaymentDelegate.handleResult.
        PaymentDelegate.handleResult(requestCode, resultCode, data, new PaymentDelegate.PaymentListener() {
            @Override
            public void onSuccess(PaymentDelegate.OrderConfirmProcessor confirmProcessor) {
                confirm(confirmProcessor);
            }

            @Override
            public void onFailure(String errorMessage) {
                SnackbarHelper.showError(findViewById(R.id.fragment_container), errorMessage);
                loadingState(false);
            }

            @Override
            public void onCancel() {
                SnackbarHelper.showError(findViewById(R.id.fragment_container), getString(R.string.uierror_error_canceled));
                // A cancelled payment sets RESULT_CANCELED but keeps the screen open for another
                // try. A later confirm replaces this result with RESULT_OK.
                setResult(Activity.RESULT_CANCELED);
                loadingState(false);
            }
        });
    }

    @Override
    public void onMobilePayDialogClosed() {
        // Closing the install dialog ends the loading state, so the button can be used again.
        loadingState(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, so the caller gets whatever result was set, if any.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
