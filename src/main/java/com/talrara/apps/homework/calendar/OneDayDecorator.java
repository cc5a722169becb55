/*
 * Calendar decorator that bolds the text of a single day. It starts on today's date and can be
 * moved with setDate.
 */
package com.talrara.apps.homework.calendar;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Date;

public class OneDayDecorator implements DayViewDecorator {

	private CalendarDay date;

	public OneDayDecorator() {
		date = CalendarDay.today();
	}

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		// The null guard keeps day.equals from being reached while no date is set.
		return date != null && day.equals(date);
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.addSpan(new StyleSpan(Typeface.BOLD));
	}

	public void setDate(Date date) {
		// The Date is converted to a CalendarDay, so only the day counts for matching, not the
		// time.
		this.date = CalendarDay.from(date);
	}
}
