/*
 * Plain data holder for one ticket: passenger counts per category, validity bounds kept as
 * strings, and a control code.
 */
package dk.garlarex.mobilbillet.model;

public class TicketModel {
    public int id;
    public String purchaserName;
    public String type;
    public int numberOfAdults;
    public int numberOfChildren;
    public int numberOfSeniors;
    public String validFrom;
    public String validTo;
    public long controlCode;
}
