/*
 * Runs a three-slide AppIntro2 tutorial that closes on Done, on Skip, or when the user drags while
 * on the last slide. A page-change listener shares the draggingOnLastPage flag between its
 * scroll-state and scroll callbacks.
 */
package com.lannolix.eprintgo.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntro2;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.TutorialFragment;

/**
 * Tutorial Activity.
 */
public class TutorialActivity extends AppIntro2 {
	private static final String TAG = "TutorialActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		TutorialFragment tutorialFragment1 = TutorialFragment.newInstance(R.layout.fragment_tutorial_step1);
		TutorialFragment tutorialFragment2 = TutorialFragment.newInstance(R.layout.fragment_tutorial_step2);
		TutorialFragment tutorialFragment3 = TutorialFragment.newInstance(R.layout.fragment_tutorial_step3);

		addSlide(tutorialFragment1);
		addSlide(tutorialFragment2);
		addSlide(tutorialFragment3);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Set by onPageScrollStateChanged and read by onPageScrolled.
			boolean draggingOnLastPage = false;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.i(TAG, "onPageScrolled: " + Integer.toString(position) + ", " + Float.toString(positionOffset) + ", " + Float.toString(positionOffsetPixels));
				// Position 2 is the third and last slide, so any scroll reported while the user
				// drags there closes the tutorial.
				if (position == 2 && draggingOnLastPage) {
					finish();
				}
			}

			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.i(TAG, "onPageScrollStateChanged");
				// State 1 is ViewPager.SCROLL_STATE_DRAGGING; any other state, or any other page,
				// clears the flag.
				if (pager.getCurrentItem() == 2 && state == 1){
					draggingOnLastPage = true;
				} else {
					draggingOnLastPage = false;
				}
			}
		});
	}

	@Override
	public void onDonePressed(@Nullable Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		Log.i(TAG, "onDone");
		finish();
	}

	@Override
	public void onSkipPressed(@Nullable Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		finish();
	}
}
