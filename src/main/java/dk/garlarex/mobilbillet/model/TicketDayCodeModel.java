/*
 * Plain holder pairing a date with a numeric colour code and a text code.
 */
package dk.garlarex.mobilbillet.model;

import java.util.Date;

public class TicketDayCodeModel {
    public Date date;
    public int colorCode;
    public String textCode;
}
