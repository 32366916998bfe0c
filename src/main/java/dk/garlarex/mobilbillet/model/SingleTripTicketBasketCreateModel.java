package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;

/**
 * Request to create a single-trip basket, with the route given as zone and address pairs.
 */
@SuppressWarnings("UnusedDeclaration")
public class SingleTripTicketBasketCreateModel extends BasketCreateModel {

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
    public String viaZone;

    /**
     * Optional - The via address
     */
    public String viaAddress;

    /**
     * The ending zone id
     */
    public String endZone;

    /**
     * The ending address
     */
    public String endAddress;

    /**
     * The number of zones between the starting point and the ending point.
     */
    public Integer numberOfZones;

    /**
     * Date of ticket validity beginning
     */
    public String validFrom = DateTimeUtils.format(new Date());

    /**
     * An unique identifier representing the mobile device or app used for
     * generating the request.
     */
    public String deviceId;

    public SingleTripTicketBasketCreateModel() {
    }

}
