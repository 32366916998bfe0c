/*
 * Callback contract: one method receives a ticket string, another reports cancellation.
 */
package dk.garlarex.mobilbillet.login;

public interface DibsTicketReceiver {
    void onDibsTicketReceived(String dibsTicket);

    void onDibsCancel();
}
