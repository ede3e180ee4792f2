/*
 * Holds the three values of one popup entry, fixed at construction; QuickAction builds a button
 * from the title and icon and reports the action id when that button is clicked.
 */
package com.welnofen.rokujuice;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id handed back on a click, a title and an icon.
 */
public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() { return actionId; }
	public String getTitle() { return title; }
	public Drawable getIcon() { return icon; }
}
