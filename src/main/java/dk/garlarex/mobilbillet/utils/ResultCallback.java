package dk.garlarex.mobilbillet.utils;

/**
 * Callback used for a single return point of return type.
 * Used on called components which must return a specific result.
 *
 * @param <T> type of the result
 */
public interface ResultCallback<T> {

    /**
     * Called once with the result of the called component.
     */
    void onResult(T returnItem);

}
