/*
 * Realm-persisted, mutable record of a zone's id, code and name plus a userInput string, exposed
 * through plain getters and setters. Because it extends RealmObject, a managed instance must be
 * changed inside a Realm write transaction.
 */
package dk.garlarex.mobilbillet.model.realm;

import io.realm.RealmObject;

public class ZoneRealm extends RealmObject {
    private String id;
    private String zone;
    private String name;
    private String userInput;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
