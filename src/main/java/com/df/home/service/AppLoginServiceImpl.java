/*
 * Exposes phone-based sign-in operations as DWR remote methods. Each method opens a Session on one
 * fixed schema, calls AppLoginDao and reports the outcome through the code and fields of an
 * AppResult. validateOtp issues an evcode: the phone number plus a random four-digit suffix, then
 * encoded. validatePin, addUser, refreshUser and createPhonePin decode that evcode and drop its
 * last four characters to get the phone back. No per-user state is held between calls; the client
 * carries the encoded values from one call to the next. In every try block, an exception sets code
 * 5001, closes the session with false and is logged.
 */
package com.df.home.service;

import com.df.connectionPooling.Session;
import com.df.home.dao.AppLoginDao;
import com.df.home.model.AppResult;
import com.df.home.model.AppUser;
import com.df.logging.DFLogger;
import com.df.logging.DFLoggerFactory;
import com.df.logging.LoggerInfo;
import com.df.security.Encoder;
import com.df.sms.util.SMS;
import com.df.util.FileSync;

import java.io.File;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.directwebremoting.annotations.RemoteMethod;
import org.directwebremoting.annotations.RemoteProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the same name as a Spring service and as a DWR proxy, so script callers reach
 * the same singleton bean.
 */
@Service("appLoginService")
@RemoteProxy(name = "appLoginService")
public class AppLoginServiceImpl implements AppLoginService {

    /**
     * Injected by Spring; every database call in this class goes through it with the caller's
     * Session.
     */
    @Autowired
    private AppLoginDao appLoginDao;

    private static DFLogger logger = DFLoggerFactory.getLogger();
    /**
     * Passed into each LoggerInfo so that logged errors name this class.
     */
    private static final String CLASS_NAME = AppLoginServiceImpl.class
            .getName();

    /**
     * Shared across calls; it only supplies the four-digit suffix appended to the phone in
     * validateOtp.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Schema name given to Session.getSession by every database method here.
     */
    private String commonSchema = "common_schema";

    /**
     * Always returns the encoded phone in ecode, even when the user is unknown (code -1) or an
     * exception occurs (code 5001).
     */
    @RemoteMethod
    public AppResult ecodeTarget(String phone) {
        AppResult appResult = new AppResult();
        String ecode = Encoder.encode(phone);
        appResult.setEcode(ecode);

        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "ecodeTarget");

        try {
            session = Session.getSession(commonSchema, null);
            // Recovery contacts are looked up only for an existing user; an unknown phone skips
            // the query entirely.
            boolean success = appLoginDao.checkUserExist(phone, session);
            if (success) {
                ResultSet rs = appLoginDao.getRecoveryDetail(phone, session);

                // Only the first row is read, and each contact is copied only when its
                // verification column holds Y, so an unverified phone or email stays unset.
                if (rs.next()) {
                    if (rs.getString("VERPHONE") != null
                            && rs.getString("VERPHONE").equals("Y")) {
                        appResult.setRphone(rs.getString("RPHONE"));
                    }
                    if (rs.getString("VEREMAIL") != null
                            && rs.getString("VEREMAIl").equals("Y")) {
                        appResult.setEmail(rs.getString("EMAIL"));
                    }
                }
            } else {
                appResult.setCode(-1);
            }
            session.close(false);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - ecodeTarget",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - ecodeTarget", e, loggerInfo);
        }

        return appResult;
    }

    /**
     * Code 1 means the ecode did not decode, 2 means no OTP was created, and 0 means an OTP was
     * created.
     */
    @RemoteMethod
    public AppResult sendOtp(String phone, String type, String ecode) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        String target = Encoder.decode(ecode);

        // A null decode returns before any Session is opened, so nothing is written to the
        // database.
        if (target == null) {
            appResult.setCode(1);
            return appResult;
        }

        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "sendOtp");

        try {
            session = Session.getSession(commonSchema, null);
            // The session is closed with true right after the OTP is created, before the SMS goes
            // out, so a failed send comes after the database step has finished.
            String otp = appLoginDao.createOtp(phone, session);
            session.close(true);

            if (otp != null) {
                // An SMS is sent only when type is "p"; any other type value creates the OTP but
                // sends nothing, and code stays 0.
                if (type.equals("p")) {
                    SMS.sendSMS(
                            phone,
                            otp
                                    + " is the Onetime password (OTP) for your ExampleCo account. Pls do not share this.",
                            "EXMPCO");
                }
            } else {
                appResult.setCode(2);
            }
        } catch (Exception e) {
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - sendOtp",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - sendOtp", e, loggerInfo);
        }

        return appResult;

    }

    /**
     * On a matching OTP, returns code 0 with an evcode and a two-letter status in tmp; on a
     * mismatch, returns code 1 with neither.
     */
    @RemoteMethod
    public AppResult validateOtp(String phone, String otp) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "validateOtp");

        try {
            session = Session.getSession(commonSchema, null);
            boolean success = appLoginDao.validateOtp(phone, otp, session);
            if (success) {

                // The letters mean user exists and PIN exists: "NN" is a new user, "YN" a user
                // without a PIN, and "YY" a user with a PIN. The PIN check runs only for an
                // existing user, so "NY" never occurs.
                String result = "NN";

                // phone followed by a random 4-digit suffix, stripped again on decode
                appResult.setEvcode(Encoder.encode(phone + (RANDOM.nextInt(9000) + 1000)));

                success = appLoginDao.checkUserExist(phone, session);
                if(success){
                    success = appLoginDao.checkPinExist(phone, session);
                    if(success){
                        result = "YY";
                    }else{
                        result = "YN";
                    }
                }
                
                appResult.setTmp(result);

            } else {
                appResult.setCode(1);
            }
            session.close(true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - validateOtp",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - validateOtp", e, loggerInfo);
        }

        return appResult;

    }

    /**
     * Code 2 means the PIN matched and 1 means a bad evcode or a wrong PIN, so callers must not
     * treat 0 as success here.
     */
    @RemoteMethod
    public AppResult validatePin(String evcode, String pin) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        String phone = Encoder.decode(evcode);
        
        if (phone == null) {
            appResult.setCode(1);
            return appResult;
        }

        // Removes the suffix added in validateOtp: for example, "555000111" + "1234" decodes to
        // "5550001111234", and dropping four characters leaves "555000111".
        phone = phone.substring(0, phone.length() -4);
        
        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "validatePin");

        try {
            session = Session.getSession(commonSchema, null);
            boolean success = appLoginDao.validatePin(phone, pin, session);
            if (success) {
                appResult.setCode(2);
            } else {
                appResult.setCode(1);
            }
            session.close(false);
        } catch (Exception e) {
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - validateOtp",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - validateOtp", e, loggerInfo);
        }

        return appResult;

    }

    /**
     * With both names given, creates a single user for the phone. With either name null, it
     * creates whatever getMissingAccounts returns. In both cases it returns the phone's unique
     * users and accounts.
     */
    @RemoteMethod
    public AppResult addUser(String evcode, String fname, String lname,
            String deviceId, String deviceName, String fcmToken, String pin) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        String phone = Encoder.decode(evcode);
        
        if (phone == null) {
            appResult.setCode(1);
            return appResult;
        }

        phone = phone.substring(0, phone.length() -4);
        
        
        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "addUser");

        try {
            session = Session.getSession(commonSchema, null);

            List<AppUser> appUsers;
            // Both names must be non-null to take this branch; a single null name falls through to
            // the missing-accounts lookup.
            if (fname != null && lname != null) {
                appUsers = new ArrayList<AppUser>();

                AppUser appUser = new AppUser();
                appUser.setPhone1(phone);
                appUser.setFname(fname);
                appUser.setLname(lname);

                appUsers.add(appUser);
            } else {
                appUsers = appLoginDao.getMissingAccounts(phone, session);
                // A null result from the DAO becomes an empty list, so createNewAccount loops zero
                // times instead of failing.
                if (appUsers == null) {
                    appUsers = new ArrayList<AppUser>();
                }
            }

            // The PIN is optional; when given, it is always written with create set to true.
            if(pin != null){
                appLoginDao.createPhonePin(phone, pin, true, session);    
            }

            // Device id, name and FCM token are the same for every user created in this loop.
            createNewAccount(appUsers, deviceId, deviceName, fcmToken, session);

            // Read after the inserts and inside the same session, so the result includes the users
            // just created.
            appResult.setUser(appLoginDao.getUniqueUsers(phone, session));
            appResult.setAccount(appLoginDao.getUniqueAccounts(phone, session));

            session.close(true);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - addUser",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - addUser", e, loggerInfo);
        }

        return appResult;

    }

    /**
     * Passes null names so addUser takes the getMissingAccounts branch.
     */
    @RemoteMethod
    public AppResult refreshUser(String evcode, String deviceId,
            String deviceName, String fcmToken, String pin) {
        return addUser(evcode, null, null, deviceId, deviceName, fcmToken, pin);
    }

    /**
     * Not wrapped in its own try, so an SQLException from any insert stops the loop and reaches
     * the caller's catch, which sets 5001 in addUser.
     */
    public void createNewAccount(List<AppUser> appUsers, String deviceId,
            String deviceName, String fcmToken, Session session)
            throws SQLException {
        for (AppUser appUser : appUsers) {
            appLoginDao.createNewUser(appUser.getPhone1(), appUser.getFname(),
                    appUser.getLname(), deviceId, deviceName, fcmToken, session);
        }
    }

    /**
     * Decodes evcode and strips its last four characters, as the phone-based methods do, then uses
     * the result as the device id for the token update.
     */
    @RemoteMethod
    public AppResult updateToken(String evcode, String fcmToken) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        String deviceId = Encoder.decode(evcode);

        if (deviceId == null) {
            appResult.setCode(1);
            return appResult;
        }

        // Assumes a four-character suffix like the one validateOtp appends; a decoded value
        // shorter than four characters would throw here, before the try block.
        deviceId = deviceId.substring(0, deviceId.length() -4);

        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "updateToken");

        try {
            session = Session.getSession(commonSchema, null);
            appLoginDao.updateFcmToken(deviceId, fcmToken, session);
            session.close(true);
        } catch (Exception e) {
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - updateToken",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - updateToken", e, loggerInfo);
        }

        return appResult;
    }

    /**
     * create is passed straight to the DAO; what true versus false changes is decided there.
     */
    @RemoteMethod
    public AppResult createPhonePin(String evcode, String pin, boolean create) {
        AppResult appResult = new AppResult();
        appResult.setCode(0);

        String phone = Encoder.decode(evcode);

        if (phone == null) {
            appResult.setCode(1);
            return appResult;
        }

        phone = phone.substring(0, phone.length() -4);
    
        Session session = null;
        LoggerInfo loggerInfo = new LoggerInfo(null, null, null,
                CLASS_NAME, "createPhonePin");

        try {
            session = Session.getSession(commonSchema, null);
            // The session is closed with true only when the DAO call returns without throwing;
            // otherwise the catch closes it with false.
            appLoginDao.createPhonePin(phone, pin, create, session);
            session.close(true);
        } catch (Exception e) {
            try {
                session.close(false);
            } catch (Exception e1) {
                logger.error(
                        "Session could not close in AppLoginService - createPhonePin",
                        e1, loggerInfo);
            }
            appResult.setCode(5001);
            logger.error("AppLoginService - createPhonePin", e, loggerInfo);
        }

        return appResult;
    }

    /**
     * No session or try block: FileSync builds the answer from the timestamp and project name, and
     * any exception reaches the remote caller.
     */
    @RemoteMethod
    public String fetchUpdate(String project, long lastTimestamp) {
        FileSync fileSync = new FileSync();
        return fileSync.checkUpdate(lastTimestamp, project);
    }

    /**
     * Reports the modification time of an update archive at a fixed local path, in milliseconds
     * since the epoch, as a string.
     */
    @RemoteMethod
    public String getTimestamp() {
        File file = new File("C:/xampp/htdocs/server/"
                + File.separator + "update.zip");
        // File.lastModified returns 0 when the file is missing or unreadable, so the caller
        // receives "0" rather than an error.
        return String.valueOf(file.lastModified());
    }
}
