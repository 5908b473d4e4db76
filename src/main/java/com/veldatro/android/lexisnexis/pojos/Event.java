/*
 * Data holder for an event whose topics and fields of law are kept as integer id lists, not as
 * objects as in Content.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Model;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class Event extends Model<Event> {

    public int id;
    public String title;
    public String teaser;
    public DateTime date;
    public DateTime modified;
    public ArrayList<Integer> topics;
    public ArrayList<Integer> fieldsOfLaw;
    public int type;

}
