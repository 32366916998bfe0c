package dk.garlarex.mobilbillet.model;

import java.util.Date;

/**
 * Request to create a season ticket basket. The via fields stay null when there is no via point.
 */
@SuppressWarnings("UnusedDeclaration")
public class SeasonTicketBasketCreateModel {

    /**
     * The season ID number
     */
    public CustomerIdModel customerIdentification;

    /**
     * The starting zone id
     */
    public String startZone;

    /**
     * The starting address
     */
    public String startAddress;

    /**
     * Optional - The via zone
     */
    public String viaZone = null;

    /**
     * Optional - The via address
     */
    public String viaAddress = null;

    /**
     * The ending zone id
     */
    public String endZone;

    /**
     * The ending address
     */
    public String endAddress;

    /**
     * Number of adults
     */
    public int numberOfAdults;

    /**
     * Number of seniors
     */
    public int numberOfSeniors;

    /**
     * Date of ticket validity beginning
     */
    public Date validFrom = new Date();

    /**
     * Date of ticket validity end
     */
    public Date validTo = new Date();

    /**
     * Unique ID belonging to the ticket type in the price register.
     */
    public int seasonTicketTypeId;

    /**
     * An unique identifier representing the mobile device or app used for
     * generating the request.
     */
    public String deviceId;

    public int numberOfChildren;

    public SeasonTicketBasketCreateModel() {
    }

}
