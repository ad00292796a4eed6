/*
 * Feeds a pager one ImageFragment per URL. getItem puts the URL into the fragment's argument
 * bundle, and the fragment reads it back when its view is made. The fragment then hands a new
 * ImageView to the shared ImageLoader. The context parameter is not kept.
 */
package com.jalvero.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** Pages of images (a store's screenshots), each loaded from its URL. */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> imageUrls;

    public ViewPagerAdapter(FragmentManager manager, Context context, List<String> imageUrls) {
        super(manager);
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A state pager can recreate a fragment through its empty constructor, and the arguments
        // bundle survives that where a constructor field would not.
        Bundle arguments = new Bundle();
        arguments.putString("url", imageUrls.get(position));
        ImageFragment page = new ImageFragment();
        page.setArguments(arguments);
        return page;
    }

    /** A page: the image at its "url" argument. */
    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getActivity());
            ImageLoader.getInstance().displayImage(getArguments().getString("url"), image);
            return image;
        }
    }
}
