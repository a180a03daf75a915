/*
 * Declares the server's HTTP endpoints as a Retrofit interface. Each method returns a Deferred,
 * which the coroutine call adapter from RocketWashClient completes with the Gson-parsed body or
 * fails with the interceptor's exception. Form-encoded POSTs send their arguments as fields and
 * GETs send them as query parameters; the reservation POST sends a JSON body instead. The session
 * id is passed on each call rather than added by the client. Retrofit leaves a null field or query
 * value out of the request, so optional ids such as organization_id are simply absent when null.
 */
package me.rocketwash.client.data.api

import kotlinx.coroutines.Deferred
import me.rocketwash.client.data.dto.*
import me.rocketwash.client.data.requests.ReservationRequest
import retrofit2.http.*
import wash.rocket.xor.rocketwash.model.TimePeriods

interface RocketWashApi {
    @FormUrlEncoded
    @POST("pin_code")
    fun requestPinCode(@Field("phone") phone: String): Deferred<StatusResponse>

    @FormUrlEncoded
    @POST("login")
    fun login(@Field("phone") phone: String, @Field("pin_code") pinCode: String): Deferred<LoginResponse>

    @GET("profile")
    fun getProfile(@Query("session_id") sessionId: String): Deferred<Profile>

    @FormUrlEncoded
    @POST("profile/cars")
    fun addCar(
        @Field("session_id") sessionId: String, @Field("car_make_id") carMakeId: Int,
        @Field("car_model_id") carModelId: Long, @Field("tag") tag: String?
    ): Deferred<Profile>

    @FormUrlEncoded
    @POST("devices")
    fun registerDevice(
        @Field("session_id") userToken: String, @Field("app_id") appId: String?,
        @Field("player_id") playerId: String, @Field("organization_id") organizationId: Int?
    ): Deferred<StatusResponse>

    @GET("car_makes")
    fun getCarMakes(): Deferred<CarsMakesResult>

    /**
     * Answers with a bare JSON array, unlike getCarMakes, which wraps its list in a data object.
     */
    @GET("car_makes/{id}/models")
    fun getCarModels(@Path("id") carMakeId: Int): Deferred<List<CarModel>>

    @GET("wash_services")
    fun getWashServices(
        @Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?,
        @Query("organization_id") organizationId: Int?
    ): Deferred<List<WashService>>

    @GET("wash_services/{id}/services")
    fun getServices(
        @Path("id") washServiceId: Int, @Query("session_id") sessionId: String?,
        @Query("car_model_id") carModelId: Long, @Query("organization_id") organizationId: Int?
    ): Deferred<ServicesResult>

    /**
     * date and duration are sent as given. The answer is a list of free periods, each a start and
     * an end string.
     */
    @GET("wash_services/{id}/free_times")
    fun getFreeTimes(
        @Path("id") washServiceId: Int, @Query("session_id") sessionId: String?,
        @Query("date") date: String, @Query("duration") duration: Int,
        @Query("organization_id") organizationId: Int?
    ): Deferred<List<TimePeriods>>

    /**
     * This is the only endpoint with a JSON body. Gson uses the request's snake_case property
     * names as the JSON keys.
     */
    @POST("reservations")
    fun reservation(@Body request: ReservationRequest): Deferred<ReservationResult>

    @GET("reservations")
    fun getHistory(
        @Query("session_id") sessionId: String?, @Query("organization_id") organizationId: Int?
    ): Deferred<HistoryResult>

    @GET("reservations/{id}")
    fun getReservationDetails(
        @Path("id") reservationId: Int, @Query("session_id") sessionId: String?,
        @Query("organization_id") organizationId: Int?
    ): Deferred<ReservationDetails>

    /**
     * One call submits one answer: the question id, the star count and an optional comment, all
     * taken from an Answer.
     */
    @FormUrlEncoded
    @POST("reservations/{id}/answers")
    fun answer(
        @Path("id") reservationId: Int, @Field("session_id") sessionId: String?,
        @Field("organization_id") organizationId: Int?, @Field("type") type: String,
        @Field("question_id") questionId: Int, @Field("stars_count") starsCount: Int,
        @Field("comment") comment: String?
    ): Deferred<StatusResponse>
}
