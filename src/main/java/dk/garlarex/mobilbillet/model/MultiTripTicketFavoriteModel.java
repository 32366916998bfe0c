/*
 * Multi-trip favorite that adds nothing to the shared FavoriteModel fields.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripTicketFavoriteModel extends FavoriteModel {

    public MultiTripTicketFavoriteModel() {
    }

}
