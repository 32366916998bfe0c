/*
 * Adds an error path to ResultCallback that receives an error code string and a message.
 */
package dk.garlarex.mobilbillet.utils;

public interface ConditionalResultCallback<T> extends ResultCallback<T> {
    void onError(String errorCode, String message);
}
