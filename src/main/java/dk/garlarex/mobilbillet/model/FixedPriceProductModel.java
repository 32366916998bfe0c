/*
 * A fixed-price product as offered for sale. It has name and texts, validity minutes and area,
 * separate float prices for adult, child and senior, the color as both an int and a hex string,
 * validity strings, and buyable dates.
 */
package dk.garlarex.mobilbillet.model;

import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class FixedPriceProductModel {

    public int id;

    public String name;

    public String otherText;

    public int validMinutes;

    public String validTravelArea;

    public float priceAdult;

    public float priceChild;

    public float priceSenior;

    /**
     * Serialized int formatted RGB color value
     */
    public Integer intColor;

    /**
     * RGB color string value in hexadecimal format.
     */
    public String hexRgbColor;

    public String validFrom;

    public String validTo;

    public Date buyableFrom;

    public Date buyableTo;

    public FixedPriceProductModel() {
    }

}
