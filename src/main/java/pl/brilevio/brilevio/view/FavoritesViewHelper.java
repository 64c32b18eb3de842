/*
 * Maps a Qpon's liked state to its favourite controls: when liked, the menu item title offers
 * removal and the button icon is the red heart; otherwise it offers adding and shows the gray
 * heart.
 */
package pl.brilevio.brilevio.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ImageView;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Qpon;

public class FavoritesViewHelper {

	/**
	 * Reads strings through the application instance, so callers need no Activity context.
	 */
	public static void refreshFavouriteMenuItem(Qpon qpon, MenuItem favouriteItem) {
		final Context context = BrilevioApplication.getInstance();
		if (qpon.isLiked()) {
			favouriteItem.setTitle(context.getString(R.string.menu_item_favourite_remove));
		} else {
			favouriteItem.setTitle(context.getString(R.string.menu_item_favourite));
		}
	}

	public static void refreshFavouriteButtonIcon(Qpon qpon, ImageView favouriteImage) {
		favouriteImage.setImageResource(FavoritesViewHelper.getFavouriteButtonIcon(qpon));
	}

	public static int getFavouriteButtonIcon(Qpon qpon) {
		return qpon.isLiked() ? R.drawable.ic_action_heart_red : R.drawable.ic_action_heart_gray;
	}

}
