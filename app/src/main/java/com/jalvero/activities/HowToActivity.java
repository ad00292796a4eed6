/*
 * Onboarding tutorial: a ViewPager of five image pages, a circle indicator, and a header that
 * shows the current page's text. onCreate fills the static tutorialTexts array, which the
 * adapter's getItem and getCount read, so the array must be filled before the adapter is set. Back
 * presses are ignored, and the time spent on the screen is logged on each pause.
 */
package com.jalvero.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.ElapsedTimer;
import com.jalvero.views.CirclePageIndicator;

public class HowToActivity extends BaseFragmentActivity {

    private final String analyticsLabel = "Viewed YOOnboardingController ";

    TextView header;
    boolean lastPageReached = false;
    /**
     * Static, so it is shared by every instance and replaced each time one is created. Its order
     * must match GifFragment.IMAGES index for index.
     */
    public static String[] tutorialTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastPageReached = false;

        tutorialTexts = new String[]{
                getString(R.string.tutorial_send_yo),
                getString(R.string.tutorial_open_link),
                getString(R.string.tutorial_yo_location),
                getString(R.string.tutorial_open_yoloc),
                getString(R.string.tutorial_yoindex)
        };

        setContentView(R.layout.activity_tutorial);

        ViewPager gifViewPager = (ViewPager) findViewById(R.id.gif_viewpager);
        gifViewPager.setAdapter(new GifFragmentAdapter(getSupportFragmentManager()));

        header = ((TextView) findViewById(R.id.tutorial_header));
        header.setTypeface(YoApplication.getInstance().getBoldTypeface());
        // The page listener only fires on a change, so the header text for the first page is set
        // here.
        header.setText(tutorialTexts[0]);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(gifViewPager);
        titleIndicator.setExtraSpacing(20);
        titleIndicator.setPageColor(Color.argb(63, 255, 255, 255));
        titleIndicator.setStrokeWidth(0);
        titleIndicator.setViewPager(gifViewPager);

        // Keeps the header in step with the visible page. Index 4 is the fifth and last page, and
        // reaching it sets lastPageReached.
        titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                //change text depending on the gif
                header.setText(tutorialTexts[i]);

                //remember that the last page has been reached
                if(i == 4){
                    lastPageReached = true;
                }
            }
        });
        // Returning false leaves every touch to the pager's own swiping.
        gifViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        gifViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private class GifFragmentAdapter extends FragmentPagerAdapter {

        public GifFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int tutorialIndex) {
            return GifFragment.newInstance(tutorialTexts[tutorialIndex], tutorialIndex);
        }

        @Override
        public int getCount() {
            return tutorialTexts.length;
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    private ElapsedTimer timer;

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh timer on each resume means each pause logs only the time since the last resume.
        timer = new ElapsedTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            ActivityUtils.logViewTime(analyticsLabel, timer.getElapsed());
        }
    }

    /** A page of the how-to: its placeholder image, described by the page's text. */
    public static class GifFragment extends Fragment {

        /**
         * Indexed by tutorialIndex, so its length and order must match tutorialTexts. A sixth
         * string without a sixth image would throw an index error in onCreateView.
         */
        private static final int[] IMAGES = {R.drawable.how_to_send_yo, R.drawable.how_to_open_link,
                R.drawable.how_to_yo_location, R.drawable.how_to_open_yo_location, R.drawable.how_to_yo_index};

        /**
         * The text and index travel in the fragment's arguments bundle, so they are still there
         * when the system recreates the fragment rather than this method building it.
         */
        public static GifFragment newInstance(String text, int tutorialIndex) {
            GifFragment fragment = new GifFragment();
            Bundle arguments = new Bundle();
            arguments.putString("text", text);
            arguments.putInt("index", tutorialIndex);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each page is a plain ImageView whose content description carries the page text for
            // accessibility.
            ImageView image = new ImageView(getActivity());
            image.setImageResource(IMAGES[getArguments().getInt("index")]);
            image.setContentDescription(getArguments().getString("text"));
            return image;
        }
    }
}
