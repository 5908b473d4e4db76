package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Model;

import java.util.ArrayList;

/**
 * This Class is has one single Content for a specific Position and a corresponding ContentList
 * of Content. the number of items in the contentList should be equal to the number of pages for the Pager
 */
public class ContentList extends Model<ContentList> {

    public Type type;
    public int fieldOfLawOrTopicID;
    public String name;

    public Content content;
    public ArrayList<Content> contentList;

    public enum Type {
        NEWS,
        EVENTS,
        FIELDSOFLAW,
        SEARCH,
        NEWS_USER,
        BOOKMARKS,
        EVENTS_USER,
        TOPICS,
        NEWSEVENTS,
        IMPRINT,
        CONTACT,
    }

    /**
     * Constructors without a contentList leave it null; toString and getNextEventPosition then
     * throw.
     */
    public ContentList(Type type) {
        this.type = type;
    }

    /**
     * fieldOfLawOrTopicID stays 0 when not given.
     */
    public ContentList(Type type, int fieldOfLawOrTopicID) {
        this.type = type;
        this.fieldOfLawOrTopicID = fieldOfLawOrTopicID;
    }

    public ContentList(Type type, int fieldOfLawOrTopicID, String name) {
        this.type = type;
        this.fieldOfLawOrTopicID = fieldOfLawOrTopicID;
        this.name = name;
    }

    public ContentList(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public ContentList(Type type, String name, Content content, ArrayList<Content> contentList) {
        this.type = type;
        this.name = name;
        this.content = content;
        this.contentList = contentList;
    }

    @Override
    public String toString() {

        return contentList.toString();
    }

    /**
     * Calculate the position of the next Event. This is important to set a Viewpager to the
     * right position which is closest to today
     */
    public int getNextEventPosition() {

        // position stays 0 unless a non-past item is found; the first of the closest wins.
        int tempDays = Integer.MAX_VALUE;
        int position = 0;

        for (int i = 0; i < contentList.size(); i++) {

            if (contentList.get(i).daysAfterToday() != -1 && contentList.get(i).daysAfterToday() < tempDays) {
                position = i;
                tempDays = contentList.get(i).daysAfterToday();
            }
        }

        return position;
    }
}
