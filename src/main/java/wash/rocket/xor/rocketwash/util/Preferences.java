/*
 * Keeps the session id and the signed-in user in one private shared preferences file, the user as
 * a Gson JSON string that is parsed back into a User on each read. Writes use apply(), which
 * updates the in-memory values at once and writes the file in the background.
 */
package wash.rocket.xor.rocketwash.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import wash.rocket.xor.rocketwash.model.User;

/**
 * Session id and user, kept in the shared preferences file FILE (the user as JSON).
 */
@Deprecated
public class Preferences {

    public static final String FILE = "rocketwash_preferences";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_USER = "user";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getSessionID() {
        return preferences.getString(KEY_SESSION_ID, null);
    }

    public void setSessionID(String sessionID) {
        preferences.edit().putString(KEY_SESSION_ID, sessionID).apply();
    }

    public User getUser() {
        String json = preferences.getString(KEY_USER, null);
        // An absent key returns null before Gson is called, so a cleared or never-set user reads
        // as null.
        return json == null ? null : gson.fromJson(json, User.class);
    }

    /**
     * Null removes the stored user.
     */
    public void setUser(User user) {
        if (user == null) preferences.edit().remove(KEY_USER).apply();
        else preferences.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public boolean hasUser() {
        // Checks only that the key exists, not that its JSON parses into a User.
        return preferences.contains(KEY_USER);
    }
}
