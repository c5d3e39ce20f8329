/*
 * A Google Maps SupportMapFragment whose view is wrapped in a transparent FrameLayout. The wrapper
 * calls a registered listener on every down or move touch before handing the event to the map, so
 * the owner can react while the map is being dragged.
 */
package com.quanolix.android.project;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports touches on the map, so that a scroll view holding the map can stop
 * taking the gesture while the map is panned.
 */
public class ScrollableSupportMapFragment extends SupportMapFragment {

	public interface OnTouchListener {
		void onTouch();
	}

	/**
	 * Null until setListener is called; until then touches are passed on without notice.
	 */
	private OnTouchListener listener;

	public static ScrollableSupportMapFragment newInstance() {
		return new ScrollableSupportMapFragment();
	}

	public void setListener(OnTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);

		// The wrapper sees every touch before the map does; the listener is only set once the map
		// is ready.
		FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				int action = event.getActionMasked();
				// Only down and move are reported; up and cancel are not.
				if (listener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
					listener.onTouch();
				}
				// The wrapper never consumes the event itself, so the map still gets every touch.
				return super.dispatchTouchEvent(event);
			}
		};
		wrapper.setBackgroundColor(Color.TRANSPARENT);
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.addView(mapView);
		return wrapper;
	}
}
