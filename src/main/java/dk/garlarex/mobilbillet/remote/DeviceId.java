package dk.garlarex.mobilbillet.remote;

/**
 * A new device identifier handed out by the server.
 */
public class DeviceId {

    /**
     * Null in an answer means no id is stored.
     */
    public String deviceId;

}
