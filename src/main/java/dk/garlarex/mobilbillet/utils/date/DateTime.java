/*
 * Source of the current time in milliseconds since the epoch.
 */
package dk.garlarex.mobilbillet.utils.date;

public interface DateTime {
    long currentTimeMillis();
}
