/*
 * Calendar decorator that puts a small coloured dot under each day held in its set. The set can be
 * changed after construction, and shouldDecorate looks up the current set.
 */
package com.talrara.apps.homework.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class EventDecorator implements DayViewDecorator {

	private int color;
	private HashSet<CalendarDay> dates;

	public EventDecorator(int color, Collection<CalendarDay> dates) {
		this.color = color;
		// The given collection is copied into a new set, so later changes to the caller's
		// collection do not affect it. Repeated days collapse into one entry, and lookups in
		// shouldDecorate are by hash.
		this.dates = new HashSet<>(dates);
	}

	public void add(CalendarDay day){
		dates.add(day);
	}

	public void addAll(List<CalendarDay> days){
		dates.addAll(days);
	}

	public void remove(CalendarDay day){
		dates.remove(day);
	}

	public void clear(){
		dates.clear();
	}

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		return dates.contains(day);
	}

	@Override
	public void decorate(DayViewFacade view) {
		// Dot radius of 5 in the given colour.
		view.addSpan(new DotSpan(5.0F, color));
	}
}
