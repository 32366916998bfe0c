/*
 * Basket reply for a single-trip ticket. It adds start, via and end addresses, int zones and zone
 * names, the validity window, zone count and int passenger counts to the order id and price.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SingleTripTicketBasketModel extends BasketModel {

    public String startAddress;

    public int startZone;

    public String startZoneName;

    public String viaAddress;

    public int viaZone;

    public String viaZoneName;

    public String endAddress;

    public int endZone;

    public String endZoneName;

    /**
     * Date of ticket validity beginning
     */
    public String validFrom;

    public String validTo;

    public int numberOfAdults;

    public int numberOfZones;

    public int numberOfSeniors;

    public int numberOfChildren;

    public SingleTripTicketBasketModel() {
    }

}
