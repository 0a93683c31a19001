/*
 * Sets up a ViewPager over TestFragmentAdapter and publishes the running activity through a static
 * field. Fragments and adapters can then reach it without having a reference passed in.
 */
package com.solvefen.sequencemanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.solvefen.R;

/**
 * The scenes screen of a screenplay: the pages preview, scene list and statistics. The fragments
 * reach the running screen through getContext() and getActivity().
 */
public class Secuencias extends FragmentActivity {

	private static Activity mActivity;

	public static Context getContext() {
		return mActivity;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else: TestFragmentAdapter reads its titles through getContext().
		mActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_seq);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TestFragmentAdapter(getSupportFragmentManager()));
		// Opens on the page at index 1, the second one, rather than the first.
		pager.setCurrentItem(1);
	}
}
