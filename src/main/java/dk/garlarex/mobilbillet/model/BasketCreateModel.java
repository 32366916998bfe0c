/*
 * Passenger counts for a new basket, boxed so an unset count stays null, not zero.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class BasketCreateModel {

    public Integer numberOfAdults;

    public Integer numberOfSeniors;

    public Integer numberOfChildren;

    public BasketCreateModel() {
    }

}
