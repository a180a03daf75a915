/*
 * Gives interactors one place to read and write the session id and the signed-in user, both
 * delegated to Preferences. It also reads and writes boolean flags directly in the same
 * SharedPreferences file.
 */
package wash.rocket.xor.rocketwash.business.repositories.session

import android.content.Context
import wash.rocket.xor.rocketwash.model.User
import wash.rocket.xor.rocketwash.util.Preferences

/**
 * Works over the same preferences file as Preferences.
 */
@Suppress("DEPRECATION")
class SessionRepository(context: Context) {

    private val preferences = Preferences(context)
    private val sharedPreferences = context.getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE)

    var sessionId: String?
        get() = preferences.sessionID
        set(value) {
            preferences.sessionID = value
        }

    var user: User?
        get() = preferences.user
        set(value) {
            preferences.user = value
        }

    fun getBoolean(key: String, default: Boolean): Boolean = sharedPreferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        // apply updates the in-memory values at once, so a read made right after it already sees
        // the new value.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun logout() {
        sessionId = null
        // Logging out clears only the session and the user; the boolean flags stay.
        user = null
    }
}
