/*
 * Runs the login SQL on the caller's Session over three tables: app_user for users and their
 * devices, account for the names known per phone, and phone_detail for a phone's OTP and PIN.
 * Every parameter is bound as a string, and nothing here commits or closes, so the caller's
 * Session.close decides whether the changes persist. Write methods report success through
 * affected-row counts, and checks report it through whether any row came back.
 */
package com.df.home.dao;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.df.connectionPooling.Session;
import com.df.home.model.AppUser;

@Repository
public class AppLoginDao {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PreparedStatement prepare(Session session, String sql,
            String... values) throws SQLException {
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        // Values bind to placeholders 1 to n in the order given, so the varargs order must match
        // the order of the ? marks in the SQL.
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Maps the first three columns of each row by position to phone1, fname and lname, so each
     * SELECT must list the phone, first name and last name in that order. An empty result gives an
     * empty list.
     */
    private List<AppUser> users(Session session, String sql, String phone)
            throws SQLException {
        List<AppUser> appUsers = new ArrayList<AppUser>();
        ResultSet rs = prepare(session, sql, phone).executeQuery();
        while (rs.next()) {
            AppUser appUser = new AppUser();
            appUser.setPhone1(rs.getString(1));
            appUser.setFname(rs.getString(2));
            appUser.setLname(rs.getString(3));
            appUsers.add(appUser);
        }
        return appUsers;
    }

    public boolean checkUserExist(String phone, Session session)
            throws SQLException {
        return prepare(session, "SELECT 1 FROM app_user WHERE phone = ?",
                phone).executeQuery().next();
    }

    public ResultSet getRecoveryDetail(String phone, Session session)
            throws SQLException {
        // The caller gets the open ResultSet with every phone_detail column and must read it
        // before the session closes.
        return prepare(session, "SELECT * FROM phone_detail WHERE phone = ?", phone).executeQuery();
    }

    public String createOtp(String phone, Session session) throws SQLException {
        // nextInt(1000000) yields 0 to 999999, and %06d left-pads with zeros, so 4821 becomes
        // "004821" and every OTP has six digits.
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        // Inserts the phone's row, or, when its key already exists, replaces only the otp and
        // keeps any pin. The code is returned when a row is reported changed, otherwise null.
        return prepare(session, "INSERT INTO phone_detail (phone, otp) VALUES"
                + " (?, ?) ON DUPLICATE KEY UPDATE otp = VALUES(otp)", phone,
                otp).executeUpdate() > 0 ? otp : null;
    }

    public boolean validateOtp(String phone, String otp, Session session)
            throws SQLException {
        // Checks and consumes the OTP in one statement: a match sets otp to NULL, so a second call
        // with the same code matches no row and returns false.
        return prepare(session, "UPDATE phone_detail SET otp = NULL"
                + " WHERE phone = ? AND otp = ?", phone, otp).executeUpdate() > 0;
    }

    public boolean checkPinExist(String phone, Session session)
            throws SQLException {
        return prepare(session, "SELECT 1 FROM phone_detail WHERE phone = ?"
                + " AND pin IS NOT NULL", phone).executeQuery().next();
    }

    public boolean validatePin(String phone, String pin, Session session)
            throws SQLException {
        return prepare(session, "SELECT 1 FROM phone_detail WHERE phone = ?"
                + " AND pin = ?", phone, pin).executeQuery().next();
    }

    public void createPhonePin(String phone, String pin, boolean create,
            Session session) throws SQLException {
        // With create, the row is inserted or its pin overwritten; otherwise only a phone that
        // already has a pin is changed, so without one nothing is written.
        if (create) {
            prepare(session, "INSERT INTO phone_detail (phone, pin) VALUES (?, ?)"
                    + " ON DUPLICATE KEY UPDATE pin = VALUES(pin)", phone, pin)
                    .executeUpdate();
        } else {
            prepare(session, "UPDATE phone_detail SET pin = ? WHERE phone = ?"
                    + " AND pin IS NOT NULL", pin, phone).executeUpdate();
        }
    }

    public List<AppUser> getMissingAccounts(String phone, Session session)
            throws SQLException {
        // Returns accounts on this phone that have no app_user row with the same phone, first name
        // and last name. For accounts Ann Lee and Bo Lee with only Ann Lee registered, this yields
        // Bo Lee.
        return users(session, "SELECT phone1, fname, lname FROM account a"
                + " WHERE phone1 = ? AND NOT EXISTS (SELECT 1 FROM app_user u"
                + " WHERE u.phone = a.phone1 AND u.fname = a.fname"
                + " AND u.lname = a.lname)", phone);
    }

    public void createNewUser(String phone, String fname, String lname,
            String deviceId, String deviceName, String fcmToken,
            Session session) throws SQLException {
        prepare(session, "INSERT INTO app_user (phone, fname, lname, device_id,"
                + " device_name, fcm_token) VALUES (?, ?, ?, ?, ?, ?)", phone,
                fname, lname, deviceId, deviceName, fcmToken).executeUpdate();
    }

    public List<AppUser> getUniqueUsers(String phone, Session session)
            throws SQLException {
        return users(session, "SELECT DISTINCT phone, fname, lname"
                + " FROM app_user WHERE phone = ?", phone);
    }

    public List<AppUser> getUniqueAccounts(String phone, Session session)
            throws SQLException {
        return users(session, "SELECT DISTINCT phone1, fname, lname"
                + " FROM account WHERE phone1 = ?", phone);
    }

    public void updateFcmToken(String deviceId, String fcmToken,
            Session session) throws SQLException {
        // Updates every app_user row with this device id, and none if the id is absent.
        prepare(session, "UPDATE app_user SET fcm_token = ? WHERE device_id = ?",
                fcmToken, deviceId).executeUpdate();
    }
}
