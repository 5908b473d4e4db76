/*
 * Data holder for a topic with its hot_count and subscription flag.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Model;

public class Topic extends Model<Topic> {

    public int id;
    public String name;
    public int hot_count;
    public boolean isSubscripted;
}
