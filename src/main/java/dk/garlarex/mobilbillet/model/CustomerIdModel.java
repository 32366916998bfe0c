/*
 * A customer identification string with its numeric id type.
 */
package dk.garlarex.mobilbillet.model;

public class CustomerIdModel {

    public String idData;

    public int idTypeId;

}
