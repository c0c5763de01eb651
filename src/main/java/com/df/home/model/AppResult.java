/*
 * Carries one service reply: a numeric code plus whichever string and list fields the operation
 * fills. The other fields stay null or zero.
 */
package com.df.home.model;

import java.util.List;

public class AppResult {

    /**
     * In the tests this is 0 after an OTP is sent, 2 for a matching PIN, 1 for a rejected code or
     * PIN, -1 for an unknown phone, and 5001 when the SMS fails.
     */
    private int code;
    private String ecode;
    private String evcode;
    private String rphone;
    private String email;
    /**
     * In the tests this holds two Y/N letters: "NN" before the phone has a user and a PIN, and
     * "YY" after.
     */
    private String tmp;
    private List<AppUser> user;
    private List<AppUser> account;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getEcode() {
        return ecode;
    }

    public void setEcode(String ecode) {
        this.ecode = ecode;
    }

    public String getEvcode() {
        return evcode;
    }

    public void setEvcode(String evcode) {
        this.evcode = evcode;
    }

    public String getRphone() {
        return rphone;
    }

    public void setRphone(String rphone) {
        this.rphone = rphone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTmp() {
        return tmp;
    }

    public void setTmp(String tmp) {
        this.tmp = tmp;
    }

    public List<AppUser> getUser() {
        return user;
    }

    public void setUser(List<AppUser> user) {
        this.user = user;
    }

    public List<AppUser> getAccount() {
        return account;
    }

    public void setAccount(List<AppUser> account) {
        this.account = account;
    }
}
