/*
 * Shows users as plain rows with the block-row layout and no click handling of its own. Each
 * getView call inflates a fresh row and draws the User's textName and pbVisibility fields, with a
 * background picked from the user's colorIndex and the row position.
 */
package com.yo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.Utils;
import com.jalvero.YoApplication;

import java.util.ArrayList;

public class SelectListAdapter extends BaseAdapter {

    private ArrayList<User> mUsers;

    public SelectListAdapter(ArrayList<User> users) {
        mUsers = users;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) YoApplication.getInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.block_row_layout, parent, false);
        // The row's root view takes the position as its id.
        v.setId(position);
        TextView userTextView = (TextView) v.findViewById(R.id.blockRowUsername);
        final User user = mUsers.get(position);
        userTextView.setBackgroundResource(YoApplication.getInstance()
                .getSelectorResourceId(user.colorIndex));
        // After the selector from colorIndex is applied, setBckgDrawable is called with the button
        // background for the position plus 2; for example, row 0 uses index 2.
        Utils.setBckgDrawable(userTextView, YoApplication.getInstance().getBtnBckg(position + 2));
        userTextView.setTypeface(YoApplication.getInstance().getAppFont());
        userTextView.setHeight(YoApplication.getInstance().getRowHeight());
        userTextView.setText(user.textName);

        ProgressBar pd = (ProgressBar) v.findViewById(R.id.blockRowProgressBar);
        pd.setVisibility(user.pbVisibility);

        return v;
    }
}
