/*
 * Watch screen that lists contacts as colored rows and drives the send and reply round trip with
 * the handheld. onCreate registers itself with YoApplication so DataListenerService can call back,
 * fills the list from the cached "contacts" preference once the stub layout inflates, and connects
 * a GoogleApiClient whose onConnected sends "/sync" to ask for a fresh list. sendYoMessage marks a
 * contact busy and sends its name on "/yo" or "/yo_location". The reply comes back through
 * onYoFinished, which shows the outcome and moves the contact to the top, while onContactsSynced
 * replaces the whole list. Both callbacks post their work to the UI thread because the service
 * calls them from its own message callback.
 */
package com.jalvero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private ListView mContactsListView;
    private ContactsAdapter mAdapter;
    /**
     * Backing list for the adapter, rebuilt on each sync and reordered after each reply; it stays
     * null until the stub inflates, so a callback arriving earlier throws and is caught.
     */
    private ArrayList<YoUser> mContacts;
    private GoogleApiClient mGoogleApiClient;
    private SharedPreferences mPrefs;
    private View mProgressBar;
    /**
     * When true, rows at either end of the list get extra inset for the curved screen edge.
     */
    private boolean isRound;
    private final String YO_PATH = "/yo";
    private final String YO_LOCATION_PATH = "/yo_location";
    private final String SYNC_PATH = "/sync";
    private static final String TAG = "Yo";
    /**
     * Row backgrounds cycle through these nine colors by position, so position 10 uses index 1,
     * EMERALD.
     */
    public static int[] colors = new int[]{
            R.color.TURQUOISE,
            R.color.EMERALD,
            R.color.PETER,
            R.color.ASPHALT,
            R.color.GREEN,
            R.color.SUNFLOWER,
            R.color.BELIZE,
            R.color.WISTERIA,
            R.color.ALIZARIN
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        setContentView(R.layout.activity_main);

        // Registration lets DataListenerService reach this activity; onDestroy clears it only if
        // it still points here, so a newer instance stays registered.
        YoApplication.getInstance().setMainActivity(this);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                try {
                    // WatchViewStub inflates either a round or a rectangular layout, and the
                    // chosen layout's root tag says which.
                    isRound = findViewById(R.id.root).getTag().equals("round");
                    mPrefs = YoApplication.getInstance().getPreferences();
                    mContacts = new ArrayList<>();

                    // Empty entries, as from an unset preference or doubled commas, are skipped.
                    String[] contacts = mPrefs.getString("contacts", "").split(",");
                    for (String contact : contacts) {
                        if (contact.length() > 0) {
                            mContacts.add(new YoUser(contact));
                        }
                    }

                    mProgressBar = stub.findViewById(R.id.progressBar);
                    // The spinner shows only while there are no contacts, that is, until a sync
                    // fills the list.
                    mProgressBar.setVisibility(mContacts.size() > 0 ? View.GONE : View.VISIBLE);

                    mContactsListView = (ListView) stub.findViewById(android.R.id.list);
                    mAdapter = new ContactsAdapter();
                    mContactsListView.setAdapter(mAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The connection completes asynchronously; onConnected runs later and sends the sync
        // request.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
        if (YoApplication.getInstance().getMainActivity() == this) {
            YoApplication.getInstance().setMainActivity(null);
        }
    }

    /**
     * Sends the text as bytes on the given path to every connected node. The await calls block, so
     * the work runs on a new thread per call; a failed send is only logged, and the row keeps its
     * spinner until a reply arrives.
     */
    public void sendMessage(final String path, final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, text.getBytes()).await();
                    if (!result.getStatus().isSuccess()) {
                        Log.e(TAG, "ERROR: failed to send Message: " + result.getStatus());
                    }
                }
            }
        }).start();
    }

    /**
     * Binds each YoUser to a recycled row and stores the row's holder on the user, so a reply can
     * update that row directly.
     */
    public class ContactsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public YoUser getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {

            final YoUser user = getItem(position);
            YoViewHolder holder;

            final String username;

            // Rows without a holder tag are inflated fresh; otherwise the recycled row's holder is
            // reused and rebound below.
            if (v == null || v.getTag() == null) {
                holder = new YoViewHolder();
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_user_row, null);
                v.setTag(holder);

                holder.mainText = (YoAutoTextSizeTextView) v.findViewById(R.id.mainText);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            } else {
                holder = (YoViewHolder) v.getTag();
            }

            username = user.username;
            // A recycled holder takes the new position, which sendYoMessage uses to find its
            // contact and onYoFinished uses to detect reuse.
            holder.yoPosition = position;
            holder.mainText.setTypeface(YoApplication.getInstance().getAppFont());
            holder.mainText.setTextAndResize(username);
            // A contact waiting for a reply shows the spinner instead of its name; the progress
            // bar is set the opposite way further down.
            holder.mainText.setVisibility(user.isBeingYoed ? View.GONE : View.VISIBLE);

            Display d = getWindowManager().getDefaultDisplay();
            int height = d.getHeight();
            // On round screens rows are inset by 16% of the screen height: a 320-pixel display
            // gives shaveOff 51, the int cast of 51.2.
            int shaveOff = (int) (height * 0.16);

            if (isRound) {
                // Only the first row gets top padding and only the last row gets bottom padding; a
                // one-item list gets both.
                holder.mainText.setPadding(
                        shaveOff,
                        position == 0 ? shaveOff : 0,
                        shaveOff,
                        position == mContacts.size() - 1 ? shaveOff : 0);

                // The spinner moves half the inset toward the middle, for example 25 pixels down
                // on the first row (51 / 2 in integer division).
                if (position == 0) {
                    holder.progressBar.setTranslationY(shaveOff / 2);
                } else if (position == mContacts.size() - 1) {
                    holder.progressBar.setTranslationY(-shaveOff / 2);
                } else {
                    holder.progressBar.setTranslationY(0);
                }
            }

            holder.progressBar.setVisibility(user.isBeingYoed ? View.VISIBLE : View.GONE);

            v.setBackgroundColor(YoApplication.getInstance().getResources().getColor(colors[position % colors.length]));
            // Rows are a third of the screen height, plus the inset on round end rows: 320 / 3 =
            // 106, plus 51 gives 157 for the first row.
            v.setMinimumHeight(height / 3 + (isRound && (position == 0 || position == mContacts.size() - 1) ? shaveOff : 0));

            // The holder may later be rebound to another contact, which onYoFinished checks
            // through yoPosition.
            user.holder = holder;
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Keeps the list-level spinner in step with whether the list is empty after every data
            // change.
            mProgressBar.setVisibility(mContacts.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * isBeingYoed marks a send still waiting for its reply; holder is the last row bound to this
     * contact.
     */
    public class YoUser {
        public String username;
        public boolean isBeingYoed;
        public YoViewHolder holder;

        public YoUser(String username) {
            this.username = username;
        }
    }

    public void onYoFinished(final String username, final int status, final boolean location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String successString = "SENT YO";
                    if (location) {
                        successString = "SENT @YO";
                    }
                    for (int i = 0; i < mContacts.size(); i++) {
                        final YoUser user = mContacts.get(i);
                        if (user.username.equals(username)) {
                            user.isBeingYoed = false;
                            if (user.holder.yoPosition != i) {
                                // The row was recycled for another contact: no row shows the
                                // answer, and the contact moves to the top at once.
                                mContacts.remove(i);
                                mContacts.add(0, new YoUser(user.username));
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                            user.holder.mainText.setVisibility(View.VISIBLE);
                            user.holder.progressBar.setVisibility(View.GONE);
                            user.holder.mainText.setTextAndResize(status == 1 ? successString : "TRY AGAIN");

                            Animation anim = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
                            anim.setDuration(1000);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // After the fade the contact moves to the top as a fresh
                                    // YoUser, so its in-flight flag is cleared and its holder is
                                    // reset until the next bind. A sync during the fade has
                                    // replaced it already.
                                    if (mContacts.remove(user)) {
                                        mContacts.add(0, new YoUser(user.username));
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            user.holder.mainText.startAnimation(anim);

                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces every entry with the comma-separated names, skipping empty ones as onCreate does;
     * pending busy flags and holders are discarded along with the old entries.
     */
    public void onContactsSynced(final String newContacts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mContacts.clear();

                    for (String contact : newContacts.split(",")) {
                        if (contact.length() > 0) {
                            mContacts.add(new YoUser(contact));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            sendMessage(SYNC_PATH, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Switches the row to its spinner at once, marks the contact at the holder's position as busy
     * and sends its name, on "/yo_location" when location is true. The reply is matched by name,
     * so with duplicate names the first entry is updated.
     */
    public void sendYoMessage(YoViewHolder vh, boolean location) {
        vh.mainText.setVisibility(View.GONE);
        vh.progressBar.setVisibility(View.VISIBLE);

        String path = YO_PATH;
        if (location) {
            path = YO_LOCATION_PATH;
        }

        // The flag makes getView keep the spinner if the row scrolls away and is rebound.
        mContacts.get(vh.yoPosition).isBeingYoed = true;
        sendMessage(path, mContacts.get(vh.yoPosition).username);
    }
}
