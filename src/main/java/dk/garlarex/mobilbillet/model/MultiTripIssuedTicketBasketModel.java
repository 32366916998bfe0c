/*
 * Basket reply for issuing multi-trip clips, with start zone, address, validity window and clip
 * count. It does not extend BasketModel.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripIssuedTicketBasketModel {

    public String startAddress;

    public String startZone;

    public String startZoneName;

    public String validFrom;

    public String validTo;

    public int numberOfClips;

    public MultiTripIssuedTicketBasketModel() {
    }

}
