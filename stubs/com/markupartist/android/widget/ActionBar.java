/*
 * Plain stand-in for the markupartist ActionBar widget (the action bar for Android before API 11),
 * which no package registry serves. It holds what filemanager.barradeAccion calls: a title and
 * actions, each an intent started on click. The app only reaches it below API 11.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static class IntentAction implements Action {
		private final Context context;
		private final Intent intent;
		private final int drawable;

		public IntentAction(Context context, Intent intent, int drawable) {
			this.context = context;
			this.intent = intent;
			this.drawable = drawable;
		}

		public int getDrawable() {
			return drawable;
		}

		public void performAction(View view) {
			// A missing activity throws ActivityNotFoundException here, unlike the library's
			// IntentAction, which catches it and shows a toast.
			context.startActivity(intent);
		}
	}

	private final TextView title;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		title = new TextView(context);
		addView(title);
	}

	public void setTitle(int resid) {
		title.setText(resid);
	}

	public void addAction(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		addView(button);
	}
}
