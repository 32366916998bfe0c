package dk.dibs.android.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DIBS payment SDK's DibsPayment, the payment window view. It keeps the payment
 * data it is loaded with and shows a pay and a cancel button. It is a billing stand-in: paying
 * answers paymentCancelled (unpaid) unless a test has called {@link #acceptPayment(String)}; only
 * then does it answer paymentAccepted with that transaction id.
 */
public class DibsPayment extends LinearLayout {

    public static final String PAY_TAG = "dibs_pay";
    public static final String CANCEL_TAG = "dibs_cancel";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView summary;
    private PaymentResultListener listener;
    private PaymentData paymentData;
    private String acceptedTransactionId;
    private boolean loadReported;

    public DibsPayment(Context context) {
        this(context, null);
    }

    public DibsPayment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        summary = new TextView(context);
        addView(summary);
        Button pay = new Button(context);
        pay.setText("Betal");
        pay.setTag(PAY_TAG);
        pay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
        addView(pay);
        Button cancel = new Button(context);
        cancel.setText("Annuller");
        cancel.setTag(CANCEL_TAG);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        addView(cancel);
    }

    public void setPaymentResultListener(PaymentResultListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the payment window for the data; the load is reported once the view is on screen.
     */
    public void loadPaymentWindow(PaymentData paymentData) {
        this.paymentData = paymentData;
        Map<String, String> data = paymentData.getPaymentWindowData();
        String amount = data.get("amount");
        summary.setText("Ordre " + paymentData.getOrderId()
                + (amount == null ? "" : ": " + Integer.parseInt(amount) / 100.0 + " " + data.get("currency")));
        loadReported = false;
        if (isAttachedToWindow()) {
            reportLoaded();
        }
    }

    /** The payment data the app loaded the window with. */
    public PaymentData getPaymentData() {
        return paymentData;
    }

    /** For tests only: the next payment is accepted with the transaction id. */
    public void acceptPayment(String transactionId) {
        acceptedTransactionId = transactionId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (paymentData != null && !loadReported) {
            reportLoaded();
        }
    }

    private void reportLoaded() {
        loadReported = true;
        // This stub loads no page, so it never reports failedLoadingPaymentWindow or
        // errorOccurred.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.paymentWindowLoaded();
                }
            }
        });
    }

    /**
     * Nothing is charged here. Without acceptPayment every pay click answers paymentCancelled,
     * where the DIBS window would report the card's outcome.
     */
    private void pay() {
        if (paymentData == null || listener == null) {
            return;
        }
        Map<String, String> result = new HashMap<>();
        result.put("orderid", paymentData.getOrderId());
        if (acceptedTransactionId != null) {
            result.put("transact", acceptedTransactionId);
            acceptedTransactionId = null;
            listener.paymentAccepted(result);
        } else {
            listener.paymentCancelled(result);
        }
    }

    private void cancel() {
        if (paymentData == null || listener == null) {
            return;
        }
        listener.cancelUrlLoaded();
        Map<String, String> result = new HashMap<>();
        result.put("orderid", paymentData.getOrderId());
        listener.paymentCancelled(result);
    }
}
