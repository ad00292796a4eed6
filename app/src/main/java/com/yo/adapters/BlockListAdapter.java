/*
 * Shows blocked users as rows and unblocks one when its row is tapped. The display state lives on
 * each User (textName and pbVisibility), so getView only draws it and the click path changes it
 * and asks for a redraw. A tap blanks the row, shows its spinner and calls ParseManager.unblock.
 * On success removeBlockUser shows the reply, then two seconds later drops the user and saves the
 * list under "blockUsers"; on failure the row shows the username again. currentlyBeingUnblocked
 * keeps a second tap on the last tapped row from sending again before its reply arrives.
 */
package com.yo.adapters;

import android.content.Context;
import android.os.Handler;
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
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;

import java.util.ArrayList;

public class BlockListAdapter extends BaseAdapter {

    private ArrayList<User> mBlockUsers;
    /**
     * Position of the last tapped row, or -1 when no reply is awaited; it is set in onClick and
     * reset to -1 in both branches of the reply.
     */
    private int currentlyBeingUnblocked = -1;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * adapter; the delayed removal runs there.
     */
    private Handler handler;

    public BlockListAdapter(ArrayList<User> users) {
        this.mBlockUsers = users;
        handler = new Handler();
    }

    @Override
    public int getCount() {
        return mBlockUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mBlockUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) YoApplication.getInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is ignored, so no state carries
        // over from a previous row.
        View v = inflater.inflate(R.layout.block_row_layout, parent, false);

        View blockRowLayout = v.findViewById(R.id.blockRowLayout);
        // The layout's id is overwritten with the position, which BlockRowClickListener reads
        // back; for example, row 3's layout gets id 3.
        blockRowLayout.setId(position);

        TextView blockUserTextView = (TextView) v.findViewById(R.id.blockRowUsername);
        final User user = mBlockUsers.get(position);
        Utils.setBckgDrawable(blockUserTextView, YoApplication.getInstance().getBtnBckg(position));
        blockUserTextView.setTypeface(YoApplication.getInstance().getAppFont());
        blockUserTextView.setHeight(YoApplication.getInstance().getRowHeight());
        blockUserTextView.setText(user.textName);

        BlockRowClickListener listener = new BlockRowClickListener();
        blockRowLayout.setOnClickListener(listener);

        ProgressBar pd = (ProgressBar) v.findViewById(R.id.blockRowProgressBar);
        // pbVisibility holds a View visibility constant, set by the click and reply handlers.
        pd.setVisibility(user.pbVisibility);

        return v;
    }

    /**
     * Shows the message in place of the name, hides the spinner and redraws at once. After 2000 ms
     * it removes that same User object, saves the list and redraws again. A position that is out
     * of range, such as -1 from indexOf when the user is already gone, throws inside the try and
     * is only printed.
     */
    private void removeBlockUser(int position, String message) {
        try {
            final User user = mBlockUsers.get(position);
            user.textName = message;
            user.pbVisibility = View.GONE;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user is removed by object, not by index, so rows that shifted during the
                    // two-second delay do not matter.
                    mBlockUsers.remove(user);
                    YoApplication.getInstance().saveUsersList("blockUsers", mBlockUsers);
                    notifyDataSetChanged();
                }
            }, 2000);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class BlockRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // the row layout's id holds the row position
            final int position = v.getId();
            final User user = mBlockUsers.get(position);
            // A repeat tap on the row still waiting for its reply is ignored.
            if (currentlyBeingUnblocked != position) {
                currentlyBeingUnblocked = position;
                user.pbVisibility = View.VISIBLE;
                user.textName = "";
                notifyDataSetInvalidated();
                ParseManager.getInstance().unblock(user.username, new FunctionCallback<String>() {
                    @Override
                    public void done(String response, ParseException e) {
                        if (e == null) {
                            // A null reply falls back to "UNBLOCKED". The row is looked up again,
                            // as rows above it may have gone while the request was out.
                            removeBlockUser(mBlockUsers.indexOf(user), response == null ? "UNBLOCKED" : response);
                        } else {
                            e.printStackTrace();
                            // The row shows its name again and can be tapped once more.
                            user.textName = user.username;
                            user.pbVisibility = View.GONE;
                            notifyDataSetChanged();
                        }
                        // The reset runs on success and on failure, so the row can be tapped again
                        // either way.
                        currentlyBeingUnblocked = -1;
                    }
                });
            }
        }
    }
}
