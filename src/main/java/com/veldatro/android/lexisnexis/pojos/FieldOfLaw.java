/*
 * Data holder for a field of law with nested subfields and user flags.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Model;

import java.util.ArrayList;

public class FieldOfLaw extends Model<FieldOfLaw> implements Cloneable {

    public int id;
    public String name;
    public ArrayList<FieldOfLaw> subfields;
    public boolean isSubscripted;
    public boolean isFiltered = false;

    /**
     * Made public so other classes can copy an entry through the superclass clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }
}
