/*
 * Stand-in for the TouchListView drag-and-drop list widget, which no package registry serves.
 * Written from its callers (sequencemanager.Guion, dialogmanager.Dialogos): a ListView whose rows
 * are dragged by their left edge (the grab zone, a fifth of the row's width) and dropped onto
 * another row. The project's list layouts ask for no removal, so a sideways drag removes nothing
 * and the remove listener is taken but never called.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < getWidth() / 5) {
			dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (dragFrom != INVALID_POSITION && dragFrom < getCount() - getFooterViewsCount()) {
				return true;
			}
			dragFrom = INVALID_POSITION;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		// Unlike the real TouchListView, which floats a copy of the dragged row under the finger
		// and moves the other rows as it goes, this stub draws nothing during the drag and acts
		// only on release.
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			int to = pointToPosition(getWidth() / 10, (int) ev.getY());
			if (to == INVALID_POSITION) {
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			if (to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
		}
		return true;
	}
}
