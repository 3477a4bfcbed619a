/*
 * Replacement for CWAC TouchListView (com.commonsware.cwac.tlv.TouchListView), which no registry
 * serves: a ListView whose rows can be dragged onto another row, reported to the DropListener
 * with both positions, and swiped sideways, reported to the RemoveListener with the swiped row.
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
	private RemoveListener removeListener;
	private int downPosition = INVALID_POSITION;
	private float downX;
	private float downY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
			float dx = Math.abs(ev.getX() - downX);
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (dx > getWidth() / 3 && dx > 2 * Math.abs(ev.getY() - downY)) {
				if (removeListener != null) {
					removeListener.remove(downPosition);
				}
			} else if (to != INVALID_POSITION && to != downPosition && dropListener != null) {
				dropListener.drop(downPosition, to);
			}
			downPosition = INVALID_POSITION;
		}
		return handled;
	}
}
