package com.velderel.prime.mobile;

import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Speaks HTTP/JSON to the reseller panel, whose address is the "panel" meta-data of the app's
 * manifest. Every call carries the installation id and, once the panel gave one, the session token.
 */
public final class Backend {

    /** A refusal from the panel, or code "network" without a message when no answer came. */
    public static final class Failure extends Exception {
        public final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final SecureStore store;
    private final String installation;
    private final String address;

    public Backend(SecureStore store, String installation) {
        this.store = store;
        this.installation = installation;
        try {
            address = store.context.getPackageManager().getApplicationInfo(store.context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("panel");
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Posts the body to the action and returns the parsed reply. */
    public Object call(String action, JSONObject body) throws Failure {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address + action).openConnection();
            int status;
            String reply;
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Installation", installation);
                String token = store.token();
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                reply = input == null ? "" : read(input);
            } finally {
                connection.disconnect();
            }
            Object value = new JSONTokener(reply).nextValue();
            if (status != 200) {
                JSONObject refusal = (JSONObject) value;
                throw new Failure(refusal.getString("code"), refusal.optString("message", null));
            }
            if (value instanceof JSONObject && ((JSONObject) value).has("token")) {
                store.token(((JSONObject) value).getString("token"));
            }
            return value;
        } catch (IOException | JSONException | ClassCastException error) {
            // No answer, or one that can't be read: the gate shows its own text.
            throw new Failure("network", null);
        }
    }

    public void login(JSONObject credentials) throws Failure {
        call("login", credentials);
    }

    /** The first 12 hex digits of the installation id, upper case, in pairs joined by ":". */
    public String mac() {
        return installation.substring(0, 12).toUpperCase(Locale.ROOT).replaceAll("(..)(?!$)", "$1:");
    }

    private static String read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            for (int read; (read = source.read(data)) != -1;) output.write(data, 0, read);
            return output.toString("UTF-8");
        }
    }
}
