package dk.garlarex.mobilbillet.ticket.preview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.TicketModel;
import dk.garlarex.mobilbillet.remote.DayCodeController;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.FlipAnimation;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.TimeVerificationListener;
import dk.garlarex.mobilbillet.utils.network.ConnectivityListener;
import dk.garlarex.mobilbillet.utils.network.ConnectivityReceiver;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Base screen that shows a deserialized ticket, closes it when it expires and animates the
 * day-code logo while the device time is verified.
 */
public abstract class AbstractTicketPreviewActivity<T extends TicketModel> extends MBActivity implements TimeVerificationListener, ConnectivityListener {

    private static final String TAG = AbstractTicketPreviewActivity.class.getSimpleName();

    public static final String EXTRA_TICKET_SERIALIZED = "EXTRA_TICKET_SERIALIZED";

    /**
     * Result: The ticket's validity time was reached
     */
    public static final int RESULT_EXPIRED = 7;

    /**
     * Milliseconds between logo flips.
     */
    private static final int LOGO_FLIP_ANIMATION_DELAY = 1500;

    /**
     * One minute, in milliseconds, between validity checks.
     */
    private static final int TICKET_VALIDITY_TIMER_PERIOD = 60 * 1000;

    private T mTicket;

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each cancel is followed by a new
     * instance.
     */
    private Timer mValidityTimer = new Timer();

    private ConnectivityReceiver mConnectivityReceiver;

    private View mLogoContainer;

    private TextView mLogoOfflineText;
    private TextView mLogoBackText;
    private View mLogoFront;

    private Handler flipAnimationHandler;

    private DayCodeController dayCodeController;

    private Subscription mDayCodeSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there was an error retrieving ticket -> close activity
        if (!retrieveTicket(savedInstanceState)) {
            AppLog.error(TAG, "Can't open preview! Ticket object corrupted!");
            finish();
            return;
        }

        setContentView(getLayoutId());

        mConnectivityReceiver = new ConnectivityReceiver(this, MBApp.getNetworkInfoRetriever(this));
        mConnectivityReceiver.setConnectivityListener(this);

        dayCodeController = MBApp.getDayCodeController(this);

        registerTimeVerificationListener(this);

        ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) findViewById(R.id.shimmerlayout);
        shimmerFrameLayout.startShimmerAnimation();

        mLogoContainer = findViewById(R.id.logo_container);
        mLogoOfflineText = (TextView) findViewById(R.id.logo_offline_text);
        mLogoBackText = (TextView) findViewById(R.id.logo_back);
        mLogoFront = findViewById(R.id.logo_front);


        // Find travel icon container and set up with provided resource IDs
        TravelIconContainerView iconContainer = (TravelIconContainerView) findViewById(R.id.icon_container);
        //noinspection WrongConstant
        iconContainer.setUpTravelIcons(getTravelIconResources());

        initViews();

        // The subscription is made once per instance and released in onDestroy.
        if (mDayCodeSubscription == null) {
            mDayCodeSubscription = dayCodeController.subscribe(new Action1<HexRgbDayCodeModel>() {
                @Override
                public void call(HexRgbDayCodeModel dayCode) {
                    applyDayCode(dayCode);
                }
            });
        }
    }

    /**
     * A saved state takes precedence over the launch intent, so a recreated activity restores its
     * own copy.
     */
    private boolean retrieveTicket(Bundle save) {
        Class<T> model = getTicketClass();
        String serialized = save == null ? getIntent().getStringExtra(EXTRA_TICKET_SERIALIZED) : save.getString(EXTRA_TICKET_SERIALIZED);
        mTicket = ModelsUtils.deserialize(serialized, model);
        return mTicket != null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the ticket object for easy retrieval of state
        outState.putString(EXTRA_TICKET_SERIALIZED, ModelsUtils.serialize(mTicket));
    }

    protected boolean isDayCodeLogoVisible() {
        return MBApp.get().isVerified;
    }

    /**
     * Return the Ticket object: Warning, can return null if the object is corrupted
     * @return The Ticket to be used
     */
    public T getTicket() {
        return mTicket;
    }

    /**
     * Return the Ticket Model layout id: To be implemented by subclasses
     * @return The layout xml resource id to inflate
     */
    protected abstract int getLayoutId();

    /**
     * Return the Ticket Model Class: To be implemeted by subclasses
     * @return The model class used to deserialize the EXTRA passed to retrieve the ticket model
     */
    protected abstract Class<T> getTicketClass();

    /**
     * Return an array contains all resource ids to present over this ticket
     * @return An array containing drawable resource id
     */
    protected abstract int[] getTravelIconResources();

    /**
     * Called after layout setup and views binding, this method should be used
     * to initialize views content and grab contextual objects
     */
    protected abstract void initViews();

    /**
     * Replaces any pending flips, then flips the logo every 1500 ms for as long as the handler
     * keeps the callback.
     */
    protected void startLogoAnimation() {
        // Remove current animation
        mLogoContainer.setAnimation(null);

        // Created lazily on the calling thread, so the first call must run on a thread with a
        // Looper.
        if (flipAnimationHandler == null ){
            flipAnimationHandler = new Handler();
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                flipLayout(mLogoContainer, mLogoFront, mLogoBackText);
                // Re-posts itself, so the loop runs until removeCallbacksAndMessages clears it.
                flipAnimationHandler.postDelayed(this, LOGO_FLIP_ANIMATION_DELAY);

            }
        };
        flipAnimationHandler.postDelayed(run, LOGO_FLIP_ANIMATION_DELAY);
    }

    /**
     * Apply a standard flip animation between the two passed views, for
     * extended functionality see {@link #flipLayout(View, View, View, Animation.AnimationListener)}
     * @param root The root view containing both provided views
     * @param first The first element to show
     * @param second The second element to hide
     */
    protected void flipLayout(View root, View first, View second) {
        flipLayout(root, first, second, null);
    }

    /**
     * Apply a standard flip animation between the two passed views and call a listener on completion
     * @param root The root view containing both provided views
     * @param first The first element to show
     * @param second The second element to hide
     * @param callback The listener to call upon completion
     */
    protected void flipLayout(View root, View first, View second, @Nullable Animation.AnimationListener callback) {
        // If the first view is currently gone, the flip is reversed so the hidden side comes back.
        FlipAnimation anim = new FlipAnimation(first, second);
        anim.setAnimationListener(callback);
        if (first.getVisibility() == View.GONE) {
            anim.reverse();
        }
        root.startAnimation(anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConnectivityReceiver.setUpReceiver();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume.
        mConnectivityReceiver.removeReceiver();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get this activity validation date and create a timer class to watch it
        setUpValidityTimer();

        // If is running LIVE, start Flurry session
        if (MBApp.get().isLive()) {
            FlurryAgent.onStartSession(this);
        }

    }

    /**
     * Runs on the Timer thread: first check at once, then every minute while the activity is
     * started.
     */
    private void setUpValidityTimer() {
        final Date validTo = TicketHelper.convertDateFromServer(mTicket.validTo);
        // Create a timer that checks every one minute, if the ticket is still valid
        mValidityTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // On expiry the result is set before finish so the caller sees RESULT_EXPIRED.
                if (!isValid(validTo)) {
                    setValidityResult();
                    mValidityTimer.cancel();
                    // Replaced so onStart can schedule again after a stop.
                    mValidityTimer = new Timer();
                    finish();
                }
                // Runs on every tick, even the one that just finished the activity.
                runTimeVerification();
            }
        }, 0, TICKET_VALIDITY_TIMER_PERIOD);
    }

    private void runTimeVerification(){
        // Posted to the main looper because the timer tick is on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MBApp.get().verifyTime();
            }
        });
    }

    /**
     * Set this activity result if, the validity time is reached
     * the preview is closed and the caller knows the ticket is expired
     * overrides this for other results
     */
    protected void setValidityResult() {
        setResult(RESULT_EXPIRED);
    }

    /**
     * Checks if the ticket is still valid: Overrides this method for change
     * the way the validity is checked!
     * @param validToDate The date this ticket is still valid to
     * @return True if the ticket is still valid
     */
    protected boolean isValid(Date validToDate) {
        return TicketHelper.checkIfDateValid(validToDate);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops checks while not visible; onStart starts a fresh schedule.
        mValidityTimer.cancel();
        mValidityTimer = new Timer();

        // If is running LIVE, end Flurry session
        if (MBApp.get().isLive()) {
            FlurryAgent.onEndSession(this);
        }

    }

    @Override
    protected void onDestroy() {
        unregisterTimeVerificationListener(this);
        // Null when onCreate returned early on a bad ticket.
        if (mDayCodeSubscription != null) {
            mDayCodeSubscription.unsubscribe();
        }
        super.onDestroy();
    }



    /**
     * Runs on every day-code emission and verification change; any running flip loop is stopped
     * first so restarts never stack.
     */
    protected void applyDayCode(@Nullable HexRgbDayCodeModel dayCode) {
        // Remove current animation
        mLogoContainer.setAnimation(null);
        if (flipAnimationHandler != null) {
            flipAnimationHandler.removeCallbacksAndMessages(null);
        }

        // Unverified time, or no day code, shows the offline text instead of the code.
        if (isDayCodeLogoVisible()) {
            if (dayCode == null) {
                hideLogo();
            } else {
                mLogoContainer.setContentDescription(getString(R.string.desc_security_code, dayCode.textCode));
                mLogoOfflineText.setVisibility(View.GONE);
                mLogoContainer.setBackgroundColor(ColorUtil.toAndroidColorInt(dayCode.colorCode));
                // If the front is hidden, the back text is shown so the logo is not blank.
                if (mLogoFront.getVisibility() == View.GONE) {
                    mLogoBackText.setVisibility(View.VISIBLE);
                }
                mLogoBackText.setText(dayCode.textCode);

                startLogoAnimation();
            }
        } else {
            hideLogo();
        }
    }

    /**
     * Shows the offline text and hides both faces of the logo with a transparent background.
     */
    private void hideLogo() {
        int transparent = ContextCompat.getColor(this, android.R.color.transparent);
        mLogoOfflineText.setVisibility(View.VISIBLE);
        mLogoContainer.setBackgroundColor(transparent);
        mLogoBackText.setVisibility(View.GONE);
        mLogoFront.setVisibility(View.GONE);
    }

    @Override
    public void onVerificationChanged(boolean isVerified) {
        // Subscribes if not already done, otherwise reapplies the latest day code so the logo
        // follows the new state.
        if (mDayCodeSubscription == null) {
            mDayCodeSubscription = dayCodeController.subscribe(new Action1<HexRgbDayCodeModel>() {
                @Override
                public void call(HexRgbDayCodeModel dayCode) {
                    applyDayCode(dayCode);
                }
            });
        } else {
            applyDayCode(dayCodeController.get());
        }
    }

    @Override
    public void onNetworkConnected() {
        MBApp app = MBApp.get();
        // Once verified, reconnecting does not verify again.
        if (!app.isVerified) {
            app.verifyTime();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        MBApp.get().verifyTime();
    }

    @Override
    public void onNetworkNotFound() {
        MBApp.get().verifyTime();
    }
}
