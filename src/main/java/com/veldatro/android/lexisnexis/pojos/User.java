/*
 * User account record: login and name details, subscribed topics, fields of law and content as
 * integer id lists, plus test and abo start and end dates, last login and validity flags.
 */
package com.veldatro.android.lexisnexis.pojos;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class User {

    public int superID;
    public String email;
    public String password;
    public String lastName;
    public String firstName;
    public String glp_username;
    public ArrayList<Integer> topics;
    public ArrayList<Integer> fieldsOfLaw;
    public ArrayList<Integer> content;
    public DateTime creationDate;
    public DateTime test_start;
    public DateTime test_end;
    public DateTime abo_start;
    public DateTime abo_end;
    public boolean max_devicecount_reached;
    public DateTime last_login;
    public boolean valid_glpuser;
    public boolean valid_abo;
}
