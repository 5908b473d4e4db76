/*
 * Holds a year and a quarter and derives from them the neighbouring years, the quarter's three
 * month-start dates and their formatted names. Every mover changes the year or the quarter and
 * then calls update, which recomputes all public fields. Callers must therefore read the fields
 * after each move.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;

import hirondelle.date4j.DateTime;

/**
 * The year and quarter the tablet calendar shows: the years before and after it, and the first
 * day and German name of each of the quarter's three months. It starts at today's quarter.
 */
public class CalendarView {

    public int year;
    public int previousYear;
    public int nextYear;
    public int quarter;

    public String firstMonth;
    public String secondMonth;
    public String thirdMonth;

    public DateTime firstMonthDate;
    public DateTime secondMonthDate;
    public DateTime thirdMonthDate;

    public CalendarView() {

        DateTime today = DateTime.today(App.DEVICE_TIMEZONE);
        year = today.getYear();
        // Example: August is month 8, so (8 - 1) / 3 + 1 gives quarter 3.
        quarter = (today.getMonth() - 1) / 3 + 1;
        update();
    }

    /**
     * Moves to the year before, keeping the quarter.
     */
    public void getPreviousYear() {

        year--;
        update();
    }

    /**
     * Moves to the year after, keeping the quarter.
     */
    public void getNextYear() {

        year++;
        update();
    }

    /**
     * Moves to quarter 1 to 4 of the same year.
     */
    public void getQuarter(int quarter) {

        this.quarter = quarter;
        update();
    }

    private void update() {

        previousYear = year - 1;
        nextYear = year + 1;
        // Quarter 3 gives month 7, so the dates are the first of July, August and September;
        // quarter must be 1 to 4 so that month + 2 stays within 12.
        int month = (quarter - 1) * 3 + 1;
        firstMonthDate = DateTime.forDateOnly(year, month, 1);
        secondMonthDate = DateTime.forDateOnly(year, month + 1, 1);
        thirdMonthDate = DateTime.forDateOnly(year, month + 2, 1);
        firstMonth = firstMonthDate.format(API.displayMonthFormat, API.locale);
        secondMonth = secondMonthDate.format(API.displayMonthFormat, API.locale);
        thirdMonth = thirdMonthDate.format(API.displayMonthFormat, API.locale);
    }
}
