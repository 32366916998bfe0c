/*
 * Callback contract for displaying a single received push message.
 */
package dk.garlarex.mobilbillet.messaging;

public interface PushMessageListener
{
    void showMessage(PushMessage message);
}
