/*
 * Describes one season id type by numeric id, name, display name and input type. The empty
 * constructor leaves the fields unset, and the other fills all four.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SeasonIdTypesModel {

    public int id;

    public String name;

    public String displayName;

    public String inputType;

    public SeasonIdTypesModel() {
    }

    public SeasonIdTypesModel(int id, String name, String displayName, String inputType) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.inputType = inputType;
    }
}
