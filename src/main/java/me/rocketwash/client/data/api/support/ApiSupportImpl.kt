/*
 * Wraps RocketWashApi calls in a callback style for UI code. Each public method builds a lambda
 * that calls one endpoint and hands it to call. call runs it on the IO dispatcher as a child of
 * the current SupervisorJob and posts the result to the main thread. cancel replaces that job, so
 * calls started earlier have their callbacks suppressed while later calls run normally.
 * RocketWashClient.api is fetched inside each call, so a changed base URL applies to the next
 * request.
 */
package me.rocketwash.client.data.api.support

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.rocketwash.client.RocketWashClient
import me.rocketwash.client.data.api.RocketWashApi
import me.rocketwash.client.data.dto.*
import me.rocketwash.client.data.requests.ReservationRequest
import wash.rocket.xor.rocketwash.model.TimePeriods

class ApiSupportImpl {
    private val handler = Handler(Looper.getMainLooper())
    private var job = SupervisorJob()

    // Callbacks of calls started before the last cancel() are dropped.
    fun cancel() {
        job.cancel()
        // A cancelled Job can't start new children, so calls made after cancel() need a fresh
        // parent job.
        job = SupervisorJob()
    }

    private fun <T> call(request: RocketWashApi.() -> Deferred<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        // Captured so the posted check refers to the job this call started under, not whichever
        // job is current when the result arrives.
        val callJob = job
        CoroutineScope(Dispatchers.IO + callJob).launch {
            var deferred: Deferred<T>? = null
            // runCatching turns both server errors and cancellation into a Result. onError
            // therefore receives the interceptor's exception, such as PinCodeException, rather
            // than a crash.
            val result = runCatching { RocketWashClient.api.request().also { deferred = it }.await() }
            // If the wait ended because the job was cancelled, the HTTP Deferred is cancelled too.
            // After a normal completion this has no effect.
            deferred?.cancel()
            // isActive is checked on the main thread at delivery time, so a cancel() that lands
            // between the response and this block still drops both callbacks.
            handler.post { if (callJob.isActive) result.fold(onSuccess, onError) }
        }
    }

    fun getCars(onSuccess: (CarsMakesResult) -> Unit, onError: (Throwable) -> Unit) =
        call({ getCarMakes() }, onSuccess, onError)

    fun getCarModels(carMakeId: Int, onSuccess: (List<CarModel>) -> Unit, onError: (Throwable) -> Unit) =
        call({ getCarModels(carMakeId) }, onSuccess, onError)

    fun getWashServices(
        latitude: Double?, longitude: Double?, organizationId: Int?,
        onSuccess: (List<WashService>) -> Unit, onError: (Throwable) -> Unit
    ) = call({ getWashServices(latitude, longitude, organizationId) }, onSuccess, onError)

    fun getServices(
        sessionId: String?, washServiceId: Int, carModelId: Long, organizationId: Int?,
        onSuccess: (ServicesResult) -> Unit, onError: (Throwable) -> Unit
    ) = call({ getServices(washServiceId, sessionId, carModelId, organizationId) }, onSuccess, onError)

    fun getFreeTimes(
        sessionId: String?, washServiceId: Int, date: String, duration: Int, organizationId: Int?,
        onSuccess: (List<TimePeriods>) -> Unit, onError: (Throwable) -> Unit
    ) = call({ getFreeTimes(washServiceId, sessionId, date, duration, organizationId) }, onSuccess, onError)

    fun reservation(
        sessionId: String?, washServiceId: Int, vehicleId: Long, organizationId: Int?, carwashType: String,
        time: String, services: List<ReservationRequest.Service>,
        onSuccess: (ReservationResult) -> Unit, onError: (Throwable) -> Unit
    ) = call({
        reservation(ReservationRequest(sessionId, washServiceId, vehicleId, organizationId, carwashType, time, services))
    }, onSuccess, onError)

    fun getHistoryCompletable(
        sessionId: String?, organizationId: Int?, onSuccess: (HistoryResult) -> Unit, onError: (Throwable) -> Unit
    ) = call({ getHistory(sessionId, organizationId) }, onSuccess, onError)

    fun getReservationDetails(
        sessionId: String?, reservationId: Int, organizationId: Int?,
        onSuccess: (ReservationDetails) -> Unit, onError: (Throwable) -> Unit
    ) = call({ getReservationDetails(reservationId, sessionId, organizationId) }, onSuccess, onError)

    fun answerOfQuestions(
        sessionId: String?, reservationId: Int, organizationId: Int?, type: String, answer: Answer,
        onSuccess: (StatusResponse) -> Unit, onError: (Throwable) -> Unit
    ) = call({
        // Only the answer's id, star count and comment are sent. The id goes out as question_id.
        answer(reservationId, sessionId, organizationId, type, answer.id, answer.starsCount, answer.comment)
    }, onSuccess, onError)
}
