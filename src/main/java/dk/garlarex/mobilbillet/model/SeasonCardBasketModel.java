/*
 * Basket reply for a season card. It adds ticket type and customer identification, start, via and
 * end zones with addresses and names, the validity window and day count, passenger counts, the
 * type id and the device id.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SeasonCardBasketModel extends BasketModel {

    public String ticketType;

    public String customerIdentification;

    public int startZone;

    public String startAddress;

    public String startZoneName;

    public String validFrom;

    public String validTo;

    public int viaZone;

    public String viaAddress;

    public String viaZoneName;

    public int endZone;

    public String endAddress;

    public String endZoneName;

    public int numberOfZones;

    public int numberOfAdults;

    public int numberOfSeniors;

    /**
     * Gson's default naming uses the field name, so this binds to the key numberOfChildrens,
     * unlike numberOfChildren in the other models.
     */
    public int numberOfChildrens;

    public int validDays;

    public int seasonTicketTypeId;

    public String deviceId;

    public SeasonCardBasketModel() {
    }

}
