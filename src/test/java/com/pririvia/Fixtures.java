package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pririvia.commons.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import fimo.server.FimoServer;

/** Test helpers: the server stand-in, waiting on the main looper, a logged-in user. */
public final class Fixtures {
    private static HttpServer server;

    /** Starts the server stand-in once and points the app at it, before LinksAndKeys is read. */
    public static synchronized String startServer() throws IOException {
        if (server == null) {
            server = FimoServer.start("127.0.0.1", 0, 1, 1, "stubs/server/products.json");
            System.setProperty("fimo.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty("fimo.server") + "/app/";
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** One request to the server stand-in, as setup for a test; returns the body. */
    public static String call(String method, String path, String token, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(startServer() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Logs the number in on the server and saves the user and token in the session, as
     * VerifyOTPActivity does; with signUp the profile is filled in first. Returns the token.
     */
    public static String login(Context context, String mobile, boolean signUp) throws IOException {
        call("POST", "sendotp", null, "mobile=" + mobile);
        String user = call("POST", "verifyotp", null, "mobile=" + mobile + "&otp=" + FimoServer.lastCodeFor(mobile));
        String token = user.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        if (signUp) {
            user = call("POST", "updateuserprofile", token, "name=Asha&email=asha%40example.com&height=160"
                    + "&weight=64&dob=1990-05-14T12:00:00&bmi=25&status=Walker&firstTimeUser=false");
        }
        Session session = new Session(context);
        session.setAppUser(user);
        session.setUserToken(token);
        return token;
    }
}
