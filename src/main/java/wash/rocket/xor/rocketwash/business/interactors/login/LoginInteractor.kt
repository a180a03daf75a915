/*
 * Drives phone sign-in in three steps: ask the server to send a PIN, run a resend countdown, then
 * log in with the PIN and store the session and user. Countdowns live in a companion-level map
 * keyed by the full number, so every instance shares them and they outlive the screen. Only the
 * number last marked as shown forwards ticks and the finish to the listeners. startTimer runs on
 * the main thread through uiContext, and only after the server has accepted the request.
 */
package wash.rocket.xor.rocketwash.business.interactors.login

import android.os.CountDownTimer
import kotlinx.coroutines.withContext
import me.rocketwash.client.data.api.RocketWashApi
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.extentions.uiContext
import wash.rocket.xor.rocketwash.model.User
import wash.rocket.xor.rocketwash.util.mapToUser

class LoginInteractor(
    private val api: RocketWashApi,
    private val sessionRepository: SessionRepository
) {

    suspend fun requestPinCode(countryCode: String, phone: String) {
        // If the server rejects the request, await throws and no countdown starts.
        api.requestPinCode(countryCode + phone).await()
        withContext(uiContext) { startTimer(countryCode + phone) }
    }

    /**
     * Also makes this number the one whose countdown reaches the listeners.
     */
    fun isTimerOfPinCodeRunning(countryCode: String, phone: String): Boolean {
        shownNumber = countryCode + phone
        return timers.containsKey(shownNumber)
    }

    /**
     * onTick gets the seconds left. The listeners are shared by all instances: the last set win.
     */
    fun setTimerListeners(onTick: (Long) -> Unit, onFinish: () -> Unit) {
        tickListener = onTick
        finishListener = onFinish
    }

    suspend fun login(countryCode: String, phone: String, pinCode: String): User {
        val response = api.login(countryCode + phone, pinCode).await()
        val user = response.profile.mapToUser()
        sessionRepository.sessionId = response.session_id
        sessionRepository.user = user
        return user
    }

    companion object {
        private const val PIN_CODE_TIMEOUT = 60_000L

        // Kept here so a countdown outlives the screen; touched on the main thread only.
        private val timers = HashMap<String, CountDownTimer>()
        private var shownNumber: String? = null
        private var tickListener: ((Long) -> Unit)? = null
        private var finishListener: (() -> Unit)? = null

        private fun startTimer(number: String) {
            // Asking again for the same number cancels its running countdown and restarts it from
            // the full minute.
            timers.remove(number)?.cancel()
            shownNumber = number
            timers[number] = object : CountDownTimer(PIN_CODE_TIMEOUT, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Rounds up to whole seconds. For example, 59001 ms left shows 60, and 58000
                    // ms shows 58.
                    if (number == shownNumber) tickListener?.invoke((millisUntilFinished + 999) / 1000)
                }

                override fun onFinish() {
                    timers.remove(number)
                    if (number == shownNumber) finishListener?.invoke()
                }
            }.start()
        }
    }
}
