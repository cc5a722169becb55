package com.talrara.classroom

import com.alamkanak.weekview.WeekViewEvent

/**
 * A week-view event that also carries the HqClass it was made from, read back by the click
 * handler of HqClassScheduleActivity.
 */
class HqClassWeekViewEvent : WeekViewEvent() {
    var tag: Any? = null
}
