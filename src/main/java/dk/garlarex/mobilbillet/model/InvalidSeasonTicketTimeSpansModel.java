/*
 * One from-to span held as strings; a non-empty list of these marks a season ticket as part-time.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class InvalidSeasonTicketTimeSpansModel {

    public String from;

    public String to;

    public InvalidSeasonTicketTimeSpansModel() {
    }

}
