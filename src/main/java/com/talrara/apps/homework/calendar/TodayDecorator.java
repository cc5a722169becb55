/*
 * Calendar decorator that draws the today_ring drawable behind the current day.
 */
package com.talrara.apps.homework.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talrara.apps.homework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class TodayDecorator implements DayViewDecorator {

	private final Drawable backgroundDrawable;
	private final CalendarDay today;

	public TodayDecorator(Context context) {
		// Today is fixed when the decorator is built, so a decorator that lives past midnight
		// keeps marking the earlier day.
		today = CalendarDay.today();

		// One drawable instance is loaded once and handed to every matching day.
		backgroundDrawable = context.getResources().getDrawable(R.drawable.today_ring);
	}

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		return today.equals(day);
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.setBackgroundDrawable(backgroundDrawable);
	}
}
