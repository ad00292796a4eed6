/*
 * Callback pair used by ParseManager's account calls: OnComplete on success, OnFaliure on error.
 */
package com.yo.managers;

import com.parse.ParseException;

import java.util.List;

public abstract class ParseQueryListener {
	 public abstract void OnComplete(List<String> contacts);
	 public abstract void OnFaliure(ParseException e);
}
