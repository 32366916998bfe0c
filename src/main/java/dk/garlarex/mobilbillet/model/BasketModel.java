/*
 * Base basket reply with an order id and int price, extended per ticket kind.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class BasketModel {

    public String orderId;

    public int price;

    public BasketModel() {
    }

}
