/*
 * A WebView that, on each touch event, asks its parent views not to intercept the rest of the
 * gesture, so enclosing containers do not take over scrolling inside the page, and then handles
 * the event normally.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchWebView extends WebView {

	public TouchWebView(Context context) {
		super(context);
	}

	public TouchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

}
