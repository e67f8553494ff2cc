/*
 * Dialog with three NumberPickers for year, month and day. The day picker's upper bound follows
 * the chosen year and month. Confirm passes the three values as strings to the OnBirthListener,
 * and then the dialog closes.
 */
package com.dorviria.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.dorviria.wy93sy.R;

import java.util.Calendar;

/**
 * 选择生日：年、月、日三个滚轮，确定后交给 OnBirthListener
 */
public class ChangeBirthDialog extends Dialog implements View.OnClickListener {
	private NumberPicker wv_birth_year, wv_birth_month, wv_birth_day;
	private OnBirthListener onBirthListener;

	public ChangeBirthDialog(Context context) {
		super(context, R.style.MyDialogStyle);
		setContentView(R.layout.activity_select_birthday);
		wv_birth_year = (NumberPicker) findViewById(R.id.wv_birth_year);
		wv_birth_month = (NumberPicker) findViewById(R.id.wv_birth_month);
		wv_birth_day = (NumberPicker) findViewById(R.id.wv_birth_day);
		wv_birth_year.setMinValue(1900);
		// Years run from 1900 up to the current year.
		wv_birth_year.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
		wv_birth_month.setMinValue(1);
		wv_birth_month.setMaxValue(12);
		wv_birth_day.setMinValue(1);
		wv_birth_day.setMaxValue(31);
		// 年、月变了，当月的天数跟着变
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				setDays();
			}
		};
		wv_birth_year.setOnValueChangedListener(changeListener);
		wv_birth_month.setOnValueChangedListener(changeListener);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancle).setOnClickListener(this);
	}

	/**
	 * 初始选中的日期，month 从 1 起
	 */
	public void setDate(int year, int month, int day) {
		// setValue does not fire the change listener, so setDays is called directly, and before
		// the day is set so the day lands in the right range.
		wv_birth_year.setValue(year);
		wv_birth_month.setValue(month);
		setDays();
		wv_birth_day.setValue(day);
	}

	/**
	 * Calendar months are 0-based, hence month - 1. For example, 2024 with month 2 gives 29 and
	 * 2023 with month 2 gives 28. Lowering the maximum also pulls a larger chosen day down to it.
	 */
	private void setDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(wv_birth_year.getValue(), wv_birth_month.getValue() - 1, 1);
		wv_birth_day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setBirthdayListener(OnBirthListener onBirthListener) {
		this.onBirthListener = onBirthListener;
	}

	@Override
	public void onClick(View v) {
		// Values are unpadded, so March gives "3"; cancel, or confirm with no listener set, only
		// dismisses.
		if (v.getId() == R.id.confirm && onBirthListener != null) {
			onBirthListener.onClick(String.valueOf(wv_birth_year.getValue()),
					String.valueOf(wv_birth_month.getValue()), String.valueOf(wv_birth_day.getValue()));
		}
		dismiss();
	}

	public interface OnBirthListener {
		void onClick(String year, String month, String day);
	}
}
