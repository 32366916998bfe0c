package dk.dibs.android.library;

import java.util.Map;

/**
 * Stand-in for the DIBS payment SDK's TicketPurchasePaymentData: a purchase of the amount (in
 * øre), paid with a registered card's ticket if one is given.
 */
public class TicketPurchasePaymentData extends PaymentData {

    private final String ticket;
    private final int amount;

    public TicketPurchasePaymentData(String merchantId, String currency, String orderId, String ticket, int amount) {
        super(merchantId, currency, orderId);
        this.ticket = ticket;
        this.amount = amount;
    }

    @Override
    protected void addPaymentWindowData(Map<String, String> data) {
        put(data, "ticket", ticket);
        put(data, "amount", String.valueOf(amount));
    }
}
