/*
 * Registers this device's notification player id on the server for the signed-in session. The
 * latest id is kept in the companion playerId. Registration runs only when both a session token
 * and an id exist, launching a coroutine tied to parentJob that calls the api off the main thread
 * and logs the outcome.
 */
package wash.rocket.xor.rocketwash.util.notification.token

import android.util.Log
import com.crashlytics.android.Crashlytics
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.extentions.log
import wash.rocket.xor.rocketwash.util.Constants

class NotificationPlayerIdHandler(
    private val parentJob: Job = SupervisorJob()
) {
    companion object {
        var playerId: String? = null
            private set
        private val TAG = NotificationPlayerIdHandler::class.java.simpleName
    }

    fun registerPlayerIdOnServer(playerIdNew: String?) {
        val api = ComponentProvider.appComponent.api
        val preferences = ComponentProvider.appComponent.preferences
        // Stored before the checks, so the newest id is kept even when registration is skipped.
        playerId = playerIdNew
        val userToken: String? = preferences.sessionID
        if (userToken == null) {
            Log.e(TAG, "User token is null. Device didn't registered on the server")
            return
        }
        if (playerId == null) {
            Log.e(TAG, "PlayerId is null. Device didn't registered on the server")
            return
        }


        // Errors go to the handler rather than the caller. A failed registration leaves the
        // supervising parentJob active for later ones; cancelling it cancels a pending registration.
        GlobalScope.launch(
            Dispatchers.Main + parentJob +
                    CoroutineExceptionHandler { _, throwable ->
                        throwable.printStackTrace()
                        Crashlytics.logException(throwable)
                        log(this, "Updating error...")
                    }) {
            // registerDevice runs on the IO dispatcher and returns a deferred, which is then
            // awaited back on Main.
            val deferred = withContext(Dispatchers.IO) {
                api.registerDevice(
                    userToken,
                    Constants.getOnesignalAppId(),
                    playerId!!,
                    Constants.getOrganizationId()
                )
            }
            // A failure thrown here reaches the exception handler, so the success log is skipped.
            deferred.await()
            log(this, "Updating success")
        }
    }

}
