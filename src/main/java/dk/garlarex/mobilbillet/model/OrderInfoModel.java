/*
 * Holds a minimum and maximum zone distance. The empty constructor leaves both at zero, and the
 * other constructor sets them directly.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class OrderInfoModel {

    public int minZoneDistance;

    public int maxZoneDistance;

    public OrderInfoModel() {
    }

    public OrderInfoModel(int minZoneDistance, int maxZoneDistance) {
        this.minZoneDistance = minZoneDistance;
        this.maxZoneDistance = maxZoneDistance;
    }

}
