/*
 * Backs a list of friends in which each row shows a username, a swipe-revealed cancel/delete/block
 * panel, and a trailing add-a-friend row built on a view flipper. A tap reaches createPushUser,
 * which picks the targets (every friend, a random one, a "+"-joined group or a single user).
 * sendYo then marks each target busy and hands the request to ParseManager, and SendYoListener
 * shows the outcome for 2 s before restoring the row, removing it through the listener, or moving
 * it to the top. Moving to the top is a chain: firstUser is set, getView animates that row upward,
 * and RowUpAnimationListener shifts it one place per animation until it reaches index 0. The list,
 * firstUser and the shake fields are shared state read by getView on every bind.
 */
package com.yo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvero.AnimationManager;
import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.ViewHolder;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.jalvero.activities.MainActivity;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissListViewTouchListener;
import com.nineoldandroids.view.ViewHelper;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;

import java.util.ArrayList;
import java.util.Random;

public class UsersListAdapter extends BaseAdapter implements SwipeDismissListViewTouchListener.OnSwipeDismissMoveEventListener
{
    /**
     * Reserved entries that createPushUser treats as commands rather than as friends to send to.
     */
    private static final String YOALL = "YOALL";
    private static final String YORANDOM = "YORANDOM";
    /**
     * Server error messages compared case-insensitively in SendYoListener; either match removes
     * the row after the message has been shown.
     */
    private static final String ERROR_NO_SUCH_USER = "NO SUCH USER";
    private static final String ERROR_BLOCKED = "BLOCKED";
    private static final String TAG = "UsersListAdapter";


    /**
     * Reloaded each time getView starts them, so one instance is not shared across rows.
     */
    private Animation rowUpAnim;
    private Animation rowDownAnim;
    private Animation shakeAnim;

    /**
     * The user being moved to index 0 after a successful send; null when no move is under way, and
     * cleared by getView once the user is bound at position 0.
     */
    private User firstUser;
    /**
     * Set together by addUser when the typed name already exists, and cleared together by
     * ShakeAnimationListener when the shake ends.
     */
    private boolean shakeStarted;
    private String shakeUsername;

    /**
     * Built lazily by getView the first time the trailing position is bound, then returned for
     * every later bind of that position.
     */
    private ViewFlipper addFriendsView;

    private MainActivity mMainActivity;
    private ArrayList<User> mUsers;

    private OnUsersListAdapterListener mListener;
    private NotifyDataChangedListener notifyListener;
    /**
     * Runs the 2000 ms result resets; created in a field initializer, so it posts to the looper of
     * the thread that constructs the adapter.
     */
    private Handler handler = new Handler();

    /**
     * The list is kept by reference, so the adds, removes and reorders made here are seen through
     * the caller's list too.
     */
    public UsersListAdapter( ArrayList< User > aUsers, MainActivity aMainActivity )
    {
        mUsers = aUsers;
        mMainActivity = aMainActivity;
    }

    /**
     * Swaps the backing list without notifying; callers need notifyDataSetChanged for the view to
     * pick it up.
     */
    public void setUsers( ArrayList< User > aUsers )
    {
        mUsers = aUsers;
    }

    @Override
    public int getCount()
    {
        // One extra position for the add-friends row, so an empty list still reports a count of 1.
        return mUsers.size() + 1;
    }

    @Override
    public Object getItem( int position )
    {
        return mUsers.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        // Ids equal positions, so a row's id changes whenever users are reordered.
        return position;
    }

    /**
     * Reloads the list stored under "users" and refreshes both the activity and the list view.
     */
    public void updateUsersList()
    {
        mUsers = YoApplication.getInstance().getUsersList( "users" );
        if ( mUsers.contains ( "+" ) ) {
            mUsers.remove ( "+" );
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The activity is told first so it can update its own state before the base class notifies
        // the list's observers.
        mMainActivity.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Inflates a user row, wires its children into a ViewHolder kept as the view's tag, and
     * attaches the cancel handler; getView reuses rows through that tag.
     */
    private View initNewRow()
    {
        LayoutInflater vi = ( LayoutInflater ) mMainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final ViewHolder holder = new ViewHolder();
        View convertView = vi.inflate( R.layout.user_row_layout, null );

        holder.mainLayout = ( ViewGroup ) convertView;
        holder.usernameText = ( TextView ) convertView.findViewById( R.id.rowUsername );
        holder.pb = ( ProgressBar ) convertView.findViewById( R.id.rowProgressBar );
        holder.rowLayout = ( FrameLayout ) convertView.findViewById( R.id.rowLayout );
        holder.backButtonsLayout = ( ViewGroup ) convertView.findViewById(
                R.id.user_row_swipe_buttons_layout );
        holder.cancelButton = ( Button ) convertView.findViewById( R.id.user_row_cancel_button );
        holder.deleteButton = ( Button ) convertView.findViewById( R.id.user_row_delete_button );
        holder.blockButton = ( Button ) convertView.findViewById( R.id.user_row_block_button );
        convertView.setTag( holder );

        holder.cancelButton.setTypeface( YoApplication.getInstance().getAppFont() );
        holder.deleteButton.setTypeface( YoApplication.getInstance().getAppFont() );
        holder.blockButton.setTypeface( YoApplication.getInstance().getAppFont() );
        holder.backButtonsLayout.setMinimumHeight( YoApplication.getInstance().getRowHeight() );

        // Cancel slides the row back and clears isBeingDeleted; it looks the user up by
        // holder.mUserIndex, which getView rewrites on each bind, so it always acts on the user
        // the row currently shows.
        holder.cancelButton.setOnClickListener( new OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                AnimationManager.animateUserRow( holder, false, -1 );
                User user = mUsers.get( holder.mUserIndex );
                user.isBeingDeleted = false;
            }
        } );

        // Inflating with a null parent leaves the root without list layout params, so they are set
        // here.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT );
        convertView.setLayoutParams( layoutParams );

        return convertView;
    }

    /**
     * Positions below the list size bind a user row; the extra position at the end, and any
     * position when the list is empty, return the add-friends view.
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View v;

        if ( position < mUsers.size() && !mUsers.isEmpty() )
        {
            final User user = mUsers.get( position );
            // A recycled view without a tag is replaced by a fresh row, because the holder cast
            // below needs one.
            boolean mustInitLayout = ( convertView == null || convertView.getTag() == null );
            if ( mustInitLayout )
                convertView = initNewRow();

            final ViewHolder holder = ( ( ViewHolder ) convertView.getTag() );
            // Rewritten on every bind because recycled rows move between positions; the click and
            // swipe handlers read it at event time.
            holder.mUserIndex = position;
            holder.usernameText.setText( user.textName );
            // The long-text size is switched on by SendYoListener when it shows a server error in
            // place of the name.
            if ( user.useCustomTextSize ) {
                holder.usernameText.setTextSize( TypedValue.COMPLEX_UNIT_PX,
                        YoApplication.getInstance().getResources().getDimension( R.dimen.customLongTextSize ) );
            } else {
                holder.usernameText.setTextSize( TypedValue.COMPLEX_UNIT_PX,
                        YoApplication.getInstance().getResources().getDimension( R.dimen.customTextSize ) );
            }

            holder.rowLayout.setBackgroundResource( YoApplication.getInstance().getSelectorResourceId( user.colorIndex ) );
            holder.usernameText.setTypeface( YoApplication.getInstance().getAppFont() );
            holder.usernameText.setHeight( YoApplication.getInstance().getRowHeight() );
            holder.usernameText.setId( position );
            holder.pb.setId( position );
            // VISIBLE while sendYo waits for the server, GONE once SendYoListener has an answer.
            holder.pb.setVisibility( user.pbVisibility );

            // Restoring the swipe state on each bind keeps a recycled view from showing another
            // row's revealed buttons.
            if ( user.isBeingDeleted )
            {
                holder.backButtonsLayout.setVisibility( View.VISIBLE );
                holder.rowLayout.setVisibility( View.GONE );
            }
            else
            {
                holder.backButtonsLayout.setVisibility( View.GONE );
                holder.rowLayout.setVisibility( View.VISIBLE );
            }

            // Chain example with firstUser at index 3: row 3 plays row_up, its listener moves the
            // user to index 2 and notifies, the next bind finds it at 2 and animates again, and so
            // on until position 0.
            if ( firstUser != null &&
                    user.username.equals( firstUser.username ) && position != 0 )
            {
                rowUpAnim = AnimationUtils.loadAnimation( mMainActivity, R.anim.row_up );
                rowUpAnim.setAnimationListener( new RowUpAnimationListener( position ) );
                convertView.startAnimation( rowUpAnim );
            }
            else if ( firstUser != null &&
                    user.username.equals( firstUser.username ) && position == 0 )
            {
                // End of the chain: the move is finished, so the reordered list is stored.
                firstUser = null;
                YoApplication.getInstance().saveUsersList( "users", mUsers );
            }
            else if ( firstUser != null &&
                    position < mUsers.size() - 1 &&
                    mUsers.get( position + 1 ).username.equals( firstUser.username ) )
            {
                // The row just above the moving user plays row_down, so the two appear to swap
                // places.
                rowDownAnim = AnimationUtils.loadAnimation( mMainActivity, R.anim.row_down );
                convertView.startAnimation( rowDownAnim );
            }
            else
            {
                // Clears any animation a recycled view carried over from its previous position.
                convertView.setAnimation( null );
            }

            // The duplicate user is scrolled into view and shaken; while a shake runs, every other
            // row drops its animation, including a row_up or row_down started above.
            if ( shakeUsername != null && user.username.equals( shakeUsername ) )
            {
                mMainActivity.moveToPosition( position, null );
                convertView.startAnimation( shakeAnim );
            }
            else if ( shakeStarted )
            {
                convertView.setAnimation( null );
            }

            // Only the first holder seen for a user is kept; later binds to other views do not
            // replace it.
            if ( user.viewHolder == null )
            {
                user.viewHolder = holder;
            }
            if ( notifyListener != null && notifyListener.position == position )
            {
                notifyListener.onNotifyFinished();
            }

            v = convertView;
        }
        else
        {
            // The add-friends flipper is inflated once and then returned on every later call.
            if ( addFriendsView == null )
            {
                setupAddFriendsView();
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT );
                addFriendsView.setLayoutParams( layoutParams );
            }
            v = addFriendsView;
        }

        return v;
    }

    /**
     * Uses the application's input manager and the given view's window token, with no flags.
     */
    public static void hideKeyboard( View view )
    {
        InputMethodManager inputManager = ( InputMethodManager )
                YoApplication.getInstance().getSystemService( Context.INPUT_METHOD_SERVICE );
        inputManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * Starts the row-up chain; getView does the moving on the rebinds that follow.
     */
    private void moveFriendToFirst( User aUser )
    {
        firstUser = aUser;
        notifyDataSetChanged();
    }

    /**
     * Reports the user's current index to the listener without touching mUsers; removal is left to
     * the listener, and an absent user gives -1.
     */
    private void removeUser( User aUser )
    {
        if ( mListener != null )
            mListener.onUserDeleted( mUsers.indexOf( aUser ) );
    }

    /**
     * Out-of-range indexes are ignored. The user is removed and the list saved; when blocking, the
     * user is added to the blocked list and the server block call is made only if the user is not
     * already there, and the blocked list is saved either way.
     */
    public void removeItem( int aIndex, boolean shouldBlock )
    {

        if ( aIndex >= 0 && aIndex < mUsers.size() )
        {
            User aUser = mUsers.remove( aIndex );
            YoApplication.getInstance().saveUsersList( "users", mUsers );

            if ( shouldBlock )
            {
                ArrayList<User> blockedUsersList = YoApplication.getInstance().
                        getUsersList( "blockUsers" );
                if ( !blockedUsersList.contains( aUser ) )
                {
                    blockedUsersList.add( aUser );
                    ParseManager.getInstance().block( aUser.username, null );
                }
                YoApplication.getInstance().saveUsersList( "blockUsers", blockedUsersList );
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Checks the stored name list, not mUsers. A known name triggers the shake on its row; a new
     * name is appended as the last user and saved. Both paths refresh the list and the activity's
     * swipe adapter.
     */
    public void addUser( String aUserName )
    {
        if ( YoApplication.getInstance().getUsersStrList( "users" ).contains( aUserName ) )
        {
            shakeAnim = AnimationUtils.loadAnimation( mMainActivity, R.anim.shake );
            shakeAnim.setAnimationListener( new ShakeAnimationListener() );
            shakeUsername = aUserName;
            shakeStarted = true;
        }
        else
        {
            mUsers.add( mUsers.size(), new User( aUserName ) );
            YoApplication.getInstance().saveUsersList( "users", mUsers );
        }
        notifyDataSetChanged();
        mMainActivity.updateSwipeAdapter();
    }

    /**
     * Clearing all three fields at the end stops later binds from re-shaking or clearing row
     * animations.
     */
    private class ShakeAnimationListener implements Animation.AnimationListener
    {
        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            shakeAnim = null;
            shakeUsername = null;
            shakeStarted = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    }

    /**
     * Takes the tapped row's user and resolves its targets. YOALL sends to every user that is not
     * reserved and has no "+" in its name, so groups are skipped. YORANDOM sends to one random
     * non-reserved user. A name containing "+" with more than one character sends to each member
     * found by name. Anything else, including a lone "+", is sent to directly.
     */
    public void createPushUser( int index )
    {
        User aUser = mUsers.get( index );
        if ( aUser.username.equals( YOALL ) )
        {
            for ( User usr : mUsers )
            {
                if ( !isDefinedUSer( usr ) && !usr.username.contains( "+" ) )
                {
                    sendYo( usr );
                }
            }
        }
        else if ( aUser.username.equals( YORANDOM ) )
        {
            // Counts reserved entries so the random pick runs only when some other user exists;
            // e.g. [YOALL, YORANDOM, alice] gives 2, and 3 > 2, so draws repeat until alice comes
            // up.
            int definedUsersNum = 0;
            if ( YoApplication.getInstance().getUsersStrList( "users" ).contains( YOALL ) )
                definedUsersNum++;
            if ( YoApplication.getInstance().getUsersStrList( "users" ).contains( YORANDOM ) )
                definedUsersNum++;
            // A "+" entry is counted in the list the pick draws from: a stored one is not loaded.
            for ( User usr : mUsers )
            {
                if ( usr.username.equals( "+" ) )
                    definedUsersNum++;
            }

            if ( mUsers.size() > definedUsersNum )
            {
                User randomUSer = getRandomUSer();
                while ( isDefinedUSer( randomUSer ) )
                {
                    randomUSer = getRandomUSer();
                }
                sendYo( randomUSer );
            }
        }
        else if ( aUser.username.contains( "+" ) && aUser.username.length() > 1 )
        {
            // Case that we have several usernames joined by "+"
            String[] usersStr = aUser.username.split( "\\+" );
            // Find the user objects from this string

            for ( String userStr : usersStr )
            {
                // Every user whose name matches is sent to; the busy flag in sendYo stops a second
                // send to a user still waiting for a result.
                for ( User u : mUsers )
                {
                    if ( u.username.equals( userStr ) )
                    {
                        sendYo( u );
                    }
                }
            }


        }
        else
        {
            sendYo( aUser );
        }
    }


    /**
     * Blanks the name and shows the progress bar, so the row shows only a spinner while the
     * request is out.
     */
    private void sendYo( User aUser )
    {

        // The flag stays set until the delayed reset in SendYoListener runs. Taps during a
        // send and its 2 s result display are ignored.
        if ( !aUser.isCurrentlyBeingYoed )
        {
            aUser.isCurrentlyBeingYoed = true;
            aUser.pbVisibility = ViewGroup.VISIBLE;
            aUser.textName = "";
            notifyDataSetChanged();

            // send the object name that represents a PUSH to a specific user
            ParseManager.getInstance().sendYo( aUser.username, new SendYoListener( aUser ) );
        }
        else
        {
            Log.d( TAG, "User " + aUser.username + " is already being sent a Yo." );
        }

    }


    /**
     * Draws uniformly over the whole list, reserved entries included, so callers must filter; a
     * new Random is made for each draw.
     */
    private User getRandomUSer()
    {
        Random rand = new Random();
        int rndIndex = rand.nextInt( mUsers.size() );
        return mUsers.get( rndIndex );
    }

    /**
     * Reserved entries are YOALL, YORANDOM and the lone "+" row.
     */
    private boolean isDefinedUSer( User aUser )
    {
        return aUser.username.equals( YOALL ) ||
                aUser.username.equals( YORANDOM ) || aUser.username.equals( "+" );
    }


    /**
     * Handles the sendYo result in three ways, each showing the outcome now and acting on it after
     * 2000 ms through the handler.
     */
    private class SendYoListener implements FunctionCallback< String >
    {

        private User targetUser;

        public SendYoListener( User aTargetUser )
        {
            targetUser = aTargetUser;
        }

        @Override
        public void done( String s, ParseException e )
        {
            if ( e != null )
            {
                Log.e( TAG, "error " + e );
                String errorMessage = e.getMessage();
                // A known error shows the message in the long-text size, then asks the listener to
                // delete the user after 2 s; the busy flag is left set, as the row is expected to
                // go.
                if ( ERROR_NO_SUCH_USER.equalsIgnoreCase( errorMessage ) ||
                        ERROR_BLOCKED.equalsIgnoreCase( errorMessage ) )
                {
                    targetUser.pbVisibility = View.GONE;
                    targetUser.textName = errorMessage;
                    targetUser.useCustomTextSize = true;
                    notifyDataSetChanged();
                    handler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeUser( targetUser );
                        }
                    }, 2000 );
                }
                else
                {
                    // Any other error shows the "failed" string, reports the sender, target and
                    // message, and after 2 s restores the name and clears the busy flag so the
                    // user can be tapped again.
                    targetUser.textName = mMainActivity.getString( R.string.failed );
                    String myUsername = YoApplication.getInstance().getSavedUsername();
                    String sentryMsg = "Failed YO: " + myUsername + " -> " +
                            targetUser.username + ", " + e.getMessage();
                    YoApplication.getInstance().reportSentryMsg( sentryMsg );
                    targetUser.pbVisibility = View.GONE;
                    notifyDataSetChanged();
                    handler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            targetUser.textName = targetUser.username;
                            targetUser.isCurrentlyBeingYoed = false;
                            notifyDataSetChanged();
                        }
                    }, 2000 );
                }
            }
            else
            {
                // Success shows "SENT!", reports the send, and after 2 s restores the name and
                // starts moving the user to the top.
                targetUser.textName = "SENT!";
                String myUsername = YoApplication.getInstance().getSavedUsername();
                String sentryMsg = "Sent YO: " + myUsername + " -> " + targetUser.username;
                YoApplication.getInstance().reportSentryMsg( sentryMsg );
                targetUser.pbVisibility = View.GONE;
                notifyDataSetChanged();

                handler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        targetUser.textName = targetUser.username;
                        moveFriendToFirst( targetUser );
                        targetUser.isCurrentlyBeingYoed = false;
                    }
                }, 2000 );
            }
        }
    }

    /**
     * The listener receives delete and block requests as positions in mUsers.
     */
    public void setListener( OnUsersListAdapterListener aListener )
    {
        mListener = aListener;
    }

    /**
     * Ignored while the back buttons are already shown. A rightward or zero delta resets both
     * layers; a leftward one slides the row left and places the button panel just behind its right
     * edge. For example, width 600 and delta -150 put the row at -150 and the panel at 450.
     */
    @Override
    public void handleMove( float deltaX, View viewToMove )
    {
        final ViewHolder holder = ( ( ViewHolder ) viewToMove.getTag() );
        if ( !holder.areBackButtonsVisible() )
        {
            if ( deltaX >= 0 )
            {
                holder.backButtonsLayout.setVisibility( View.GONE );
                ViewHelper.setTranslationX( holder.backButtonsLayout, 0 );
                ViewHelper.setTranslationX( holder.rowLayout, 0 );
            }
            else
            {
                holder.backButtonsLayout.setVisibility( View.VISIBLE );
                ViewHelper.setTranslationX( holder.backButtonsLayout, viewToMove.getWidth() + deltaX );
                ViewHelper.setTranslationX( holder.rowLayout, deltaX );
            }
        }
    }

    /**
     * Finishes a swipe: the row animates open or closed over the given time, cast to int, and
     * isBeingDeleted records the result so later binds show the same layer.
     */
    @Override
    public void handleUpEvent( final View viewToMove, final boolean shouldClip, long animationTime )
    {
        final ViewHolder holder = ( ( ViewHolder ) viewToMove.getTag() );
        AnimationManager.animateUserRow( holder, shouldClip, ( int ) animationTime );
        User user = mUsers.get( holder.mUserIndex );
        user.isBeingDeleted = shouldClip;

        // Delete and block are wired only when the row stays open; both read mUserIndex at click
        // time, not at swipe time.
        if ( shouldClip )
        {
            holder.deleteButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( mListener != null )
                    {
                        mListener.onUserDeleted( holder.mUserIndex );
                    }
                }
            } );

            holder.blockButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( mListener != null )
                    {
                        mListener.onUserBlocked( holder.mUserIndex );
                    }
                }
            } );
        }
    }

    /**
     * Builds the add-friends flipper: a label child and a username input child, flipped on tap and
     * flipped back after an entry.
     */
    private void setupAddFriendsView()
    {
        LayoutInflater vi = ( LayoutInflater ) mMainActivity.getSystemService
                ( Context.LAYOUT_INFLATER_SERVICE );

        View self = vi.inflate( R.layout.add_friends_button_layout, null );
        addFriendsView = ( ViewFlipper ) self.findViewById( R.id.viewFlipper );
        final TextView addTV = ( TextView ) addFriendsView.findViewById( R.id.add );
        final EditText username = ( EditText ) addFriendsView.findViewById( R.id.username );

        // A freshly inflated view has not been laid out, so flipperHeight is 0 here. The padding is then a
        // quarter of the row height, e.g. 160 gives 40.
        int flipperHeight = addFriendsView.getHeight();
        int rowHeight = YoApplication.getInstance().getRowHeight();

        int padding = Math.abs( rowHeight - flipperHeight ) / 4;
        username.setPadding( 0, padding, 0, padding );

        // Support enter action, simulating Add
        username.setImeActionLabel( "Add", KeyEvent.KEYCODE_ENTER );

        Typeface font = YoApplication.getInstance().getAppFont();
        username.setTypeface( font );
        addTV.setHeight( rowHeight );

        // The enter action adds whatever was typed, clears the field and flips back to the label;
        // returning false lets default handling continue.
        username.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                addUser( username.getText().toString() );
                v.setText( "" );
                resetAddFriendsView();
                return false;
            }
        } );


        YoUtils.usernameEditText( username );

        // Tapping the label flips to the input with slide-up animations, focuses it, and asks for
        // the soft keyboard implicitly.
        addFriendsView.setOnClickListener( new OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                addFriendsView.setInAnimation( mMainActivity, R.anim.slide_in_bottom );
                addFriendsView.setOutAnimation( mMainActivity, R.anim.slide_out_top );
                addFriendsView.showNext();
                username.requestFocus();
                InputMethodManager imm = ( InputMethodManager ) mMainActivity
                        .getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( username, InputMethodManager.SHOW_IMPLICIT );
            }
        } );
    }

    /**
     * Needs getView to have built the flipper first, since it simulates a tap on that view.
     */
    public void activateAddFriendsView()
    {
        addFriendsView.performClick();
    }

    /**
     * Acts only while the input child (index 1) is shown: it hides the keyboard and flips onward
     * with the reverse slide animations.
     */
    public void resetAddFriendsView()
    {
        if ( addFriendsView != null && addFriendsView.getDisplayedChild() == 1 )
        {
            hideKeyboard( addFriendsView.findViewById( R.id.username ) );
            addFriendsView.setInAnimation( mMainActivity, R.anim.slide_in_top );
            addFriendsView.setOutAnimation( mMainActivity, R.anim.slide_out_bottom );
            addFriendsView.showNext();
        }
    }

    /**
     * Both callbacks pass positions in the adapter's user list, taken from the row's holder.
     */
    public interface OnUsersListAdapterListener
    {
        public void onUserDeleted( int index );

        public void onUserBlocked( int index );
    }

    /**
     * getView calls onNotifyFinished when it binds the row at this position; the default of -1
     * matches no row.
     */
    private abstract class NotifyDataChangedListener
    {
        public int position = -1;

        public NotifyDataChangedListener( int position )
        {
            this.position = position;
        }

        public abstract void onNotifyFinished();
    }

    /**
     * Moves the user one place up once the row_up animation ends.
     */
    private class RowUpAnimationListener implements Animation.AnimationListener
    {
        int currentPosition;

        public RowUpAnimationListener( int position )
        {
            currentPosition = position;
        }

        @Override
        public void onAnimationStart( Animation animation )
        {

        }

        @Override
        public void onAnimationEnd( Animation animation )
        {

            // The user is inserted a place higher before the old copy is removed; e.g. p = 3 on
            // [a,b,c,d] gives [a,b,d,c,d], then removing index 4 leaves [a,b,d,c].
            mUsers.add( currentPosition - 1, mUsers.get( currentPosition ) );
            mUsers.remove( currentPosition + 1 );
            notifyDataSetChanged();
        }

        @Override
        public void onAnimationRepeat( Animation animation )
        {

        }
    }
}
