/*
 * Shared favorite fields, with an optional Integer price that is null when unset, extended per
 * ticket kind.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class FavoriteModel {

    public String id;

    public String passengerType;

    public int numberOfZones;

    public int zoneColorCode;

    public Integer price;

    public FavoriteModel() {
    }

}
