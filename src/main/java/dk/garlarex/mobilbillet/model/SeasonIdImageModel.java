/*
 * A device id with the control code for a season id image.
 */
package dk.garlarex.mobilbillet.model;

public class SeasonIdImageModel {

    public String deviceId;

    public String controlCode;

}
