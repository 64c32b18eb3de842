/*
 * Binds coupon, folder and special-folder data into the views of one list row (a Holder), for
 * adapters that share one instance. The constructor loads static strings, colours and pixel sizes
 * from the application resources once. The prepare methods then set the logo, the main image
 * height and source, the ribbon, the footer text and style, and the heart button from a Qpon.
 * Image heights scale with an item width the owning adapter must set first. The favourite and
 * options click listeners read the Qpon from the view tag that the prepare methods set.
 */
package pl.brilevio.brilevio.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.gartario.core.utils.Assert;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.MapActivity;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventQponEdited;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.user.FavouritesManager;
import pl.brilevio.brilevio.util.QponActivityHelper;
import pl.brilevio.brilevio.util.RibbonView;
import pl.brilevio.brilevio.util.Util;
import pl.brilevio.brilevio.view.FavoritesViewHelper;

public class QponsListAdapterCommon {
	/** Qpons list config */
	public static class Config {
		public boolean	showDistance	= false;
		public boolean	showCompanyImage	= true;
	}

	private Config _config = new Config();
	/**
	 * Scratch buffer shared by the footer builders and, through getBuilder, by other adapters;
	 * each user resets its length to 0 first and turns it into a String before returning, so
	 * nothing carries over between calls.
	 */
	private StringBuilder _builder = new StringBuilder(64);

	/**
	 * These statics are filled together by the first constructor call and shared by every
	 * instance.
	 */
	private static String EXPIRATION_DATE_TO;
	private static String DISTANCE;
	private static int PADDING_8DP;
	private static int MARGIN_1DP;
	private static int MARGIN_5DP;
	private static int COLOR_WHITE;
	private static int COLOR_GRAY;
	private static int COLOR_BACKGROUND_MASK;

	private static String COUPONS_COUNT;

	/**
	 * Zero until setItemWidth is called with a positive value; all image heights are scaled from
	 * it.
	 */
	private int _itemWidth;
	
	private static int LOGO_LARGE;
	private static int LOGO_SMALL;

	public QponsListAdapterCommon() {
		// One null check guards the whole group because every static here is assigned in the same
		// block; it needs the application instance to exist already.
		if (EXPIRATION_DATE_TO == null) {
			EXPIRATION_DATE_TO = BrilevioApplication.getInstance().getResources().getString(R.string.expiration_date_to);
			DISTANCE = BrilevioApplication.getInstance().getResources().getString(R.string.qpon_distance_label);
			COUPONS_COUNT = BrilevioApplication.getInstance().getResources().getString(R.string.available_coupons);
			PADDING_8DP = (int)Util.convertDpToPixel(8f);
			MARGIN_1DP = (int)Util.convertDpToPixel(1f);
			MARGIN_5DP = (int)Util.convertDpToPixel(5f);
			COLOR_WHITE = BrilevioApplication.getInstance().getResources().getColor(R.color.white);
			COLOR_GRAY = BrilevioApplication.getInstance().getResources().getColor(R.color.gray);
			COLOR_BACKGROUND_MASK = BrilevioApplication.getInstance().getResources().getColor(R.color.background_mask);
			
			LOGO_LARGE = BrilevioApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.logo_height_large);
			LOGO_SMALL = BrilevioApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.logo_height_small);
		}
	}

	/** Fills row for a qpon */
	public void prepareQponView(Qpon qpon, QponsListAdapterCommon.Holder holder) {
		// Full coupon row: heart and options are made visible again because recycled rows may have
		// hidden them, and the options button tag carries the qpon for the popup menu listener.
		Context context = holder.imageViewCompanyLogo.getContext();

		holder.qpon = qpon;

		holder.imageViewFavorite.setVisibility(View.VISIBLE);
		holder.imageViewOptions.setVisibility(View.VISIBLE);

		prepareLogo(qpon, holder);

		// The height is fixed before loading so the row takes its final size at once, e.g. item
		// width 300 with a 600x400 image gives 300*400/600 = 200 px.
		holder.imageView.getLayoutParams().height = getQponImageHeight(qpon);
		Picasso.with(context).load(qpon.getImage()).placeholder(null).into(holder.imageView);

		holder.imageViewOptions.setOnClickListener(_onClickQponMenu);
		holder.imageViewOptions.setTag(qpon);

		prepareTextForData(holder.textViewFooter);
		holder.textViewFooter.setText(getFooterSpannadText(qpon));

		prepareRibbonView(holder.ribbonView, qpon);

		prepareFavorites(qpon, holder.imageViewFavorite);
	}

	/** Modify row for special, virtual folder */
	public void prepareSpecialFolderView(Qpon qpon, QponsListAdapterCommon.Holder holder) {
		// Virtual folder row: heart, options and logo are hidden and the footer shows only the
		// folder title in folder style.
		Context context = holder.imageViewCompanyLogo.getContext();
		holder.qpon = qpon;

		holder.imageViewFavorite.setVisibility(View.GONE);
		holder.imageViewOptions.setVisibility(View.GONE);
		holder.imageViewCompanyLogo.setVisibility(View.GONE);

		prepareFolderImage(qpon, holder, context);

		prepareTextForFolder(holder.textViewFooter);
		holder.textViewFooter.setText(qpon.getFolder().getTitle());
		// Replaces the ribbon prepareFolderImage chose, so this row always shows the folder's
		// ribbon even when the qpon image is used.
		prepareRibbonView(holder.ribbonView, qpon.getFolder());
	}

	/** Modify row for Folder */
	public void prepareFolderView(Qpon qpon, QponsListAdapterCommon.Holder holder) {
		// Folder row: the heart stays but options are hidden; the footer reads the count label, a
		// space and the folder count, e.g. label plus "5".
		Context context = holder.imageViewCompanyLogo.getContext();

		holder.qpon = qpon;
		holder.imageViewOptions.setVisibility(View.GONE);
		holder.imageViewFavorite.setVisibility(View.VISIBLE);

		prepareLogo(qpon, holder);
		prepareFolderImage(qpon, holder, context);

		_builder.setLength(0);
		_builder.append(COUPONS_COUNT).append(" ").append(qpon.getFolder().getCount());

		prepareTextForFolder(holder.textViewFooter);
		holder.textViewFooter.setText(_builder.toString());

		prepareFavorites(qpon, holder.imageViewFavorite);
	}

	/** Modify heart button */
	public void prepareFavorites(Qpon qpon, ImageView imageViewFavorite) {
		// The tag must hold the Qpon because _onClickFavorite asserts it and reads it back.
		imageViewFavorite.setTag(qpon);
		FavoritesViewHelper.refreshFavouriteButtonIcon(qpon, imageViewFavorite);
		imageViewFavorite.setOnClickListener(_onClickFavorite);
	}

	/** Show ribbon tag */
	public void prepareRibbonView(RibbonView ribbonView, Qpon qpon) {
		prepareRibbonView(ribbonView, qpon.getRibbonText(), qpon.getRibbonColor(), qpon.getRibbonBorder());
	}

	/** Show ribbon tag */
	public void prepareRibbonView(RibbonView ribbonView, Folder folder) {
		prepareRibbonView(ribbonView, folder.getRibbonText(), folder.getRibbonColor(), folder.getRibbonBorder());
	}

	/** Manage images for combined folder. Shows folder images or qpon subimages */
	private void prepareFolderImage(Qpon qpon, QponsListAdapterCommon.Holder holder, Context context) {
		// A folder with its own image shows that image, its size and its ribbon; otherwise the
		// qpon's image, size and ribbon stand in for it.
		boolean showFolderContent = qpon.getFolder().getImage() != null;

		String image;
		int imageHeight;

		if (showFolderContent) {
			image = qpon.getFolder().getImage();
			prepareRibbonView(holder.ribbonView, qpon.getFolder());
			imageHeight = getFolderImageHeight(qpon);
		} else {
			image = qpon.getImage();
			prepareRibbonView(holder.ribbonView, qpon);
			imageHeight = getQponImageHeight(qpon);
		}

		holder.imageView.getLayoutParams().height = imageHeight;
		Picasso.with(context).load(image).placeholder(null).into(holder.imageView);
	}

	/** Show ribbon tag */
	public void prepareRibbonView(RibbonView ribbonView, String text, String color, String border) {
		// Null text hides the ribbon; a null color or border skips that setter, so the ribbon
		// keeps what an earlier bind set. Color.parseColor throws IllegalArgumentException for an
		// unparsable string.
		if (text == null) {
			ribbonView.setVisibility(View.GONE);
		} else {
			ribbonView.setVisibility(View.VISIBLE);
			ribbonView.setText(text);
			if (color != null) {
				ribbonView.setRibbonBackground(Color.parseColor(color));
			}

			if (border != null) {
				ribbonView.setBorder(Color.parseColor(border));
			}
		}
	}

	/** Shows/hides company logo */
	public void prepareLogo(ImageView imageViewLogo, String imageUrl, int logoWidth, int logoHeight) {
		Context context = imageViewLogo.getContext();

		// With logos off the view is only hidden, so no image is requested.
		if (_config.showCompanyImage) {
			imageViewLogo.getLayoutParams().height = getLogoHeight(logoWidth, logoHeight);
			imageViewLogo.setVisibility(View.VISIBLE);
			Picasso.with(context).load(imageUrl).placeholder(null).into(imageViewLogo);
		} else {
			imageViewLogo.setVisibility(View.GONE);
		}
	}

	/** Shows/hides company logo */
	private void prepareLogo(Qpon qpon, QponsListAdapterCommon.Holder holder) {
		// The URL comes from the qpon but the width and height used for sizing come from its
		// company.
		prepareLogo(holder.imageViewCompanyLogo, qpon.getLogoUrl(), qpon.getCompany().getLogoWidth(), qpon.getCompany().getLogoHeight());
	}

	/** Returns spanned data text */
	public Spanned getFooterSpannadText(Qpon qpon) {
		// Builds an HTML string and parses it with Html.fromHtml: bold company name when logos
		// show, then the combined title, then the expiry label with a bold date.
		StringBuilder builder = _builder;
		builder.setLength(0);

		if (_config.showCompanyImage) {
			builder.append("<B>");
			builder.append(qpon.getCompany().getName());
			builder.append("</B><BR>");
		}

		builder.append(qpon.getCombinedTitle());
		builder.append("<BR>").append(EXPIRATION_DATE_TO);
		builder.append("<B>").append(Util.getDate(qpon.getEndDate())).append("</B>");

		// Distance is added only when enabled in config, the qpon's authorize type is not
		// TYPE_ONLINE and GPS is on; the first two location entries pair with the place's latitude
		// and longitude.
		if (_config.showDistance && qpon.getAuthorize() != QponActivityHelper.TYPE_ONLINE && MyLocationManager.getInstance().isGpsEnabled()) {
			float[] location = MyLocationManager.getInstance().getLocation();
			float distance = MyLocationManager.distanceBetween(location[0], location[1], qpon.getPlace().getLatitude(), qpon.getPlace().getLongitude());

			builder.append("<BR>").append(DISTANCE).append("<B>");

			// At 1000 m or more it shows kilometres to one decimal, e.g. 1234 becomes 1.234, then
			// round(12.34) = 12, giving "1.2 km"; below that the metres are truncated, so 850.7
			// shows "850 m".
			if (distance >= 1000) {
				distance /= 1000;
				builder.append(Math.round(distance * 10.0f)/10.0f).append(" km");
			} else {
				builder.append((int)distance).append(" m");
			}

			builder.append("</B>");
		}

		return Html.fromHtml(builder.toString());
	}

	/** Modifies folder text view layout params */
	public void prepareTextForFolder(TextView textViewFooter) {
		// Gravity serves as a marker of the current style, so a recycled row is restyled only when
		// switching between folder and data style.
		if (textViewFooter.getGravity() != Gravity.CENTER) {
			textViewFooter.setBackgroundColor(COLOR_BACKGROUND_MASK);
			textViewFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			textViewFooter.setPadding(0, PADDING_8DP, 0, PADDING_8DP);
			textViewFooter.setGravity(Gravity.CENTER);
			textViewFooter.setTextColor(COLOR_WHITE);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewFooter.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			// Anchor 0 clears the BELOW rule, and ALIGN_BOTTOM lays the masked text over the
			// bottom of the image.
			layoutParams.addRule(RelativeLayout.BELOW, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageViewImage);
		}
	}

	/** Modifies data text view layout params */
	public void prepareTextForData(TextView textViewFooter) {
		// Inverse of prepareTextForFolder, keyed on LEFT gravity; setBackground exists from API 16
		// (Jelly Bean), older versions use setBackgroundDrawable.
		if (textViewFooter.getGravity() != Gravity.LEFT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				textViewFooter.setBackground(null);
			} else {
				textViewFooter.setBackgroundDrawable(null);
			}
			textViewFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
			textViewFooter.setPadding(0, 0, 0, 0);
			textViewFooter.setGravity(Gravity.LEFT);
			textViewFooter.setTextColor(COLOR_GRAY);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewFooter.getLayoutParams();
			layoutParams.setMargins(MARGIN_1DP, MARGIN_5DP, MARGIN_1DP, 0);
			// Clears the overlay rule and puts the text under the image with small side and top
			// margins.
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.imageViewImage);
		}
	}

	public Config getConfig() {
		return _config;
	}

	/** Checks if we already measured cell width */
	public boolean isWidthMeasured() {
		return _itemWidth > 0;
	}

	public void setItemWidth(int itemWidth) {
		_itemWidth = itemWidth;
	}

	/** Calculates image height depending of item width */
	public int calculateImageHeight(int imageWidth, int imageHeight) {
		// Keeps the image's aspect ratio at the measured item width; imageWidth must be nonzero or
		// the integer division throws ArithmeticException.
		return _itemWidth * imageHeight / imageWidth;
	}

	/** Calculates qpon image height */
	private int getQponImageHeight(Qpon qpon) {
		return calculateImageHeight(qpon.getImageWidth(), qpon.getImageHeight());
	}

	/** Calculates folder image height */
	private int getFolderImageHeight(Qpon qpon) {
		return calculateImageHeight(qpon.getFolder().getImageWidth(), qpon.getFolder().getImageHeight());
	}
	
	/** Returns proper logo height depending on the logo aspect ratio. */
	private int getLogoHeight(int logoWidth, int logoHeight) {
		// Tall logos get the large height: 100x80 gives 0.8, so LOGO_LARGE; 200x100 gives 0.5, so
		// LOGO_SMALL. Width 0 gives Infinity (large) or, when height is also 0, NaN (small).
		float ratio = (float)logoHeight / logoWidth;
		
		if (ratio >= 0.75f) {
			return LOGO_LARGE;
		} else {
			return LOGO_SMALL;
		}
	}

	/**
	 * Returns the same shared buffer, not a copy; a caller must finish with it before any prepare
	 * method here runs again.
	 */
	public StringBuilder getBuilder() {
		return _builder;
	}

	/**
	 * View references for one row, plus the qpon last bound to it.
	 */
	public static class Holder {
		public ImageView imageView;
		public ImageView imageViewCompanyLogo;
		public ImageView imageViewFavorite;
		public RibbonView ribbonView;
		public TextView textViewFooter;
		public ImageView imageViewOptions;

		public Qpon qpon;

		/**
		 * Looks views up by the ids of the row layout; every prepare method expects these fields
		 * to be filled.
		 */
		public void inflate(View view) {
			imageView = (ImageView) view.findViewById(R.id.imageViewImage);
			imageViewCompanyLogo = (ImageView) view.findViewById(R.id.imageViewCompanyLogo);
			ribbonView = (RibbonView) view.findViewById(R.id.ribbon);
			textViewFooter = (TextView) view.findViewById(R.id.textViewFooter);
			imageViewFavorite = (ImageView) view.findViewById(R.id.imageViewIconFavorites);
			imageViewOptions = (ImageView) view.findViewById(R.id.imageViewOptions);
		}
	}

	/**
	 * Toggles the qpon's favourite state, refreshes the heart icon and posts EventQponEdited so
	 * other screens can update.
	 */
	private View.OnClickListener _onClickFavorite = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Assert.check(view.getTag() != null, "Tag should be set");
			Assert.check(view.getTag() instanceof Qpon, "Tag should be set to Qpon");

			try {
				ImageView imageViewFavorite = (ImageView) view;
				Qpon qpon = (Qpon) view.getTag();

				StatsManager.getInstance().click("qpons_list", "favorites",
						"is_folder", String.valueOf(qpon.isFolder()),
						"activity", BaseActivity.STATS_CURRENT_ACTIVITY);

				if (FavouritesManager.getInstance().isLiked(qpon)) {
					FavouritesManager.getInstance().remove(qpon);
				} else {
					FavouritesManager.getInstance().add(qpon);
				}

				FavoritesViewHelper.refreshFavouriteButtonIcon(qpon, imageViewFavorite);
				// Update Activity
				GlobalEventBus.get().post(new EventQponEdited(qpon));
			} catch (Exception ex) {
				ex.printStackTrace();
				Crashlytics.logException(ex);
			}
		}
	};

	private View.OnClickListener _onClickQponMenu = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag was set to the bound qpon in prepareQponView.
			final Qpon qpon = (Qpon) v.getTag();

			StatsManager.getInstance()
					.click("qpons_list", "qpon_menu",
							"activity", BaseActivity.STATS_CURRENT_ACTIVITY);
			PopupMenu popup = new PopupMenu(v.getContext(), v);
			popup.inflate(R.menu.qpon_menu);
			// The listener keeps this qpon and context, so the menu acts on the row that opened it
			// even if the row is rebound later.
			popup.setOnMenuItemClickListener(new MenuItemClick(v.getContext(), qpon));
			popup.show();
		}
	};


	private static class MenuItemClick implements PopupMenu.OnMenuItemClickListener {

		private final Context _context;
		private Qpon _qpon;

		private MenuItemClick(Context context, Qpon qpon) {
			_context = context;
			_qpon = qpon;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Returns true for share and map to mark the click as handled; any other item returns
			// false.
			switch (item.getItemId()) {
				case R.id.menu_share:
					StatsManager.getInstance().click("qpons_list", "qpon_menu",
							"option", "share",
							"activity", BaseActivity.STATS_CURRENT_ACTIVITY);
					shareQpon(_context, _qpon);
					return true;
				case R.id.menu_map:
					StatsManager.getInstance().click("qpons_list", "qpon_menu",
							"option", "map",
							"activity", BaseActivity.STATS_CURRENT_ACTIVITY);
					showQponMap(_context, _qpon);
					return true;
				default:
					return false;
			}
		}

		/**
		 * Records the share stat, then sends plain text made of company name, combined title and a
		 * web-only note, with a subject and chooser title from resources.
		 */
		private void shareQpon(Context context, Qpon qpon) {
			StatsManager.getInstance().add(StatsType.CLICK_SHARE_MENU, qpon);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			StringBuilder str = new StringBuilder();
			String inWebOnly = context.getResources().getString(R.string.in_web_only);
			str.append(qpon.getCompany().getName()).append(" ").append(qpon.getCombinedTitle()).append(". ").append(inWebOnly);

			String qponInfo = context.getResources().getString(R.string.see_qpon_i_have_found);
			String title = context.getResources().getString(R.string.share_with_fiends);

			sendIntent.putExtra(Intent.EXTRA_TEXT, str.toString());
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, qponInfo);
			sendIntent.putExtra(Intent.EXTRA_TITLE, title);

			context.startActivity(sendIntent);
		}

		/**
		 * With no place, only a toast is shown and no stat is recorded; otherwise MapActivity is
		 * opened with the qpon as the "qpon" extra, and NEW_TASK lets a non-activity context start
		 * it.
		 */
		private void showQponMap(Context context, Qpon qpon) {
			if (qpon.getPlace() != null) {
				StatsManager.getInstance().add(StatsType.CLICK_MAP_MENU, qpon);
				Intent intent = new Intent(context, MapActivity.class);
				intent.putExtra("qpon", qpon);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				Toast.makeText(context, context.getString(R.string.qpon_no_places), Toast.LENGTH_LONG).show();
			}
		}
	}

}
