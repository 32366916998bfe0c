package dk.garlarex.mobilbillet.model;

/**
 * Utility class strictly used for POST requests that requires
 * a JSON body below:
 * <p/>
 * {
 * "platform": "Android"
 * }
 */
@SuppressWarnings("UnusedDeclaration")
public class PlatformRequest {

    private final String platform = "Android";

    public PlatformRequest () {
    }

}
