/*
 * FrameLayout subclass with no behaviour of its own; each constructor passes straight to the
 * matching FrameLayout one.
 */
package com.lannolix.eprintgo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MusicFrameLayout extends FrameLayout {

	public MusicFrameLayout(Context context) {
		super(context);
	}

	public MusicFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
