/*
 * Basket reply for a fixed-price product. It adds the name, texts, travel area, int passenger
 * counts and validity window to the inherited order id and price.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class FixedPriceTicketBasketModel extends BasketModel {

    public String name;

    public String otherText;

    public String validTravelArea;

    public int numberOfAdults;

    public int numberOfSeniors;

    public int numberOfChildren;

    public String validFrom;

    public String validTo;
    
    public FixedPriceTicketBasketModel() {
    }

}
