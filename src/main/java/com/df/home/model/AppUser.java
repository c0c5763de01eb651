/*
 * Holds one phone number with a first and last name, filled by AppLoginDao from three columns by
 * position.
 */
package com.df.home.model;

public class AppUser {

    /**
     * Takes the account table's phone1 and the app_user table's phone alike.
     */
    private String phone1;
    private String fname;
    private String lname;

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }
}
