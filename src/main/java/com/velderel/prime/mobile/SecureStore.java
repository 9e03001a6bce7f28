package com.velderel.prime.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the panel's session token in the app's private preferences. */
public final class SecureStore {

    /** Backend reads the panel address from this context's manifest. */
    final Context context;
    private final SharedPreferences preferences;

    public SecureStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("prime_gate_session", Context.MODE_PRIVATE);
    }

    String token() {
        return preferences.getString("token", null);
    }

    void token(String value) {
        // commit() is synchronous, so the next call already sends the new token.
        preferences.edit().putString("token", value).commit();
    }
}
