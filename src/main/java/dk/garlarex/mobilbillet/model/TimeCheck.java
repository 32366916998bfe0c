/*
 * Holds utcTime as a Date alongside ticketTime kept as unparsed text.
 */
package dk.garlarex.mobilbillet.model;

import java.util.Date;

public class TimeCheck {
    public Date utcTime;
    public String ticketTime;
}
