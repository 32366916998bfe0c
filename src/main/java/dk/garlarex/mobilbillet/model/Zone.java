/*
 * Immutable zone value built from a location response, with value equality over id, name and zone,
 * and a null-safe test for one fixed zone code.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.remote.location.LocationResponse;

public class Zone {

    /**
     * The LocationResponse getters are passed in constructor order: name first, then id, then
     * zone.
     */
    public static Zone from(LocationResponse locationResponse) {
        return new Zone(locationResponse.getName(), locationResponse.getId(), locationResponse.getZone());
    }

    private static final String CONSTRAINT_ZONE = "4314";

    public final String id;
    public final String name;
    public final String zone;

    public Zone(String name, String id, String zone) {
        this.id = id;
        this.name = name;
        this.zone = zone;
    }

    @Override
    public String toString() {
        return "Zone{" +
                "id=" + id +
                "zone=" + zone +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Zone.
        if (o == null || getClass() != o.getClass()) return false;

        Zone zone1 = (Zone) o;

        if (id != null ? !id.equals(zone1.id) : zone1.id != null) return false;
        if (name != null ? !name.equals(zone1.name) : zone1.name != null) return false;
        return zone != null ? zone.equals(zone1.zone) : zone1.zone == null;

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (zone != null ? zone.hashCode() : 0);
        return result;
    }

    /**
     * A null Zone or a null zone code gives false; only an exact string match with CONSTRAINT_ZONE
     * gives true.
     */
    public static boolean isConstraintZone(Zone zone) {
        return zone != null && zone.zone != null && zone.zone.equals(CONSTRAINT_ZONE);
    }
}
