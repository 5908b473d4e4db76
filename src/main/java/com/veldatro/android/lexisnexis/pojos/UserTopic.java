/*
 * Pairs a user's superID with a list of topic ids.
 */
package com.veldatro.android.lexisnexis.pojos;

import java.util.ArrayList;

public class UserTopic {

    public int superID;
    public ArrayList<Integer> topicList;
}
