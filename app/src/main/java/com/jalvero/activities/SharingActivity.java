/*
 * Takes a link or an image handed over by ACTION_SEND and sends it as a Yo to a friend chosen from
 * the "users" list, or to every friend through the Yo-all row. Text must contain "http", and the
 * first link that ActivityUtils.extractLinks finds in it is kept. An image URI is kept and
 * uploaded only when a row is tapped: on a worker thread it is decoded, scaled, sent to the server
 * as JPEG, and the link from the server's reply is used. UserItemClickListener and
 * YoAllClickListener run the flow through the shared share method. The sharing flag allows one
 * share at a time. shareReady and pendingMessage carry its outcome to the fade-out listener.
 */
package com.jalvero.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.g;
import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.YoUtils;
import com.jalvero.adapters.UserListAdapter;
import com.jalvero.api.ApiClient;
import com.jalvero.application.YoApplication;
import com.jalvero.data.UserStore;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.views.YoTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity handles the sharing of a link / an image received through the
 * ACTION_SEND intent.
 * 
 */
public class SharingActivity extends BaseActivity {
	TextView yoAllLabel;
	private ListView userListView;
	UserStore userList;
	View yoAllView;
	Animation fadeOutAnimation;
	YoTextView yoTextView;
	String pendingMessage;
	/**
	 * True only after a share whose Yos all succeeded. The fade-out listener reads it to decide
	 * whether to clear pendingMessage.
	 */
	boolean shareReady;
	/**
	 * Static, so every instance shares it: 0 means a text link, 1 an image, and -1 means no
	 * ACTION_SEND has set it yet. share uploads only when it is 1.
	 */
	static int shareType = -1;
	String sharedLink;
	Uri imageUri;
	UserListAdapter userAdapter;
	/**
	 * Set by share and cleared by done. Taps made while it is true are ignored.
	 */
	boolean sharing = false;
	private final String logTag = "SharingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_layout);
		findViewById(R.id.select_user_textview).setVisibility(View.GONE);
		findViewById(R.id.yo_all).setVisibility(View.VISIBLE);
		this.yoAllLabel = (TextView) findViewById(R.id.yo_all_textview);
		this.userListView = (ListView) findViewById(android.R.id.list);
		String action = getIntent().getAction();
		String type = getIntent().getType();
		// Only ACTION_SEND is parsed. Any other action leaves the fields unset, but the user list
		// is still built.
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			if (type.startsWith("text/")) {
				SharingActivity.shareType = 0;
				String link = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				if (link != null) {
					// "http" may sit anywhere in the text. If extractLinks finds no link, the
					// whole text stays as sharedLink.
					if (link.contains("http")) {
						this.sharedLink = link;
						ArrayList<String> tempLinks = ActivityUtils
								.extractLinks(link);
						if (tempLinks.size() > 0) {
							this.sharedLink = tempLinks.get(0);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"You can only share a link or image",
								Toast.LENGTH_LONG).show();
						// finish() only asks for the activity to close. The rest of onCreate still
						// runs and builds the list.
						this.finish();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"You can only share a link or image",
							Toast.LENGTH_LONG).show();
					this.finish();
				}
			} else if (type.startsWith("image/")) {
				SharingActivity.shareType = 1;
				this.imageUri = getIntent().getParcelableExtra(
						Intent.EXTRA_STREAM);
			} else {
				Toast.makeText(getApplicationContext(),
						"You can only share a link or image",
						Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
		this.setupUserList();

		YoUtils.setUpYoRow(this.yoAllLabel, false);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_out);
		// The SENT!/FAILED label fades out over 2000 ms.
		this.fadeOutAnimation.setDuration(2000);
		this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// pendingMessage is cleared only when the last share fully succeeded. After a
				// failure it keeps the link that was tried.
				if (SharingActivity.this.shareReady) {
					SharingActivity.this.pendingMessage = null;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		this.yoAllLabel.setOnClickListener(new YoAllClickListener(this));
	}

	private void setupUserList() {
		// The friend rows come from the "users" store. The Yo-all row sends to this same list.
		this.userList = UserStore.open("users");
		this.userAdapter = new UserListAdapter(this.userList,
				getApplicationContext());
		this.userListView.setAdapter(this.userAdapter);
		this.userAdapter.notifyDataSetChanged();
		this.userListView
				.setOnItemClickListener(new UserItemClickListener(this));
	}

	/**
	 * Returns the height that goes with a 320 px width, or 0 when the image is already 320 px wide
	 * or narrower, or when reading it throws. The ratio is whole-number division. Example:
	 * 1000x800 gives diff 3 and returns 266. 640x480 gives diff 2 and returns 240.
	 */
	final int scaledHeight(Bitmap image) {
		try {
			int resolution = 320;
			int width = image.getWidth();
			int height = image.getHeight();
			if (width > resolution) {
				int diff = width / resolution;
				return height / diff;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Copies in 8 KiB chunks until read returns -1 and returns the total number of bytes copied.
	 * Neither stream is closed here.
	 */
	static int copyStream(InputStream stream, OutputStream output)
			throws IOException {
		byte buf[] = new byte[8 * 1024];
		int count = 0;
		int bytesRead;
		while (-1 != (bytesRead = stream.read(buf))) {
			output.write(buf, 0, bytesRead);
			count += bytesRead;
		}
		return count;
	}

	protected String parseShareLink(InputStream inputStream)
			throws JSONException {
		StringBuilder out = new StringBuilder();
		// Scanner tokens are joined with no separator, so all whitespace is dropped before
		// parsing, including whitespace inside string values.
		Scanner scanner = new Scanner(inputStream);
		while (scanner.hasNext()) {
			out.append(scanner.next());
		}
		JSONObject object = new JSONObject(out.toString());
		// The reply must have the form {"data":{"link":...}}. A missing key throws JSONException.
		JSONObject data = object.getJSONObject("data");
		return data.getString("link");
	}

	public Uri bitmapToUri(Bitmap image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// Saves the image in the media store with the title "Title" and returns the string it
		// answers, parsed as a Uri.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), image,
				"Title", null);
		return Uri.parse(path);
	}

	/**
	 * Sends the tapped friend a Yo with the shared link. One share runs at a time; its row reads
	 * SENDING... until every Yo is answered, then SENT! (or FAILED) and fades. An image is uploaded
	 * to the server first and the link the server answers is sent.
	 */
	static class UserItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Final and package-visible so YoAllClickListener reuses the same activity through share.
		 */
		final SharingActivity activity;

		UserItemClickListener(SharingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row becomes the label that shows SENDING..., SENT! or FAILED.
			activity.yoTextView = (YoTextView) view;
			share(activity.yoTextView, Collections.singletonList(activity.userList.get(position)));
		}

		final void share(final TextView row, final List<User> friends) {
			// While a share is running, further taps on any row do nothing.
			if (activity.sharing) {
				return;
			}
			activity.sharing = true;
			activity.shareReady = false;
			row.setText(R.string.sending);
			// Text shares, and a shareType still at -1, send sharedLink directly. If it is null,
			// send reports FAILED at once.
			if (SharingActivity.shareType != 1) {
				send(row, friends, activity.sharedLink);
				return;
			}
			// Decoding and the upload run off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String link = null;
					try {
						// Any exception leaves link null, so the row later reads FAILED.
						link = upload();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String uploaded = link;
					// post returns to the row's UI thread, where send and the ApiClient calls run.
					row.post(new Runnable() {
						@Override
						public void run() {
							send(row, friends, uploaded);
						}
					});
				}
			}).start();
		}

		/** Posts the image (at most 320 px wide, as JPEG) to the server; answers its link. */
		final String upload() throws Exception {
			// The whole image is decoded before it is scaled.
			Bitmap image = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(activity.imageUri));
			int height = activity.scaledHeight(image);
			// With height 0 the image is left unscaled. Otherwise the width is forced to 320, so
			// 1000x800 becomes 320x266.
			if (height > 0) {
				image = Bitmap.createScaledBitmap(image, 320, height, true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The JPEG is written at quality 90.
			image.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.url_upload)).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			connection.setRequestProperty("Authorization", "Bearer " + YoApplication.getInstance().getToken());
			OutputStream output = connection.getOutputStream();
			copyStream(new ByteArrayInputStream(bytes.toByteArray()), output);
			output.close();
			// An error status makes getInputStream throw, and the caller's catch turns that into
			// FAILED.
			return activity.parseShareLink(connection.getInputStream());
		}

		private void send(final TextView row, List<User> friends, String link) {
			activity.pendingMessage = link;
			// One-element arrays let the anonymous callbacks count down and update the result
			// shared across all the requests.
			final int[] waiting = { friends.size() };
			final boolean[] sent = { link != null };
			// With no link the row reads FAILED at once. An empty friend list with a link reads
			// SENT! at once.
			if (link == null || friends.isEmpty()) {
				done(row, sent[0]);
				return;
			}
			for (User friend : friends) {
				ApiClient.getInstance().sendYo(friend.username, "yo.mp3", null, false, null, link, new g() {
					@Override
					public void onSuccess(Object o, int statusCode) {
						answered(false);
					}

					@Override
					public void onFailure(Object o, int statusCode) {
						answered(true);
					}

					private void answered(boolean failed) {
						// Once any Yo fails, sent stays false.
						sent[0] &= !failed;
						// done runs once, on the last answer. Example: with 3 friends and one
						// failure, waiting goes 3, 2, 1, 0 and the row then reads FAILED.
						if (--waiting[0] == 0) {
							done(row, sent[0]);
						}
					}
				});
			}
		}

		private void done(TextView row, boolean sent) {
			row.setText(sent ? R.string.sent : R.string.failed);
			// All rows share one fade animation, so its end listener sees the latest shareReady.
			row.startAnimation(activity.fadeOutAnimation);
			activity.shareReady = sent;
			// Releasing the guard last lets the next tap start a new share.
			activity.sharing = false;
		}
	}

	/** The Yo-all row: the shared link to every friend in the list. */
	static class YoAllClickListener extends UserItemClickListener implements View.OnClickListener {
		YoAllClickListener(SharingActivity activity) {
			super(activity);
		}

		@Override
		public void onClick(View view) {
			// The Yo-all label is the row that shows progress, and the whole user store is the
			// friend list.
			share(activity.yoAllLabel, activity.userList);
		}
	}
}
