/*
 * A number picker that keeps one integer clamped to a range, shown in a text field between
 * increment and decrement buttons. The buttons and a typed in-range number go through
 * changeCurrent, which reports real changes to the listener. setCurrent and setRange only clamp
 * and redraw, so programmatic changes are not reported.
 */
package com.dranotia.controls.numberpicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number picker: an increment button, the value and a decrement button. The buttons step the
 * value within the range, a typed value within it is taken as it is typed, and every change is
 * reported to the listener.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final EditText mText;
	private int mStart = 0;
	private int mEnd = 99;
	private int mCurrent;
	private OnChangedListener mListener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mText = (EditText) findViewById(R.id.timepicker_input);
		findViewById(R.id.increment).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clamping in changeCurrent makes a step past either end a no-op, with no listener
				// call; at 99, increment stays at 99.
				changeCurrent(mCurrent + 1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeCurrent(mCurrent - 1);
			}
		});
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					int typed = Integer.parseInt(s.toString());
					// A typed number outside the range leaves the current value unchanged and the
					// text as typed.
					if (typed >= mStart && typed <= mEnd) {
						changeCurrent(typed);
					}
				} catch (NumberFormatException e) {
					// an empty or partial entry keeps the current value
				}
			}
		});
		// Runs after the watcher is attached, so writing "0" into the field also passes through
		// afterTextChanged without a change being reported.
		setCurrent(0);
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Re-clamps the held value to the new bounds without notifying the listener; 75 becomes 59
		// after setRange(0, 59).
		setCurrent(mCurrent);
	}

	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		// updateView sets mCurrent before writing the text, so the watcher's changeCurrent sees no
		// change.
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	private void changeCurrent(int current) {
		int old = mCurrent;
		setCurrent(current);
		// The listener fires only when clamping produced a different value.
		if (mListener != null && old != mCurrent) {
			mListener.onChanged(this, old, mCurrent);
		}
	}

	private void updateView() {
		String value = String.valueOf(mCurrent);
		// The comparison ends the watcher loop: typing "05" becomes "5", which parses to the same
		// value and is not written again.
		if (!value.equals(mText.getText().toString())) {
			mText.setText(value);
		}
	}
}
