/*
 * Declares getter and setter pairs, in realmGet$/realmSet$ form, for four string fields: zone,
 * name, id and userInput.
 */
package io.realm;

public interface ZoneRealmRealmProxyInterface {
    public String realmGet$zone();
    public void realmSet$zone(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$userInput();
    public void realmSet$userInput(String value);
}
