/*
 * Holds a status string; isOK is true only for exactly "ACCEPT".
 */
package dk.garlarex.mobilbillet.remote.location;

public class Ping {

    public String status;

    public boolean isOK() {
        return "ACCEPT".equals(status);
    }
    
}
