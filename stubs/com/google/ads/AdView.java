/*
 * Plain stand-in for the ad service's banner view: it shows no ad, and loadAd does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always 0 by 0, so the view takes no room, unlike the SDK's banner, which is sized to its
		// ad.
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
	}
}
