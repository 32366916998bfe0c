/*
 * A date string with its text code and color code string.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class HexRgbDayCodeModel {

    public String date;

    public String textCode;

    public String colorCode;

    public HexRgbDayCodeModel() {
    }

}
