/*
 * Shows the users saved in the "users" store as a list. onCreateView opens that store and inflates
 * the layout, and onActivityCreated, which Android calls afterwards, builds a UserListAdapter over
 * the same store and attaches a FriendItemClickListener that gets this fragment. getUser reads a
 * user from that store by list position.
 */
package com.jalvero.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.b.UserListAdapter;
import com.jalvero.e.ActivityUtils;
import com.jalvero.f.User;
import com.jalvero.f.UserStore;

public class YoableListFragment extends ListFragment {

    private UserStore userList;
    AdapterView.OnItemClickListener itemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_yoable_list, container, false);
        // This must happen in onCreateView, because onActivityCreated runs later and hands this
        // store to the adapter; if it were not set, the adapter would be built over null.
        userList = UserStore.open("users");

        ActivityUtils.setBold((TextView) v.findViewById(R.id.select_user_textview), false);
        ActivityUtils.setBold((TextView) v.findViewById(R.id.yo_all_textview), false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Apply adapter.
        UserListAdapter adapter = new UserListAdapter(userList, getActivity().getApplicationContext());
        // The application context is passed rather than the activity, so the adapter does not hold
        // the activity.
        getListView().setAdapter(adapter);

        // The listener is given this fragment, through which it can reach getUser.
        getListView().setOnItemClickListener(new FriendItemClickListener(this));
    }

    /**
     * Positions match because the adapter is built over this same store; an out-of-range position
     * is handled however UserStore.get handles it.
     */
    public User getUser(int pos) {
        User user = userList.get(pos);
        return user;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
