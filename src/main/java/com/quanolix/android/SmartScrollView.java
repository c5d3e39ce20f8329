/*
 * Lets touch-aware children inside the scroll view keep a drag to themselves. On a down event it
 * walks the view tree to the Child under the finger, and if that Child's shouldScroll returns
 * false it records the pointer in dragging. While dragging is set, both intercept and touch
 * handling skip the scroll view. dragging is cleared when an up-type event for that pointer
 * arrives.
 */
package com.quanolix.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {
	public interface Child {
		boolean shouldScroll();
	}

	/**
	 * -1 means no drag is held by a child; otherwise it holds the masked pointer bits of the down
	 * event that started the drag.
	 */
	private int dragging = -1;

	public SmartScrollView (Context context) {
		super(context);

		setFillViewport(true);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		int pointer = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK);
		if (action == MotionEvent.ACTION_DOWN) {
			if (dragging == -1) {
				Child child = findChildAt(this, ev.getX(), ev.getY());
				if (child != null && !child.shouldScroll()) {
					// Only a down event that lands on a Child refusing to scroll claims the
					// gesture.
					dragging = pointer;
				}
			}
		}
		else if (action != MotionEvent.ACTION_MOVE) {
			// Any action other than down or move for the recorded pointer, such as up or cancel,
			// ends the drag.
			if (dragging == pointer) {
				dragging = -1;

				return false;
			}
		}

		return (dragging == -1 ? super.onInterceptTouchEvent(ev) : false);
	}

	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		return (dragging == -1 ? super.onTouchEvent(ev) : false);
	}

	private static Child findChildAt (ViewGroup parent, float x, float y) {
		if (parent instanceof ScrollView) {
			ScrollView scrollView = (ScrollView)parent;
			// Moves the touch point into content space: a touch at y 100 with scrollY 300 is
			// tested at y 400.
			x = x + (float)scrollView.getScrollX();
			y = y + (float)scrollView.getScrollY();
		}

		for (int i=0,n=parent.getChildCount();i < n;i++) {
			View child = parent.getChildAt(i);
			if (x < child.getLeft() || x > child.getRight() || y < child.getTop() || y > child.getBottom()) {
				continue;
			}
			if (child instanceof Child) {
				return (Child)child;
			}
			// A plain view under the point ends the whole search, without checking later siblings.
			if (!(child instanceof ViewGroup)) {
				return null;
			}

			// Coordinates are shifted into the child's own space before going deeper.
			Child found = findChildAt((ViewGroup)child, x - child.getLeft(), y - child.getTop());
			if (found != null) {
				return found;
			}
		}

		return null;
	}
}
