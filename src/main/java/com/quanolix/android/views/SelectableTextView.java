/*
 * Text view that, each time it is attached to a window, switches selectability off and back on if
 * it was selectable, so that selection works again after the view is re-attached.
 */
package com.quanolix.android.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

/**
 * Text view whose text stays selectable after the page holding it is detached and attached again.
 */
public class SelectableTextView extends AppCompatTextView {

	public SelectableTextView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Selection stops working once the view has been re-attached unless it is switched off and on.
		if (isTextSelectable()) {
			setTextIsSelectable(false);
			setTextIsSelectable(true);
		}
	}
}
