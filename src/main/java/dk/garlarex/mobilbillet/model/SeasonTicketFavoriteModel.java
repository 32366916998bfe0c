/*
 * Season ticket favorite: route stops and zones, validity days, passenger counts, ticket type, and
 * identification data, including an image control code.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SeasonTicketFavoriteModel extends FavoriteModel {

    public String startStopTitle;

    public String startZoneId;

    public String viaStopTitle;

    public String viaZoneId;

    public String endStopTitle;

    public String endZoneId;

    public Integer numberOfValidDays;

    public Integer numberOfAdults;

    public Integer numberOfSeniors;

    public Integer numberOfChildren;

    public Integer seasonTicketTypeId;

    public Integer identificationTypeId;

    public String identificationString;

    public String identificationImageControlCode;

    public SeasonTicketFavoriteModel() {
    }

    /**
     * Unboxes numberOfValidDays, so a null value throws NullPointerException. Otherwise it returns
     * one less, so 30 gives 29.
     */
    public int validDays () {
        return numberOfValidDays - 1;
    }

}
