/*
 * Shows one store's details taken from the extras of the launching intent: the icon, a verified
 * mark, a pager of featured images with a dot indicator, a description, a title and a subscribe
 * button whose label depends on the username and subscription extras. Tapping the share image
 * slides up a menu over a dimmed background, and each of its three rows records an analytics
 * event, starts a share and fades the menu out. Subscribing toggles the friend state in the stored
 * list and on the server, and sets a result holding the new state and the caller's "position"
 * extra. Back closes the share menu before it closes the screen, and the time from each resume to
 * stop is logged as view time.
 */
package com.jalvero.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.YoUtils;
import com.jalvero.adapters.ViewPagerAdapter;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.api.ApiClient;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.ElapsedTimer;
import com.jalvero.views.CirclePageIndicator;
import com.jalvero.views.YoStoreDetailViewPager;

import java.util.ArrayList;

public class YoStoreDetailsActivity extends FragmentActivity implements View.OnClickListener {
    RelativeLayout shareMenuContainer;
    TextView shareFacebook;
    TextView shareTwitter;
    RelativeLayout detailsLayout;
    View roundAnimationWhite;
    View roundAnimationTransparent;
    /**
     * Screen name under which onStop logs the view time.
     */
    private final String screenName = "Viewed YOStoreDetailController ";
    private TextView usernameText;
    private TextView backYoStore;
    private TextView descriptionText;
    private TextView subscribeButton;
    private ImageView profileImage;
    private ImageView shareImage;
    private ImageView backImage;
    private TextView shareMore;
    private TextView latestYo;
    /**
     * Created anew in every onResume, so the time logged in onStop covers only the last visible
     * stretch.
     */
    private ElapsedTimer tracker;
    private ViewPagerAdapter viewPagerAdapter;
    private YoStoreDetailViewPager viewPager;
    private LinearLayout shareImageLayout;
    private ImageView verifiedIcon;
    /**
     * Set by showShareMenu and cleared by hideShareMenu; onBackPressed reads it to decide whether
     * back closes the menu or the whole screen.
     */
    private boolean shareMenuVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yostore_details_layout);
        // Every view is looked up and filled from the intent here, once; findViewById returns null
        // for these ids until setContentView has run.
        initViews();
    }

    private void initViews() {
        profileImage = (ImageView) findViewById(R.id.profile_image_detail_store);
        usernameText = (TextView) findViewById(R.id.details_username);
        descriptionText = (TextView) findViewById(R.id.store_detail_description);
        subscribeButton = (TextView) findViewById(R.id.store_detail_subscribe);
        shareImage = (ImageView) findViewById(R.id.store_detail_share_image);
        shareMenuContainer = (RelativeLayout) findViewById(R.id.store_detail_share_menu_container);
        shareFacebook = (TextView) findViewById(R.id.store_detail_share_facebook);
        shareTwitter = (TextView) findViewById(R.id.store_detail_share_twitter);
        shareMore = (TextView) findViewById(R.id.store_detail_share_more);
        detailsLayout = (RelativeLayout) findViewById(R.id.store_details_rl);
        backYoStore = (TextView) findViewById(R.id.back_yo_store);
        latestYo = (TextView) findViewById(R.id.latest_yo);
        backImage = (ImageView) findViewById(R.id.back_image_detail_store);
        verifiedIcon = (ImageView) findViewById(R.id.profile_image_check_store);
        shareImageLayout = (LinearLayout) findViewById(R.id.store_detail_share_image_ll);
        roundAnimationTransparent = findViewById(R.id.store_round_animation_transparent_detail);
        roundAnimationWhite = findViewById(R.id.store_round_animation_white_detail);
        latestYo.setTypeface(YoApplication.getInstance().getBoldTypeface());

        // The activity's own onClick has cases only for these three share rows.
        shareFacebook.setOnClickListener(this);
        shareTwitter.setOnClickListener(this);
        shareMore.setOnClickListener(this);
        backImage.setOnClickListener(this);

        YoUtils.setUpYoRow(shareFacebook, false);
        YoUtils.setUpYoRow(shareTwitter, false);
        YoUtils.setUpYoRow(shareMore, false);
        usernameText.setTypeface(YoApplication.getInstance().getBoldTypeface());
        descriptionText.setTypeface(YoApplication.getInstance().getBoldTypeface());
        subscribeButton.setTypeface(YoApplication.getInstance().getBoldTypeface());
        backYoStore.setTypeface(YoApplication.getInstance().getBoldTypeface());
        backYoStore.setText("Yo Store");
        // A view keeps a single click listener, so this replaces the activity set for the back
        // image above; both back views now go through onBackPressed.
        backImage.setOnClickListener(new BackImageClickListener(this));
        backYoStore.setOnClickListener(new BackTextClickListener(this));

        // The mark is hidden only when the extra is present and false; without the extra it stays
        // as the layout has it.
        if (this.getIntent().hasExtra("is_verified")) {
            if (!this.getIntent().getBooleanExtra("is_verified", false)) {
                verifiedIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (this.getIntent().hasExtra("url_icon")) {
            // The size is the density-based image size the application picked in its own onCreate.
            ActivityUtils.loadImage(getApplicationContext(), this.getIntent().getStringExtra("url_icon"), profileImage, YoApplication.imageWidth, YoApplication.imageHeight, 120);
        }

        if (this.getIntent().hasExtra("url_featured_url")) {
            // If this returns null, size() below throws inside the try, and the catch leaves the
            // pager without an adapter.
            ArrayList<String> imageList = this.getIntent().getStringArrayListExtra("url_featured_url");

        try {
            if (imageList.size() > 0) {


                viewPager = ((YoStoreDetailViewPager) this
                        .findViewById(R.id.view_pager_detail_store));
                viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getApplicationContext(), imageList);
                // With a single image there is nothing to swipe to, so paging on the custom pager
                // is switched off.
                if (imageList.size() == 1) {
                    viewPager.setPagingEnabled(false);
                }
                viewPager.setAdapter(viewPagerAdapter);
                CirclePageIndicator indicator = (CirclePageIndicator)
                        findViewById(R.id.detail_screen_shot_indicator);
                indicator.setViewPager(viewPager);
                indicator.setExtraSpacing(20.0F);
                // Unselected dots are white at alpha 0x3f, about a quarter opaque.
                indicator.setPageColor(Color.argb(0x3f, 0xff, 0xff, 0xff));
                indicator.setSnap(true);
                indicator.setStrokeWidth(0);
                indicator.setViewPager(viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
      }
        if (this.getIntent().hasExtra("description")) {
            // The text gets a "Description" heading on its own line above the store's own text.
            descriptionText.setText("Description \n" + this.getIntent().getStringExtra("description"));
        }


        // Label rules: a missing username gives the open label whatever the subscription; with a
        // username, true shows unsubscribe and false shows subscribe. For example, username "abc"
        // with is_subscribed true reads unsubscribe. Without this extra the label stays as the
        // layout sets it.
        if (this.getIntent().hasExtra("is_subscribed")) {
            String username = this.getIntent().getStringExtra("username");
            if (username == null) {
                subscribeButton.setText(getString(R.string.open));
            }
            if (this.getIntent().getBooleanExtra("is_subscribed", false) && username != null) {
                subscribeButton.setText(getString(R.string.unsubscribe));
            } else if (!this.getIntent().getBooleanExtra("is_subscribed", false) && username != null) {
                subscribeButton.setText(getString(R.string.subscribe));
            }
        }

        if (this.getIntent().hasExtra("name")) {

            // The title prefers the username and falls back to the name; nothing is set unless the
            // "name" extra exists.
            if (getIntent().getStringExtra("username") == null){
                usernameText.setText(getIntent().getStringExtra("name"));

            } else  {
                usernameText.setText(getIntent().getStringExtra("username"));

            }}

        // The listener reads its starting subscription state from the intent when it is built
        // here.
        subscribeButton.setOnClickListener(new SubscribeClickListener(this));

        shareImageLayout.setOnClickListener(new ShareImageClickListener(this));
    }

    /**
     * Puts the new state and the launching intent's "position" (-1 when absent) into the result
     * without closing the screen; each call replaces the previous result, so the caller sees the
     * state after the last toggle once the screen finishes.
     */
    final void finishWithResult(boolean result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("position", getIntent().getIntExtra("position", -1));
        setResult(RESULT_OK, data);
    }

    private void hideShareMenu() {
        // The dim behind the menu goes at once, while the menu itself fades.
        shareMenuVisible = false;
        detailsLayout.setBackgroundColor(Color.TRANSPARENT);
        // Property animations exist from API 11 on; older devices skip the fade and hide the
        // container straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        shareMenuContainer.animate().alpha(0).setListener(new ShareMenuHideListener(this));
        } else {
            shareMenuContainer.setVisibility(View.GONE);
        }
    }

    final void showShareMenu() {
        shareMenuVisible = true;
        ScrollView storeDetailsScroll = (ScrollView) findViewById(R.id.store_details_scroll_view);
        // The target is the content's bottom; ScrollView clamps it to its scroll range, the end.
        storeDetailsScroll.scrollTo(0, storeDetailsScroll.getChildAt(0).getBottom());

        // Dims the details behind the menu; hideShareMenu sets it back to transparent.
        detailsLayout.setBackgroundColor(getResources().getColor(R.color.BLACK_FADED));
        shareMenuContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        // Starts from zero because a previous hide leaves alpha at 0, and setListener(null)
        // removes the hide listener, which the animator would otherwise keep and use to set the
        // menu GONE when this fade-in ends.
        shareMenuContainer.setAlpha(0f);
        shareMenuContainer.animate().alpha(1).setListener(null);
    }
        View shareMenu = shareMenuContainer.findViewById(R.id.store_detail_share_menu);
        // The slide-in of the inner menu runs on every API level, alongside the fade where there
        // is one.
        shareMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom));
    }

    @Override
    public void onClick(View v) {
        // The link and event are built before the switch and sent after it, for every click that
        // reaches this method.
        String shareLink = "http://www.sharelink.example/" + getIntent().getStringExtra("name");
        AnalyticsEvent analyticsEvent = new AnalyticsEvent("YoPopupAlertViewController", "Shared");
        analyticsEvent.setUrl(shareLink);
        switch (v.getId()) {

            case R.id.store_detail_share_facebook:
                shareOnFacebook();
                analyticsEvent.setChannel("facebook");
                // Each row closes the menu right after starting its share.
                hideShareMenu();
                break;
            case R.id.store_detail_share_twitter:
                analyticsEvent.setChannel("twitter");
                shareOnTwitter();
                hideShareMenu();
                break;
            case R.id.store_detail_share_more:
                analyticsEvent.setChannel("other");
                shareViaIntent();
                hideShareMenu();
                break;
        }
        analyticsEvent.send();
    }

    private void shareOnFacebook() {
        // The worker thread only builds the share intent and starts the target app.
        Thread shareWorkerThread = new Thread(new FacebookShareTask(this));
        shareWorkerThread.start();
    }

    private void shareOnTwitter() {
        Thread shareWorkerThread = new Thread(new TwitterShareTask(this));
        shareWorkerThread.start();
    }

    public void shareViaIntent() {

        // Leaves the com.jalvero package out of the chooser list.
        String excludedPackages[] = new String[1];
        excludedPackages[0] = "com.jalvero";

        // The shared text starts with a line break and a subscribe prompt before the link.
        String shareLink = "\nSubscribe here http://www.sharelink.example/" + getIntent().getStringExtra("name");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareLink);


        try {
            startActivity(ActivityUtils.createChooserExcluding(intent, excludedPackages, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While the menu is up, back only closes it; a second back then finishes the screen.
        if (shareMenuVisible) {
            hideShareMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker = new ElapsedTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null only if the screen stops before it was ever resumed.
        if (tracker != null) {
            ActivityUtils.logViewTime(screenName, tracker.getElapsed());
        }
    }

    /**
     * The scale animation plays on the current text, so the label changes only after the effect
     * has run.
     */
    final void animateText(TextView txtView, String text) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        anim.setAnimationListener(new TextScaleAnimationListener(this, txtView, text));
        txtView.startAnimation(anim);
    }

    static class BackImageClickListener implements View.OnClickListener {
        private final YoStoreDetailsActivity activity;

        BackImageClickListener(YoStoreDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Both back views come here, so they also close an open share menu before leaving.
            activity.onBackPressed();
        }
    }

    /**
     * Behaves exactly like the image listener; only the type differs.
     */
    static class BackTextClickListener extends BackImageClickListener {
        BackTextClickListener(YoStoreDetailsActivity activity) {
            super(activity);
        }
    }

    static class ShareImageClickListener implements View.OnClickListener {
        private final YoStoreDetailsActivity activity;

        ShareImageClickListener(YoStoreDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.showShareMenu();
        }
    }

    /** Hides the share menu once it has faded out. */
    static class ShareMenuHideListener extends AnimatorListenerAdapter {
        private final YoStoreDetailsActivity activity;

        ShareMenuHideListener(YoStoreDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.shareMenuContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Subscribing follows the store's username: a friend on the server and first in the stored
     * list; unsubscribing unfollows it. The button then reads the other way and the new state is
     * the result for the store list. A store without a username opens its link instead.
     */
    static class SubscribeClickListener implements View.OnClickListener {
        private final YoStoreDetailsActivity activity;
        /**
         * Starts from the is_subscribed extra and flips on each click, so repeated taps alternate
         * between follow and unfollow.
         */
        private boolean subscribed;

        SubscribeClickListener(YoStoreDetailsActivity activity) {
            this.activity = activity;
            this.subscribed = activity.getIntent().getBooleanExtra("is_subscribed", false);
        }

        @Override
        public void onClick(View view) {
            String username = activity.getIntent().getStringExtra("username");
            // A store without a username can't be followed: the click opens the "url" extra in the
            // in-app browser with from_store set, and no state changes.
            if (username == null) {
                activity.startActivity(new Intent(activity, YoBrowserActivity.class)
                        .putExtra("url", activity.getIntent().getStringExtra("url")).putExtra("from_store", true));
                return;
            }
            subscribed = !subscribed;
            ArrayList<String> friends = YoApplication.getInstance().getStringList("users");
            // Removing first keeps the name at most once and moves it to the front on subscribe:
            // ["a","b"] subscribing b gives ["b","a"], while unsubscribing b gives ["a"].
            friends.remove(username);
            if (subscribed) {
                friends.add(0, username);
                ApiClient.getInstance().addFriend(username);
            } else {
                ApiClient.getInstance().removeFriend(username);
            }
            // saveStringList also pushes the contacts to a connected watch.
            YoApplication.getInstance().saveStringList("users", friends);
            // The result is set before the label animation starts, so it is in place even if the
            // screen closes mid-animation.
            activity.finishWithResult(subscribed);
            activity.animateText(activity.subscribeButton, activity.getString(subscribed ? R.string.unsubscribe : R.string.subscribe));
        }
    }

    /** Shares the store's link to the Facebook app (a share intent for its package). */
    static class FacebookShareTask implements Runnable {
        private final YoStoreDetailsActivity activity;
        /**
         * Package the share intent is restricted to.
         */
        private final String app;

        FacebookShareTask(YoStoreDetailsActivity activity) {
            this(activity, "com.facebook.katana");
        }

        FacebookShareTask(YoStoreDetailsActivity activity, String app) {
            this.activity = activity;
            this.app = app;
        }

        @Override
        public void run() {
            // With setPackage, only that app may take the intent; if it isn't installed,
            // startActivity throws and the catch prints the error.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app)
                    .putExtra(Intent.EXTRA_TEXT, "http://www.sharelink.example/" + activity.getIntent().getStringExtra("name"));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Shares the store's link to the Twitter app. */
    static class TwitterShareTask extends FacebookShareTask {
        TwitterShareTask(YoStoreDetailsActivity activity) {
            // Reuses the same run with a different target package.
            super(activity, "com.twitter.android");
        }
    }

    /** Sets the view's text when the scale animation ends. */
    static class TextScaleAnimationListener implements Animation.AnimationListener {
        /**
         * The constructor's activity argument isn't kept; only the view and the text are.
         */
        private final TextView view;
        private final String text;

        TextScaleAnimationListener(YoStoreDetailsActivity activity, TextView view, String text) {
            this.view = view;
            this.text = text;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setText(text);
        }
    }
}
