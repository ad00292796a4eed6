/*
 * Turns each friend into a freshly built YoTextView row. Each row gets the row style from YoUtils,
 * white text, the username, and a background selector that YoApplication picks by position, so
 * neighbouring rows can differ in colour. getItem returns the User, and item ids are plain
 * positions.
 */
package com.jalvero.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvero.User;
import com.jalvero.YoUtils;
import com.jalvero.application.YoApplication;
import com.jalvero.views.YoTextView;

import java.util.List;

/** The friends as Yo rows: a YoTextView each, in the row colour of its position. */
public class UserListAdapter extends BaseAdapter {

    private final List<User> users;
    private final Context context;

    public UserListAdapter(List<User> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is made for every call, and convertView is never reused.
        YoTextView row = new YoTextView(context);
        YoUtils.setUpYoRow(row, false);
        row.setTextColor(Color.WHITE);
        row.setBackgroundResource(YoApplication.getInstance().getSelectorResId(position));
        row.setText(users.get(position).username);
        return row;
    }
}
