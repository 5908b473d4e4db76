/*
 * Record holding superID, hwID and an executionDate timestamp.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Model;

import hirondelle.date4j.DateTime;

public class GeneralSuccess extends Model<GeneralSuccess> {

    public int superID;
    public String hwID;
    public DateTime executionDate;

}
