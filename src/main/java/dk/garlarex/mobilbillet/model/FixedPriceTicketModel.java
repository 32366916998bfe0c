/*
 * An issued fixed-price ticket with name, texts, area, price, colors, barcode strings and device
 * id.
 */
package dk.garlarex.mobilbillet.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class FixedPriceTicketModel extends TicketModel {

    public String name;

    public String otherText;

    public String validTravelArea;

    /**
     * Gson reads and writes this field under the key intColor, the same key the product model
     * uses.
     */
    @SerializedName("intColor")
    public Integer zoneColorCode;

    public int price;

    public String hexRgbColor;

    public List<String> barcodes;

    public String deviceId;

    public FixedPriceTicketModel() {
    }

}
