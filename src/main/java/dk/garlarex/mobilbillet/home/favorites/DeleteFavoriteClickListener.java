package dk.garlarex.mobilbillet.home.favorites;

import dk.garlarex.mobilbillet.model.FavoriteModel;

/**
 * Implemented by screens that act on a delete request from a favorites row.
 */
public interface DeleteFavoriteClickListener {
	/**
	 * Callback for when a user clicks the delete action.
	 *
	 * @param favorite FavoriteModel to delete
	 * @param position position of the favorite in the list
	 */
	public void onDeleteFavoriteClicked(FavoriteModel favorite, int position);
}
