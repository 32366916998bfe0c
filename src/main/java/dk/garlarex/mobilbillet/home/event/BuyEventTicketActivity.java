/*
 * Runs the purchase flow for one fixed-price event product: the product arrives serialized in the
 * launching intent, a start fragment is shown, and createAndProcessTicketBasket posts a basket
 * request whose result replaces the start fragment with an accept fragment holding the returned
 * basket. approvePurchase then either opens login or hands the basket to PaymentDelegate, and a
 * successful payment result in onActivityResult leads to confirm, which posts the order
 * confirmation. Network outcomes go to whichever fragment was attached most recently as the
 * AsyncResponseListener. Confirmation outcomes that arrive while paused are parked in success or
 * mErrorData, and onResume applies them by finishing with a result for the caller.
 */
package dk.garlarex.mobilbillet.home.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.payments.PaymentDelegate;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import retrofit2.Call;
import retrofit2.Response;

import rx.Subscription;

public class BuyEventTicketActivity extends MBActivity implements InstallMobilePayDialogFragment.Listener
{
    /**
     * Used as a key both for the launching intent extra and for the saved-state bundle; both hold
     * the string produced by ModelsUtils.serialize.
     */
    private static final String KEY_PRODUCT = "key.product";
    private static final String KEY_BASKET = "key.basket";
    private final String TAG = getClass().getSimpleName();
    private FixedPriceProductModel mProduct;
    /**
     * Basket returned by the server for the current order; it stays null until orderFixedPrice
     * succeeds, and both PaymentDelegate.pay and buildOrderConfirmModel read it.
     */
    private FixedPriceTicketBasketModel mBasketModel;
    private static final int LOGIN_REQUEST_CODE = 1;
    private EventTicketBuilder mEventTicketBuilder;
    private AsyncResponseListener mCurrentAsyncResponseListener;
    /**
     * True only between onResume and onPause; every network callback checks it before touching
     * fragments or finishing.
     */
    private boolean mIsResumed = false;
    /**
     * Error result from a confirmation that failed while paused; onResume finishes with it as the
     * result data.
     */
    private Intent mErrorData;
    private Subscription passwordChangeSubscription;
    /**
     * Set when a confirmation succeeds while paused, so onResume can refresh and finish with
     * RESULT_OK.
     */
    private boolean success = false;

    private TextView mToolbarTitle;


    /**
     * onAttachFragment requires every non-dialog fragment to implement this contract; the activity
     * reports basket, payment and confirmation outcomes through it.
     */
    public interface AsyncResponseListener {
        void asyncErrorAndExit(NetworkingError message);
        void asyncLoadingState(boolean loading);
        void asyncError(NetworkingError message);
        void asyncError(String message);
        void asyncSuccess();
        void loginActivityClosed();
    }

    /**
     * A fragment registers itself through setEventTicketBuilder to supply the request body; the
     * activity stamps the product id onto it afterwards.
     */
    public interface EventTicketBuilder {
        FixedPriceTicketBasketCreateModel buildFixedPriceTicketBasketCreateModel();
    }

    /**
     * The product travels as a serialized string extra, and the calling fragment gets the purchase
     * outcome in its onActivityResult under reqCode.
     */
    public static void openForResult(Fragment fragment, FixedPriceProductModel product, int reqCode) {
        Intent intent = new Intent(fragment.getContext(), BuyEventTicketActivity.class);
        intent.putExtra(KEY_PRODUCT, ModelsUtils.serialize(product));
        fragment.startActivityForResult(intent, reqCode);
    }

    public FixedPriceProductModel getProduct() {
        return mProduct;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionbar);

        // Setup and get ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mToolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        mProduct = ModelsUtils.deserialize(getIntent().getStringExtra(KEY_PRODUCT), FixedPriceProductModel.class);

        // After recreation the fragment manager restores the start fragment under this tag, so a
        // new one is created only on a first launch and no duplicate is stacked.
        Fragment startFragment = getSupportFragmentManager().findFragmentByTag("tag.fragment.start");

        if(startFragment == null) {
            // Not added to the back stack, so pressing back on the start fragment finishes the
            // activity.
            showFragment(BuyEventTicketStartFragment.newInstance(getSupportFragmentManager()),
                    "tag.fragment.start", false);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each non-dialog fragment attached to this activity becomes the current listener, so
        // network callbacks reach the fragment that was attached most recently (the start
        // fragment sets itself again when it comes back from the back stack).
        if( fragment instanceof AsyncResponseListener ) {
            setAsyncResponseListener((AsyncResponseListener) fragment);
        } else if ( !(fragment instanceof DialogFragment) ) {
            String className = fragment.getClass().getSimpleName();
            Assertions.fail("fragment " + className + " should implement AsyncResponseListener interface.");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // The basket has to be restored as well, because the accept fragment's pay and confirm
        // steps read mBasketModel after recreation.
        mProduct = ModelsUtils.deserialize(savedInstanceState.getString(KEY_PRODUCT), FixedPriceProductModel.class);
        mBasketModel = ModelsUtils.deserialize(savedInstanceState.getString(KEY_BASKET), FixedPriceTicketBasketModel.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putString(KEY_PRODUCT, ModelsUtils.serialize(mProduct));
        outState.putString(KEY_BASKET, ModelsUtils.serialize(mBasketModel));

        super.onSaveInstanceState(outState);
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // replace keeps one fragment in the container; with the back-stack entry, back from the
        // accept fragment returns to the start fragment.
        transaction.replace(R.id.fragment_container, fragment, tag);
        if(addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up arrow behaves like back: it pops the accept fragment, or finishes the
            // activity from the start fragment.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The toolbar's own title is hidden in onCreate, so the text goes into the custom TextView;
     * setTitle keeps the activity title in step.
     */
    public void setActionBarTitle(@StringRes int titleResId) {
        mToolbarTitle.setText(titleResId);
        setTitle(titleResId);
    }

    public void setEventTicketBuilder(EventTicketBuilder eventTicketBuilder) {
        mEventTicketBuilder = eventTicketBuilder;
    }

    public AsyncResponseListener getCurrentAsyncResponseListener() {
        Assertions.assertNotNull(mCurrentAsyncResponseListener, "mCurrentAsyncResponseListener == null");
        return mCurrentAsyncResponseListener;
    }

    public void setAsyncResponseListener( AsyncResponseListener listener) {
        Assertions.assertNotNull(listener, "mCurrentAsyncResponseListener set to null");
        mCurrentAsyncResponseListener = listener;
    }

    public void createAndProcessTicketBasket() {
        // With no builder there is no request body, so the call only logs; the listener receives
        // no loading or error callback.
        if (mEventTicketBuilder == null) {
            AppLog.error(TAG, "createAndProcessTicketBasket() failed! EventTicketBulder not attached.");
            return;
        }

        FixedPriceTicketBasketCreateModel basketCreateModel = mEventTicketBuilder.buildFixedPriceTicketBasketCreateModel();
        basketCreateModel.productId = mProduct.id;

        NetworkClient.get().getGarlarexAPI().orderFixedPrice(basketCreateModel).enqueue(new retrofit2.Callback<FixedPriceTicketBasketModel>() {
            @Override
            public void onResponse(Call<FixedPriceTicketBasketModel> call, Response<FixedPriceTicketBasketModel> response) {
                // Responses that arrive while paused are dropped, unlike in confirm, which parks
                // them for onResume.
                if( isActivityResumed() ) {
                    if (response.isSuccess() && response.body() != null) {
                        if (getCurrentAsyncResponseListener() != null) {
                            // The listener is told before the fragment swap, so the start fragment
                            // can clear its loading state.
                            getCurrentAsyncResponseListener().asyncSuccess();
                        }
                        mBasketModel = response.body();
                        ViewUtils.hideKeyboard(BuyEventTicketActivity.this, findViewById(android.R.id.content));

                        // Added to the back stack, so back from the accept screen returns to the
                        // start screen to change the order.
                        showFragment(BuyEventTicketAcceptFragment.newInstance(getSupportFragmentManager(), mBasketModel), "tag.fragment.accept", true);
                    } else {
                        AppLog.error(TAG, "orderFixedPrice call failure: " + response);
                        if (getCurrentAsyncResponseListener() != null) {
                            NetworkingError networkingError = NetworkingError.from(response);
                            getCurrentAsyncResponseListener().asyncError(networkingError);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<FixedPriceTicketBasketModel> call, Throwable t) {
                if( isActivityResumed() ) {
                    AppLog.error(TAG, "orderFixedPrice call failure", t);
                    if (getCurrentAsyncResponseListener() != null) {
                        NetworkingError networkingError = NetworkingError.from(t);
                        getCurrentAsyncResponseListener().asyncError(networkingError);
                    }
                }
            }
        });
    }

    private boolean isActivityResumed() {
        return mIsResumed;
    }

    public void approvePurchase() {
        AppLog.debug(TAG, "approvePurchase() ");
        AccountManager account = MBApp.getAccountManager(this);
        // The login result arrives in onActivityResult with LOGIN_REQUEST_CODE, where the listener
        // is told the login closed; no payment starts on this path.
        if (!account.isLoggedIn()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
        } else {
            // The payment result is handled in onActivityResult, where
            // PaymentDelegate.handleResult leads to confirm, an error or a cancel.
            PaymentDelegate.pay(this, mBasketModel, this);
        }
    }

    /**
     * Loading state is switched on before the request; the processor given by PaymentDelegate
     * decides how the confirmation is sent.
     */
    private void confirm(PaymentDelegate.OrderConfirmProcessor processor) {
        getCurrentAsyncResponseListener().asyncLoadingState(true);

        processor.processConfirm(buildOrderConfirmModel()).enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccess()) {
                    // While paused only the flag is set; refreshing and finishing wait for
                    // onResume.
                    if( !isActivityResumed() ) {
                        success = true;
                    } else {
                        MBApp.getDayCodeController(BuyEventTicketActivity.this).refresh();
                        if (getCurrentAsyncResponseListener() != null) {
                            getCurrentAsyncResponseListener().asyncSuccess();
                        }
                        // RESULT_OK with no extras makes BuyEventTicketFragment show its success
                        // message.
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    Intent errorData = new Intent();
                    // A failed confirmation still ends with RESULT_OK once deferred to onResume;
                    // BuyEventTicketFragment checks this extra key to show the error instead of
                    // success.
                    errorData.putExtra("NetworkingError_Key", NetworkingError.from(response));
                    if( !isActivityResumed() ) {
                        mErrorData = errorData;
                    } else {
                        if (getCurrentAsyncResponseListener() != null) {
                            getCurrentAsyncResponseListener().asyncErrorAndExit(NetworkingError.from(response));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Intent errorData = new Intent();
                NetworkingError networkingError = NetworkingError.from(t);
                errorData.putExtra("NetworkingError_Key", networkingError);
                if( !isActivityResumed() ) {
                    mErrorData = errorData;
                } else {
                    if (getCurrentAsyncResponseListener() != null) {
                        getCurrentAsyncResponseListener().asyncErrorAndExit(networkingError);
                    }
                }
            }
        });
    }

    /**
     * Only the order id from the basket is sent, so mBasketModel must already be set by a
     * successful orderFixedPrice call.
     */
    private OrderConfirmModel buildOrderConfirmModel() {
        OrderConfirmModel model = new OrderConfirmModel();
        model.orderId = mBasketModel.orderId;
        return model;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The listener is told whenever login closes, whatever its result code.
        if( requestCode == LOGIN_REQUEST_CODE && getCurrentAsyncResponseListener() != null) {
            getCurrentAsyncResponseListener().loginActivityClosed();
        }

        // Every result, including the login result, goes to PaymentDelegate, which picks out its
        // own request codes and turns them into one of the three callbacks.
        PaymentDelegate.handleResult(requestCode, resultCode, data, new PaymentDelegate.PaymentListener() {
            @Override
            public void onSuccess(PaymentDelegate.OrderConfirmProcessor processor) {
                confirm(processor);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (getCurrentAsyncResponseListener() != null) {
                    getCurrentAsyncResponseListener().asyncError(errorMessage);
                }
            }

            @Override
            public void onCancel() {
                if (getCurrentAsyncResponseListener() != null) {
                    getCurrentAsyncResponseListener().asyncError(getString(R.string.uierror_error_canceled));
                }
                // The result is marked cancelled, but the activity stays open so the user can try
                // again.
                setResult(RESULT_CANCELED);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics sessions start and end only when the app reports it is live.
        if (MBApp.get().isLive()) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MBApp.get().isLive()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // A subscription is opened on each resume and released in onPause.
        passwordChangeSubscription = AccountManager.callPasswordChangeDialog(this);
        // Applies confirmation outcomes parked while paused. For example, if the user leaves the
        // app during the confirm request and it succeeds, success is set; on return the day codes
        // refresh and the activity finishes with RESULT_OK.
        if(success){
            MBApp.getDayCodeController(this).refresh();
            setResult(RESULT_OK);
            finish();
        } else if( mErrorData != null ) {
            // RESULT_OK together with the error extra matches what
            // BuyEventTicketFragment.onActivityResult checks for.
            setResult(RESULT_OK, mErrorData);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        if(passwordChangeSubscription != null && !passwordChangeSubscription.isUnsubscribed()){
            passwordChangeSubscription.unsubscribe();
        }
    }

    @Override
    public void onMobilePayDialogClosed() {
        // Closing the install dialog ends the listener's loading state.
        getCurrentAsyncResponseListener().asyncLoadingState(false);
    }
}
