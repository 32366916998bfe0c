/*
 * Single-trip favorite with titles and zone ids for the start, via and end stops, plus boxed
 * passenger counts that are null when unset.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SingleTripTicketFavoriteModel extends FavoriteModel {

    public String startStopTitle;

    public String startZoneId;

    public String viaStopTitle;

    public String viaZoneId;

    public String endStopTitle;

    public String endZoneId;

    public Integer numberOfAdults;

    public Integer numberOfSeniors;

    public Integer numberOfChildren;

    public SingleTripTicketFavoriteModel() {
    }

}
