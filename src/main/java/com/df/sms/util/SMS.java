/*
 * Sends one text message as an HTTP GET to the gateway URL from df.sms.url, with the recipient,
 * sender and text URL-encoded as the to, from and text parameters. Any status other than 200
 * becomes an IOException.
 */
package com.df.sms.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SMS {

    public static void sendSMS(String phone, String message, String sender)
            throws IOException {
        URL url = new URL(System.getProperty("df.sms.url", "http://localhost:8090/sms")
                + "?to=" + URLEncoder.encode(phone, "UTF-8")
                + "&from=" + URLEncoder.encode(sender, "UTF-8")
                + "&text=" + URLEncoder.encode(message, "UTF-8"));
        // getResponseCode performs the request, so a refused connection also surfaces here as an
        // IOException.
        int status = ((HttpURLConnection) url.openConnection()).getResponseCode();
        if (status != 200) {
            throw new IOException("SMS gateway answered " + status);
        }
    }
}
