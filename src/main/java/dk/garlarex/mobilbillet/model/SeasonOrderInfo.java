/*
 * One season ticket option, with id, name, info text and the allowed range of valid days.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SeasonOrderInfo {

    public int id;

    public String name;

    public String infoText;

    public int minimumValidDays;

    public int maximumValidDays;

    public SeasonOrderInfo() {
    }

    public SeasonOrderInfo(int id, String name, String infoText, int minimumValidDays, int maximumValidDays) {
        this.id = id;
        this.name = name;
        this.infoText = infoText;
        this.minimumValidDays = minimumValidDays;
        this.maximumValidDays = maximumValidDays;
    }

    /**
     * Returns one less than minimumValidDays. For example, a minimum of 30 gives 29 and a minimum
     * of 0 gives -1.
     */
    public int validDays () {
        return minimumValidDays - 1;
    }

}
