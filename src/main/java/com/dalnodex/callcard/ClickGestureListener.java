/*
 * Joins a view touch listener and GestureDetector callbacks in one object; subclasses supply
 * onTouch and override only the gestures they use.
 */
package com.dalnodex.callcard;

import android.view.GestureDetector;
import android.view.View;

/**
 * Base of the list rows' gesture listeners: a touch listener that also takes the gestures its
 * GestureDetector finds (tap, fling, long press).
 */
public abstract class ClickGestureListener extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener {

	public ClickGestureListener() {
	}
}
