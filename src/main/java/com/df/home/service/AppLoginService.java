/*
 * Declares the phone login operations: finding recovery targets, sending and checking OTPs,
 * checking and changing PINs, registering or refreshing users, updating tokens, and querying for
 * file updates.
 */
package com.df.home.service;

import com.df.home.model.AppResult;

public interface AppLoginService {
    AppResult ecodeTarget(String phone);
    AppResult sendOtp(String phone, String type, String ecode);
    AppResult validateOtp(String phone, String otp);
    AppResult validatePin(String evcode, String pin);
    AppResult addUser(String evcode, String fname, String lname,
            String deviceId, String deviceName, String fcmToken, String pin);
    AppResult refreshUser(String evcode, String deviceId, String deviceName,
            String fcmToken, String pin);
    AppResult updateToken(String evcode, String fcmToken);
    AppResult createPhonePin(String evcode, String pin, boolean create);
    /**
     * These two return plain strings instead of AppResult.
     */
    String fetchUpdate(String project, long lastTimestamp);
    String getTimestamp();
}
