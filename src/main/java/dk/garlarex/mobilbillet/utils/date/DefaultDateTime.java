/*
 * DateTime implementation that reads the system clock through System.currentTimeMillis.
 */
package dk.garlarex.mobilbillet.utils.date;

public class DefaultDateTime implements DateTime {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
