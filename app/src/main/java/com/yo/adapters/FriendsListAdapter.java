/*
 * Lists friends built from contact maps and sends a Yo to one when its row is tapped. Rows are
 * recycled through a FriendsViewHolder kept in the view's tag. mFriendsByName keeps one Friend per
 * username, holding the pending flag and the holder that now shows it. getView draws a row from
 * that Friend and moves the holder link to it. sendYo blanks the row, shows a spinner and calls
 * ParseManager.sendYo; onYoSent then writes "SENT" or "ERROR", restores the row after two seconds
 * and moves the user to the front of the saved "users" list.
 */
package com.yo.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.jalvero.activities.FindFriendsActivity;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListAdapter extends BaseAdapter {
	private static final String TAG = "FriendsListAdapter";

    /**
     * Each map supplies "username" and "number"; the number is the key into mContacts for the
     * display name.
     */
    private ArrayList<HashMap<String, String>> mFriends;
    /**
     * Maps a number to a contact name; getView calls toString on the lookup, so each friend's
     * number needs an entry here.
     */
    private HashMap mContacts;
    private FindFriendsActivity mFindFriendsActivity;
    /**
     * One Friend per username, kept across binds, so a pending send outlives a recycled row.
     */
    private HashMap<String, Friend> mFriendsByName = new HashMap<String, Friend>();

    public class Friend {
        public String username;
        public String name;
        public boolean isCurrentlyBeingYoed = false;
        /**
         * The holder now showing this friend, or null once that row has been rebound to another
         * friend; sendYo and onYoSent write to the views only through it.
         */
        public FriendsViewHolder viewHolder;
        public Friend(String username, String name) {
            this.username = username;
            this.name = name;
        }
    }

    public class FriendsViewHolder {
        public View mainLayout;
        public TextView usernameText;
        public TextView nameText;
        public ProgressBar pb;
        public int mUserIndex = -1;
    }

    public FriendsListAdapter(ArrayList<HashMap<String, String>> users, HashMap contacts, FindFriendsActivity findFriendsActivity) {
        mFriends = users;
        mContacts = contacts;
        mFindFriendsActivity = findFriendsActivity;
    }

    /**
     * Relies on viewHolder being set, which getView does before any click on the row can reach
     * here. The flag stops a second send until the reset that onYoSent posts.
     */
    private void sendYo(final Friend user) {
        if (!user.isCurrentlyBeingYoed) {
            user.isCurrentlyBeingYoed = true;
            user.viewHolder.usernameText.setText("");
            user.viewHolder.nameText.setVisibility(View.GONE);
            user.viewHolder.pb.setVisibility(View.VISIBLE);

            ParseManager.getInstance().sendYo(user.username, new FunctionCallback<String>() {
                @Override
                public void done(String s, ParseException e) {
                    if (e == null) {
                        // The reply string is not used; only whether e is null chooses between
                        // "SENT" and "ERROR".
                        onYoSent(user, "SENT");
                    } else {
                        onYoSent(user, "ERROR");
                    }
                }
            });
        } else {
            Log.d(TAG, "User " + user.username + " is already being sent a Yo.");
        }
    }

    private void onYoSent(final Friend user, String message) {
        // The row views are touched only while a row still shows this friend.
        if (user.viewHolder != null) {
            user.viewHolder.usernameText.setText(message);
            user.viewHolder.pb.setVisibility(View.GONE);
        }
        // After 2000 ms the row gets its username and name back and the flag clears, so taps
        // during those two seconds are still ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (user.viewHolder != null) {
                    user.viewHolder.usernameText.setText(user.username);
                    user.viewHolder.nameText.setVisibility(View.VISIBLE);
                    user.viewHolder.pb.setVisibility(View.GONE);
                }
                user.isCurrentlyBeingYoed = false;
            }
        }, 2000);
        // move the user to the top of the recent users list
        ArrayList<User> recentUsers = YoApplication.getInstance().getUsersList("users");
        // Entries with this username are dropped, then the user is inserted at index 0; for
        // example, [a, b, c] after a Yo to c becomes [a, b] and then [c, a, b].
        for (int i=0; i < recentUsers.size(); i++) {
            if (user.username.equals(recentUsers.get(i).username))
                recentUsers.remove(i);
        }
        
        recentUsers.add(0, new User(user.username));

        YoApplication.getInstance().saveUsersList("users", recentUsers);
        // The reordered list is saved twice: under "users" in the application and through
        // YoUtils.saveContacts.
        YoUtils.saveContacts(recentUsers);
    }

    @Override
    public int getCount() {
        return mFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters here, the id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, String> friendMap = mFriends.get(position);
        final String username = friendMap.get("username");
        String number = friendMap.get("number");
        // The Friend is built on the first bind of its username and reused after, with its
        // pending flag.
        final Friend friend = mFriendsByName.containsKey(username) ? mFriendsByName.get(username)
                : new Friend(username, mContacts.get(number).toString());
        // For a username already present this puts back the same Friend, so the map keeps one
        // entry per username.
        mFriendsByName.put(username, friend);

        if (convertView == null) {
            convertView = initNewRow();
        }

        final FriendsViewHolder holder = (FriendsViewHolder) convertView.getTag();
        holder.mUserIndex = position;
        // A recycled row takes this friend's state: blank with the spinner while a send is pending.
        holder.usernameText.setText(friend.isCurrentlyBeingYoed ? "" : username);
        holder.nameText.setText(friend.name);
        holder.nameText.setVisibility(friend.isCurrentlyBeingYoed ? View.GONE : View.VISIBLE);
        holder.pb.setVisibility(friend.isCurrentlyBeingYoed ? View.VISIBLE : View.GONE);
        // The selector index is the position plus 2, so row 0 takes selector 2.
        holder.mainLayout.setBackgroundResource(YoApplication.getInstance()
                        .getSelectorResourceId(position + 2));

        holder.usernameText.setTypeface(YoApplication.getInstance().getAppFont());
        holder.nameText.setTypeface(YoApplication.getInstance().getAppFont());

        holder.usernameText.setId(position);
        holder.nameText.setId(position);
        holder.pb.setId(position);

        holder.mainLayout.setClickable(true);
        // The listener is replaced on every bind, so a recycled row sends to the friend it now
        // shows, not its earlier one.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendYo(friend);
            }
        });

        // The friend this row showed before lets it go, so its reply no longer writes here.
        for (Friend other : mFriendsByName.values()) {
            if (other.viewHolder == holder)
                other.viewHolder = null;
        }
        // Set after the loop, so the loop cannot clear this friend's own new link.
        friend.viewHolder = holder;

        return convertView;
    }
    
    /**
     * Inflates a row with no parent, fills a holder with its views and sets the frame height. The
     * holder is stored as the view's tag, which getView reads back for new and recycled rows
     * alike.
     */
    private View initNewRow() {
        LayoutInflater inflater = (LayoutInflater) mFindFriendsActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        FriendsViewHolder holder = new FriendsViewHolder();
        View convertView = inflater.inflate(R.layout.friend_row_layout, null);
        holder.mainLayout = convertView;
        holder.usernameText = (TextView) convertView.findViewById(R.id.rowUsername);
        holder.nameText = (TextView) convertView.findViewById(R.id.rowName);
        holder.pb = (ProgressBar) convertView.findViewById(R.id.rowProgressBar);
        TextView frame = (TextView) convertView.findViewById(R.id.frame);
        frame.setHeight(YoApplication.getInstance().getRowHeight());

        convertView.setTag(holder);
        
        return convertView;
    }
}
