/*
 * Season id image bytes; Gson writes a byte array as a JSON array of numbers.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SeasonIdImageModelRequest {

    public byte[] image;

}
