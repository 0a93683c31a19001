/*
 * Hosts two pages in a ViewPager: page 0 is the scene Preview and page 1 the Dialogos list. The
 * static mActivity lets other classes, such as EditorDeDialogo, reach this activity as a Context
 * to start the preview service.
 */
package com.solvefen.dialogmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.solvefen.R;

/**
 * The scene editor: the pages scene preview and the list of the scene's actions and dialogue.
 * The scene is the one the scenes screen stored in the preferences titulo, no_sec, idsecu and _id.
 */
public class DialogosActivity extends FragmentActivity {

	private static Activity mActivity;

	public static Context getContext() {
		return mActivity;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The field is assigned first, so the static getters return this instance for the rest of
		// its creation.
		mActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maineditor);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new Preview() : Dialogos.newInstance();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		// Opening on index 1 shows the list first; the preview is one swipe to the left.
		pager.setCurrentItem(1);
	}
}
