package com.jalvero;

import android.view.View;

import com.jalvero.data.UserType;

public class User 
{	
	public static int usersCount = 0;
	/**
	 * Hands out colour indexes round-robin across all users created in the process. For example,
	 * the tenth user (count 9) gets 9 % 8 = 1.
	 */
	private static int generateNewUserIndex()
	{
		int newUserIndex = usersCount;
		usersCount++;
		return newUserIndex % YoApplication.NUMBER_OF_COLORS;
	}
	
	public String username;
	public int colorIndex;
	public boolean isCurrentlyBeingYoed;
	public int nameVisibility = View.VISIBLE;
	public int pbVisibility = View.GONE;
	
	public String textName;
	public boolean isBeingDeleted;
	public ViewHolder viewHolder;
	public boolean useCustomTextSize;
	
	public User(String username)
	{
		this.username = username;
		textName = username;
		colorIndex = User.generateNewUserIndex();
	}

	/** INVALID unless the name is letters (capitals), digits and underscores. */
	public UserType getType()
	{
		return username != null && username.matches("[A-Z0-9_]+") ? UserType.USER : UserType.INVALID;
	}

	/** Forgets the users made so far: colours start again from the first. */
	public static void clearAll()
	{
		usersCount = 0;
	}
}
