/*
 * Contract for changing a screen's toolbar title from a string resource id.
 */
package dk.garlarex.mobilbillet.common;

public interface ActionBarTitleController {
    void setActionBarTitle(int stringResId);
}
