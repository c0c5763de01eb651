/*
 * Exercises AppLoginService, loaded from the Spring context, against the database through Session
 * and a local HTTP server that records each SMS request. Every test works on one phone number,
 * whose rows clean deletes before each test, and sql seeds the rows a test needs. Evcode tokens
 * are built directly with Encoder, so most tests skip the OTP step.
 */
package com.df.home.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.df.connectionPooling.Session;
import com.df.home.model.AppResult;
import com.df.security.Encoder;
import com.sun.net.httpserver.HttpServer;

public class AppLoginServiceTest {

    private static final String PHONE = "5550001";
    /**
     * A token with the shape validateOtp returns, the phone followed by four digits.
     */
    private static final String EVCODE = Encoder.encode(PHONE + "1234");
    private static AppLoginService service;
    private static String smsUrl;
    private static String lastSms;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into smsUrl. The handler
        // stores each decoded query and answers 200 with no body.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/sms", exchange -> {
            lastSms = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
        smsUrl = "http://localhost:" + gateway.getAddress().getPort() + "/sms";
        service = new ClassPathXmlApplicationContext("applicationContext.xml")
                .getBean(AppLoginService.class);
    }

    @Before
    public void clean() throws Exception {
        // Reset before each test because errorPaths points the SMS URL at an unreachable port.
        System.setProperty("df.sms.url", smsUrl);
        sql("DELETE FROM account WHERE phone1 = '5550001'",
                "DELETE FROM app_user WHERE phone = '5550001'",
                "DELETE FROM phone_detail WHERE phone = '5550001'");
    }

    /**
     * Runs the statements on one connection in common_schema and commits. It returns the first
     * column of the first row of the last statement's result, or null when that statement produced
     * no result set.
     */
    private static String sql(String... statements) throws Exception {
        Session session = Session.getSession("common_schema", null);
        Statement s = session.getConnection().createStatement();
        for (String statement : statements) {
            s.execute(statement);
        }
        ResultSet rs = s.getResultSet();
        String last = rs != null && rs.next() ? rs.getString(1) : null;
        session.close(true);
        return last;
    }

    private String sendOtp() {
        assertEquals(0, service.sendOtp(PHONE, "p", service.ecodeTarget(PHONE).getEcode()).getCode());
        assertTrue(lastSms.startsWith("to=5550001&from=EXMPCO&text="));
        // The recorded query starts with a 28-character to and from prefix, so characters 28 to 34
        // are the first six of the text, where the six-digit code is expected.
        return lastSms.substring(28, 34);
    }

    @Test
    public void ecodeTargetGivesVerifiedRecoveryDetails() throws Exception {
        // The recovery phone is paired with 'N' and the email with 'Y', and only the email is
        // expected back.
        sql("INSERT INTO app_user (phone) VALUES ('5550001')",
                "INSERT INTO phone_detail VALUES ('5550001', NULL, NULL, '5559999', 'N', 'a@b.c', 'Y')");
        AppResult result = service.ecodeTarget(PHONE);
        assertNull(result.getRphone());
        assertEquals("a@b.c", result.getEmail());
    }

    @Test
    public void sendOtpTextsAnOtpThatValidateOtpTakesOnce() throws Exception {
        // With no app_user row or PIN yet, tmp is "NN". Once both exist it is "YY", and reusing an
        // OTP gives 1 because validation cleared it.
        AppResult result = service.validateOtp(PHONE, sendOtp());
        assertEquals("NN", result.getTmp());
        assertTrue(Encoder.decode(result.getEvcode()).matches(PHONE + "\\d{4}"));
        String otp = sendOtp();
        sql("INSERT INTO app_user (phone) VALUES ('5550001')",
                "UPDATE phone_detail SET pin = '1' WHERE phone = '5550001'");
        assertEquals("YY", service.validateOtp(PHONE, otp).getTmp());
        assertEquals(1, service.validateOtp(PHONE, otp).getCode());
    }

    @Test
    public void addUserRegistersNamedUserWithPin() throws Exception {
        sql("INSERT INTO account VALUES ('5550001', 'Ann', 'Lee')");
        AppResult result = service.addUser(EVCODE, "Bo", "Lee", "dev1", "Phone", "tok", "4321");
        assertEquals("Bo", result.getUser().get(0).getFname());
        assertEquals("Ann", result.getAccount().get(0).getFname());
        assertEquals(2, service.validatePin(EVCODE, "4321").getCode());
    }

    @Test
    public void refreshUserAddsOnlyMissingAccounts() throws Exception {
        sql("INSERT INTO account VALUES ('5550001', 'Ann', 'Lee'), ('5550001', 'Bo', 'Lee')",
                "INSERT INTO app_user (phone, fname, lname) VALUES ('5550001', 'Ann', 'Lee')");
        // Of the two accounts, only Bo Lee lacks an app_user row, so one row is added, making two.
        service.refreshUser(EVCODE, "d", "n", "t", null);
        assertEquals("2", sql("SELECT COUNT(*) FROM app_user WHERE phone = '5550001'"));
    }

    @Test
    public void updateTokenSetsTheDevicesToken() throws Exception {
        sql("INSERT INTO app_user (phone, device_id) VALUES ('5550001', 'dev-5550001')");
        // The token decodes to the device id followed by four characters, which the service is
        // expected to drop.
        service.updateToken(Encoder.encode("dev-5550001abcd"), "new");
        assertEquals("new", sql("SELECT fcm_token FROM app_user WHERE phone = '5550001'"));
    }

    @Test
    public void pinIsValidatedAndChangedOnlyWhenSetUnlessCreating() {
        // There is no phone_detail row yet, so a change without create writes nothing and 1111 is
        // rejected.
        service.createPhonePin(EVCODE, "1111", false);
        assertEquals(1, service.validatePin(EVCODE, "1111").getCode());
        service.createPhonePin(EVCODE, "1111", true);
        service.createPhonePin(EVCODE, "2222", false);
        assertEquals(2, service.validatePin(EVCODE, "2222").getCode());
        assertEquals(1, service.validatePin(EVCODE, "1111").getCode());
    }

    @Test
    public void errorPaths() {
        // With no rows for the phone, -1 is expected, and a token Encoder did not make gives 1.
        assertEquals(-1, service.ecodeTarget(PHONE).getCode());
        assertEquals(1, service.sendOtp(PHONE, "p", "bad").getCode());
        // Port 1 refuses connections, so sending fails and 5001 is expected.
        System.setProperty("df.sms.url", "http://localhost:1/sms");
        assertEquals(5001, service.sendOtp(PHONE, "p", EVCODE).getCode());
    }

    @Test
    public void fetchUpdateListsFilesNewerThanTimestamp() throws Exception {
        new File("target/app/lib").mkdirs();
        new File("target/app/old").createNewFile();
        new File("target/app/lib/new").createNewFile();
        // Times are in milliseconds: old, at 1000000, is before the 2000000 cutoff, while new
        // keeps the current time.
        new File("target/app/old").setLastModified(1000000);
        System.setProperty("df.update.dir", "target");
        assertEquals("lib/new", service.fetchUpdate("app", 2000000));
    }

    @Test
    public void getTimestampGivesUpdateZipTime() throws Exception {
        File zip = new File("C:/xampp/htdocs/server/update.zip");
        zip.getParentFile().mkdirs();
        zip.createNewFile();
        zip.setLastModified(5000000);
        assertEquals("5000000", service.getTimestamp());
        // Walks up from the zip deleting each entry. File.delete fails on non-empty directories,
        // so only empty ones go.
        for (File f = zip; f != null; f = f.getParentFile()) {
            f.delete();
        }
    }
}
