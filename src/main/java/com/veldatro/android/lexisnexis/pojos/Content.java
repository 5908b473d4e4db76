package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.Model;

import hirondelle.date4j.DateTime;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * This Class is the basic Class to represent content.
 */
public class Content extends Model<Content> {

    public int id;
    public String title;
    public String teaser;
    public DateTime date;
    public DateTime modified;
    public int type;
    public boolean isBookmarked;
    public ArrayList<FieldOfLaw> fieldsOfLaw;
    public ArrayList<Topic> topics;

    final long ONE_HOUR = 60 * 60 * 1000L;

    /**
     * Print the title and the teaser of the Content
     */
    @Override
    public String toString() {

        return title + " - " + teaser;
    }

    /**
     * Returns the Content.date as a String
     */
    public String getDate() {

        // date must be non-null. Weekday and month names follow API.locale.
        return date.format(API.displayDateFormat, API.locale);
    }

    /**
     * Returns the Content.date as a String in a full formatted way
     */
    public String getFullDate() {

        return date.format(API.displayFullDateFormat, API.locale);
    }

    /**
     * Returns the Content.date as a String per Month
     */
    public String getDatePerMonth() {

        return date.format(API.displayDateMonthFormat, API.locale);
    }

    /**
     * Returns the Fields of Law as a String for the given Content. It could be a string with an
     * amount of Fields of Law separated by Commas.
     */
    public String getFieldsOfLaw() {

        // A null or empty list gives "". For names "A" and "B" the loop builds "A, B, ", and the
        // trailing ", " is cut to "A, B".
        String fols = "";
        if (fieldsOfLaw == null) {
            fols = "";
        } else {
            for (FieldOfLaw fol : fieldsOfLaw) {
                fols += fol.name + ", ";
            }
            if (fols.length() > 0) {
                fols = fols.substring(0, fols.length() - 2);
            }
            // Square brackets are stripped anywhere in the joined names, not just at the ends.
            fols = fols.replace("[", "");
            fols = fols.replace("]", "");
        }

        return fols;
    }

    /**
     * Returns the Topics as a String for the given Content. It could be a string with an
     * amount of Topics separated by Commas, or null if the list of Topics is empty.
     */
    public String getTopics() {

        // Unlike getFieldsOfLaw, a null list gives "" but an empty list gives null, so callers
        // must handle both.
        String tops = "";
        if (topics == null) {
            tops = "";
        } else {
            for (Topic topic : topics) {
                tops += topic.name + ", ";
            }

            if (tops.length() > 0) {
                tops = tops.substring(0, tops.length() - 2).replace("[", "").replace("]", "");
            } else {
                tops = null;
            }

        }

        return tops;
    }

    /**
     * Checks the Bookmark Status of the given Content
     */
    public void checkBookmarkStatus() throws MalformedURLException, DownloadException, APICallErrorException {

        // Does nothing without App.general. Only ever sets isBookmarked to true, never back to
        // false, so a stale true stays until the object is replaced.
        if (App.general != null) {
            // Type 2 is matched against the user's events, every other type against bookmarks,
            // both keyed by App.general.superID.
            if (type != 2) {
                ArrayList<Content> bookmarks = API.getBookmarks(App.general.superID);
                for (int j = 0; j < bookmarks.size(); j++) {
                    if (bookmarks.get(j).id == id) {
                        isBookmarked = true;
                    }
                }
            } else {
                ArrayList<Content> myEvents = API.getUserEvents(App.general.superID);
                for (int j = 0; j < myEvents.size(); j++) {
                    if (myEvents.get(j).id == id) {
                        isBookmarked = true;
                    }
                }
            }
        }
    }

    /**
     * Calc the amount of days after today and this content, -1 if the content lies in the past
     */
    public int daysAfterToday() {

        // Returns 0 when date equals today, the day count when later (two days ahead gives 2), and
        // -1 when earlier.
        int daysAfterToday = 0;

        DateTime today = DateTime.today(App.DEVICE_TIMEZONE);

        if (date.equals(today)) {
            daysAfterToday = 0;

        } else if (date.gt(today)) {
            daysAfterToday = today.numDaysFrom(date);

        } else {
            daysAfterToday = -1;
        }

        return daysAfterToday;
    }
}
