/*
 * A duration picker built from three NumberPicker children for hours, minutes and seconds, whose
 * current values are combined into milliseconds.
 */
package com.dranotia.controls.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dranotia.controls.numberpicker.NumberPicker;

/**
 * A duration picker made of three number pickers: hours, minutes and seconds.
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private final NumberPicker secondPicker;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_picker, this, true);
		hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		minutePicker = (NumberPicker) findViewById(R.id.minutePicker);
		secondPicker = (NumberPicker) findViewById(R.id.secondPicker);
		// Each field is clamped on its own, so no value carries over; setTime(0, 75, 0) gives 59
		// minutes.
		hourPicker.setRange(0, 99);
		minutePicker.setRange(0, 59);
		secondPicker.setRange(0, 59);
	}

	public void setTime(int hours, int minutes, int seconds) {
		hourPicker.setCurrent(hours);
		minutePicker.setCurrent(minutes);
		secondPicker.setCurrent(seconds);
	}

	public long getTimeInMilliseconds() {
		// The long literals keep the arithmetic in long; for 1 h 2 min 3 s, (1·60 + 2)·60 + 3 =
		// 3723 s, which is 3723000 ms.
		return ((hourPicker.getCurrent() * 60L + minutePicker.getCurrent()) * 60L + secondPicker.getCurrent()) * 1000L;
	}
}
