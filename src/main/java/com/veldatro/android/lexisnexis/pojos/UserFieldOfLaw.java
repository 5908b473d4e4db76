/*
 * Pairs a user's superID with a list of field of law ids.
 */
package com.veldatro.android.lexisnexis.pojos;

import java.util.ArrayList;

public class UserFieldOfLaw {

    public int superID;
    public ArrayList<Integer> fieldOfLawList;
}
