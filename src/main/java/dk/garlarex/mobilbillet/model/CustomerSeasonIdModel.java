/*
 * A season-ticket customer identification value with its numeric id type.
 */
package dk.garlarex.mobilbillet.model;

public class CustomerSeasonIdModel {

    public String data;

    public int idTypeId;

}
