package dk.garlarex.mobilbillet.remote.location;

/**
 * One travel location (stop or address) with the id and the zone it lies in.
 */
public class LocationResponse {

    /**
     * The class has getters only, so the values can only come from reading a response.
     */
    private String id;
    private String name;
    private String zone;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getZone() {
        return zone;
    }
}
