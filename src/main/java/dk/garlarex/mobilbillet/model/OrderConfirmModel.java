/*
 * Confirms an order by its id and says whether to add it to favorites.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class OrderConfirmModel {

    public String orderId;

    public boolean addToFavorites;

    public OrderConfirmModel() {
    }

}
