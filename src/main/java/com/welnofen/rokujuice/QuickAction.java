/*
 * Keeps the items in a list and, in the same order, one button per item in the LinearLayout that
 * is the popup's content. Each button's handler keeps the item and the position it was added at.
 * It looks up the listener only at click time, so the listener may be set before or after the
 * items are added.
 */
package com.welnofen.rokujuice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A small popup of action items, shown below the view it is anchored at. A tap on an item closes
 * it and calls back with the item's position and action id.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final LinearLayout mTrack;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		// The last argument makes the popup focusable, and both sizes wrap the buttons.
		super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mTrack = (LinearLayout) getContentView();
		mTrack.setBackgroundColor(0xEE333333);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		final int pos = mItems.size();
		mItems.add(item);
		Button b = new Button(mTrack.getContext());
		b.setText(item.getTitle());
		b.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed before the callback runs, and also when no listener is
				// set.
				dismiss();
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
			}
		});
		mTrack.addView(b);
	}

	public ActionItem getActionItem(int pos) {
		return mItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
