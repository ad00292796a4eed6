/*
 * Shows the store directory: a list of stores under a header that holds a banner slider and a row
 * of category tiles. loadStores asks the server for stores near the app's stored location.
 * StoreLoadCallback parses the reply and then builds the list, the tiles and the first banners, so
 * setupHeader must run before it. Tapping a tile filters the list and rebuilds the banners for
 * that category. Tapping a list row or a banner opens the store details for a result, and that
 * result updates the store's subscribed flag. Time on screen is measured from each onResume to
 * onStop and logged.
 */
package com.jalvero.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.jalvero.R;
import com.jalvero.adapters.StoreListAdapter;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.application.YoApplication;
import com.jalvero.data.UserStore;
import com.jalvero.models.StoreModel;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.ElapsedTimer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity in which the List of stores are shown. It also shows the
 * background image slider and handle clicks etc.
 * 
 */
public class YoStoreActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener, BaseSliderView.OnSliderClickListener {

	TextView titleView;
	TextView closeView;

	RelativeLayout storeView;
	LayoutInflater layoutInflater;
	ProgressBar progressBar;
	ListView storeListView;
	View headerView;
	SliderLayout sliderLayout;
	ProgressBar headerProgressBar;
	StoreListAdapter storeAdapter;
	/**
	 * The number of slides built by the last showBanners call.
	 */
	int slideCount;
	/**
	 * Every store parsed from the reply, in reply order. The adapter is built on this list.
	 */
	List<StoreModel> storeList;
	private final String logTag = "Viewed YoStoreController ";
	/**
	 * Maps a slide's "extra" string, the store's index in storeEntries, to that store, so a banner
	 * tap can find its store.
	 */
	private HashMap<String, StoreModel> bannerStores = new HashMap<String, StoreModel>();
	/**
	 * The featured stores from getFollowedStores. Only these get banners.
	 */
	List<StoreModel> storeEntries = null;
	/**
	 * Starts as "All Categories", which is also the first tile. showBanners updates it.
	 */
	private String selectedCategory = "All Categories";

	/**
	 * Category names in the order they are first seen, with no duplicates.
	 */
	ArrayList<String> categories = new ArrayList<String>();
	private LinearLayout categoriesLayout;
	private ElapsedTimer tracker;
	private int[] categoryBackgrounds;
	/**
	 * Tile size in pixels. A density not listed in createCategoryView keeps the last value, 180 at
	 * first.
	 */
	private int categoryHeight = 180;
	private int categoryWidth = 180;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yostore_layout);

		// Tiles cycle through these five backgrounds.
		categoryBackgrounds = new int[] {
				R.drawable.category_store_emrald, R.drawable.category_store_peter, R.drawable.category_store_asphalt,
				R.drawable.category_store_green, R.drawable.category_store_belize};
		// The views must exist before loadStores, because its callback fills them.
		setupHeader();
		// With no network a dialog is shown, but loadStores below still runs. The cancel button
		// closes the screen.
		if (!ActivityUtils.isNetworkAvailable()) {
			try {
				ActivityUtils.DialogButtonClickCallback retryClick = new ActivityUtils.DialogButtonClickCallback() {
					@Override
					public void onClick(Dialog dialog, View button, int buttonNumber) {
					}
				};
				ActivityUtils.DialogButtonClickCallback cancelClick = new ActivityUtils.DialogButtonClickCallback() {
					@Override
					public void onClick(Dialog dialog, View button, int buttonNumber) {
						YoStoreActivity.this.finish();

					}
				};

				Dialog d = ActivityUtils
						.createDialog(
								getApplicationContext().getResources()
										.getString(R.string.no_internet),
								getString(R.string.no_internet_check_connection),
								getString(R.string.try_again), getString(R.string.cancel), this,
								retryClick, cancelClick);
				d.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		loadStores();
	}

	private void loadStores() {

		com.b.a.a.a client = new com.b.a.a.a();
		String userAgentPrefix = "Yo/";
		// When the application reports isReady, the user agent prefix becomes "YoBeta/" instead of
		// "Yo/".
		if (YoApplication.getInstance().isReady()) {
			userAgentPrefix = "YoBeta/";
		}
		client.a("Content-Type", "application/json");
		client.a("Authorization",
				"Bearer " + YoApplication.getInstance().getToken());
		client.a("X-RPC-UDID", YoApplication.getInstance().getAndroidId());
		client.a("X-RPC-JOBS", "http://app.example/jobs");
		// Builds a string such as "Yo/<version> (Android; <model>; <SDK int>; <release>)".
		client.a("User-Agent", userAgentPrefix + ActivityUtils.getAppVersion() + " (Android; " + Build.MODEL + "; "
				+ Build.VERSION.SDK_INT + "; " + Build.VERSION.RELEASE + ")");
		// The request path is url_store followed by "World?lat=<latitude>&lon=<longitude>", taken
		// from the application's stored values.
		client.a(getString(R.string.url_store) + "World?lat="
				+ YoApplication.getInstance().latitude + "&lon="
				+ YoApplication.getInstance().longitude, new StoreLoadCallback(
				this, getApplicationContext()));
	}

	/**
	 * Sets up the header and the store list views
	 */
	private void setupHeader() {
		// Inflated with no parent. StoreLoadCallback adds it as the list's header view.
		this.headerView = getLayoutInflater().inflate(
				R.layout.yostore_header_layout, null);
		this.layoutInflater = LayoutInflater.from(this);
		this.storeView = (RelativeLayout) findViewById(R.id.store_view);
		this.progressBar = (ProgressBar) findViewById(R.id.storeProgressBar);
		this.sliderLayout = (SliderLayout) headerView.findViewById(R.id.slider);
		this.headerProgressBar = (ProgressBar) headerView
				.findViewById(R.id.storeHeaderProgressBar);
		this.categoriesLayout = (LinearLayout) headerView
				.findViewById(R.id.store_categories);
		this.storeListView = (ListView) findViewById(R.id.store_list);
		this.titleView = (TextView) findViewById(R.id.store_title);
		this.closeView = (TextView) findViewById(R.id.store_close);
		this.titleView.setTypeface(YoApplication.getInstance()
				.getBoldTypeface());
		this.closeView.setTypeface(YoApplication.getInstance()
				.getBoldTypeface());
		this.closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The close label goes through onBackPressed, which finishes the screen.
				onBackPressed();
			}
		});

		// The list's own taps go to onItemClick, which skips the header at position 0.
		this.storeListView.setOnItemClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timer restarts on each resume, so onStop logs only the most recent visible stretch.
		this.tracker = new ElapsedTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.tracker != null) {
			ActivityUtils.logViewTime(this.logTag, this.tracker.getElapsed());
		}
	}

	private void onCategoryClicked(View theView) {
		TextView categoryText = (TextView) theView;
		// Only when the tapped name differs, ignoring case, from the selected category is the
		// slider hidden, the spinner shown, the list filtered and the banners reloaded.
		if (!categoryText.getText().toString()
				.equalsIgnoreCase(selectedCategory)) {
			this.sliderLayout.setVisibility(View.INVISIBLE);
			this.headerProgressBar.setVisibility(View.VISIBLE);
			this.sliderLayout.stopAutoCycle();
			// The adapter's filter gets the category name, and the banners are rebuilt for the
			// same name.
			storeAdapter.getFilter().filter(categoryText.getText().toString());
			showBanners(categoryText.getText().toString());
		}
		// The analytics event is sent on every tap, including a tap on the category already
		// selected.
		AnalyticsEvent event = new AnalyticsEvent("YOStoreController",
				"TappedCategory");
		event.setLabel(categoryText.getText().toString());
		event.send();
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		try {

			// "extra" is the storeEntries index that showBanners stored as a string.
			String extra = slider.getBundle().getString("extra");
			StoreModel item = bannerStores.get(extra);
			int pos = -1;
			// Looks for the store by id among the adapter's current items. pos stays -1 if the
			// store is not there, and onActivityResult then changes no item.
			for (int current = 0; current < this.storeAdapter.getItems().size(); current++) {
				if (this.storeAdapter.getItems().get(current).getId()
						.equals(item.getId())) {
					pos = current;
					break;
				}
			}
			// pos is already an item index here, so isList is false and no header shift is
			// applied.
			openStoreDetails(item, pos,false);
			AnalyticsEvent event = new AnalyticsEvent("YOStoreController",
					"TappedBanner");
			event.setName(item.getName());
			event.send();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	final void addCategoryViews() {
		// Adds one tile per category, in the order of categories.
		for (int current = 0; current < this.categories.size(); current++) {
			TextView textView = createCategoryView(current);
			this.categoriesLayout.addView(textView);
		}
	}

	private TextView createCategoryView(int position) {
		TextView theView = new TextView(new ContextThemeWrapper(this,
				R.style.store_category));
        // Example: position 7 gives 7 % 5 = 2, so the tile gets the third background.
        int modulus = position % categoryBackgrounds.length;
        theView.setBackgroundResource(categoryBackgrounds[modulus]);

		int density = getResources().getDisplayMetrics().densityDpi;
		// The size is picked from the screen density. Note that this sets the fields, not locals.
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			categoryWidth = 100;
			categoryHeight = 100;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			categoryWidth = 120;
			categoryHeight = 120;
			break;
		case DisplayMetrics.DENSITY_TV:
			categoryWidth = 100;
			categoryHeight = 100;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			categoryWidth = 120;
			categoryHeight = 120;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			categoryWidth = 120;
			categoryHeight = 120;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			categoryWidth = 180;
			categoryHeight = 180;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			categoryWidth = 240;
			categoryHeight = 240;
			break;
		}

		// The values go to setHeight and setWidth as pixels.
		theView.setHeight(categoryHeight);
		theView.setWidth(categoryWidth);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lp.setMargins(10, 10, 10, 10);
		theView.setLayoutParams(lp);
		// Names longer than 11 characters are drawn at text size 8 so they fit the tile.
		if (categories.get(position).length() > 11)
			theView.setTextSize(8);

		theView.setText(this.categories.get(position));
		theView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCategoryClicked(view);
			}
		});
		return theView;
	}

	/**
	 * Rebuilds the slider for one category: the old slides and bannerStores entries are cleared,
	 * and each matching featured store gets one slide.
	 */
	private synchronized void showBanners(String category) {
		// Stored first so onCategoryClicked compares later taps against this category.
		selectedCategory = category;
		// Each slide is shown for 4000 ms.
		this.sliderLayout.setDuration(4000);
		this.slideCount = 0;
		this.bannerStores.clear();
		this.sliderLayout.removeAllSliders();
		for (int current = 0; current < storeEntries.size(); current++) {
			// The inner loop stops at the first matching category of a store, so each store adds
			// at most one slide. Stores with no categories never get a slide.
			// Category names must match exactly; only "All Categories" ignores case.
			for (int i = 0; i < storeEntries.get(current).getCategories().size(); i++) {
				if (storeEntries.get(current).getCategories().get(i).equals(category)
						|| "All Categories".equalsIgnoreCase(category)) {
					TextSliderView textSliderView = new TextSliderView(this);
					textSliderView
							.image(getString(R.string.url_caruosal) + storeEntries.get(current).getBannerImage())
							.setScaleType(BaseSliderView.ScaleType.Fit)
							.setOnSliderClickListener(this);

					sliderLayout.addSlider(textSliderView);
					this.slideCount++;
					// The bundle is attached after addSlider. It is read only when the slide is
					// tapped.
					textSliderView.bundle(new Bundle());
					textSliderView.getBundle().putString("extra", String.valueOf(current));
					this.bannerStores.put(String.valueOf(current),
							storeEntries.get(current));
					break;
				}
			}
		}
		// The Handler is created on the calling thread. After 1500 ms the slider reappears and the
		// header spinner hides.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sliderLayout.setVisibility(View.VISIBLE);
				headerProgressBar.setVisibility(View.GONE);
			}
		}, 1500);
	}

	/**
	 * Returns only the featured stores. It also marks as subscribed every store whose username
	 * matches, ignoring case, a username in the "users" store, so "shop" matches "Shop". Stores
	 * with a null username are never marked. These flags change the same models that the adapter
	 * shows.
	 */
	final ArrayList<StoreModel> getFollowedStores() {
		ArrayList<StoreModel> followedStores = null;
		UserStore userStore = UserStore.open("users");
		followedStores = new ArrayList<StoreModel>();
		for (int storesCurrent = 0; storesCurrent < storeList.size(); storesCurrent++) {
			if (storeList.get(storesCurrent).isFeatured()) {
				followedStores.add(storeList.get(storesCurrent));
			}
			for (int followCurrent = 0; followCurrent < userStore.size(); followCurrent++) {
				if (storeList.get(storesCurrent).getUsername() != null
						&& storeList.get(storesCurrent).getUsername()
								.equalsIgnoreCase(userStore.get(followCurrent).username)) {
					storeList.get(storesCurrent).setSubscribed(true);
				}
			}
		}
		return followedStores;
	}

	@Override
	public void onItemClick(AdapterView<?> theView, View view,
			int position, long id) {
		// Position 0 is the header view, so row 3 opens item 2 and the event logs position "2".
		if (position > 0) {
			openStoreDetails(storeAdapter.getItems().get(position - 1), position, true);
			AnalyticsEvent event = new AnalyticsEvent("YOStoreController",
					"TappedDetails ");
			event.setName(storeAdapter.getItems().get(position - 1).getName());
			event.setPosition(String.valueOf(position - 1));
			event.send();
		}
	}

	/**
	 * Open the store details of any store.
	 * @param model	The model of the store
	 * @param position	The position of the store in the store list
	 * @param isList	True if this the store selected from the list,
	 *                  False if the store s selected from the banners
	 */
	private void openStoreDetails(StoreModel model, int position, boolean isList) {
		// List positions include the header and are shifted down by one here. Banner positions are
		// already item indexes.
		int pos = position;
        if(isList)
		    pos = position - 1;
		Intent detailsIntent = new Intent(getApplicationContext(),
				com.jalvero.activities.YoStoreDetailsActivity.class);
		detailsIntent.putExtra("username", model.getUsername());
		detailsIntent.putExtra("name", model.getName());
		detailsIntent.putExtra("position", pos);
		detailsIntent.putExtra("is_verified", model.isVerified());
		detailsIntent.putExtra("url_icon", model.getIconUrl());
		detailsIntent.putExtra("url_featured_url", model.getFeaturedUrl());
		detailsIntent.putExtra("description", model.getDescription());
		detailsIntent.putExtra("url", model.getUrl());

		detailsIntent.putExtra("url", model.getUrl());

		detailsIntent.putExtra("is_subscribed", model.isSubscribed());
		// Request code 1 is the code that onActivityResult handles.
		startActivityForResult(detailsIntent, 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentActivity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case (1): {
			// Results without a "result" extra leave the list unchanged.
			if (data != null && data.hasExtra("result")) {
				boolean result = data.getBooleanExtra("result", false);
				int position = data.getIntExtra("position", -1);
				if (position == -1) {
					// -1: the store is not in the list (a banner's store), so no item changes.
					if (storeAdapter.getItems() != null) {
						storeAdapter.notifyDataSetChanged();
					}
				} else {
					if (storeAdapter.getItems() != null) {
						// The returned position indexes the adapter's current items, and their
						// subscribed flag is set to the result.
						storeAdapter.getItems().get(position)
								.setSubscribed(result);
						storeAdapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back always closes the screen.
		finish();
	}

	/**
	 * Reads the store list ({"stores": [...]}): the stores under the header, the category tiles
	 * ("All Categories", then each category the stores name, in order) and the featured stores'
	 * banners.
	 */
	static class StoreLoadCallback extends com.b.a.a.g {
		private final YoStoreActivity activity;
		private final Context context;

		StoreLoadCallback(YoStoreActivity activity, Context context) {
			this.activity = activity;
			this.context = context;
		}

		@Override
		public void onSuccess(Object o, int statusCode) {
			try {
				// The reply arrives as bytes and is decoded as UTF-8. A missing "stores" array
				// throws, and the catch below handles it.
				JSONArray stores = new JSONObject(new String((byte[]) o, "UTF-8")).getJSONArray("stores");
				activity.storeList = new ArrayList<StoreModel>();
				// The selected category, "All Categories" at first, becomes the first tile.
				activity.categories.add(activity.selectedCategory);
				for (int i = 0; i < stores.length(); i++) {
					StoreModel store = new StoreModel(stores.getJSONObject(i));
					activity.storeList.add(store);
					for (String category : store.getCategories()) {
						// Keeps first-seen order. Example: stores tagged [Food, News] and [News,
						// Games] give All Categories, Food, News, Games.
						if (!activity.categories.contains(category)) {
							activity.categories.add(category);
						}
					}
				}
				activity.storeEntries = activity.getFollowedStores();
				activity.storeAdapter = new StoreListAdapter(context, activity.storeList);
				// The header is added before setAdapter, the order older ListView releases
				// require, and it takes list position 0.
				activity.storeListView.addHeaderView(activity.headerView);
				activity.storeListView.setAdapter(activity.storeAdapter);
				activity.addCategoryViews();
				// The first banners cover every featured store that has at least one category.
				activity.showBanners(activity.selectedCategory);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The spinner hides whether parsing succeeded or threw.
			activity.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(Object o, int statusCode) {
			// On failure only the spinner is hidden. The list stays empty.
			activity.progressBar.setVisibility(View.GONE);
		}
	}
}
