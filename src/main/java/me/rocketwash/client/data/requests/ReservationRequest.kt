/*
 * JSON body of the reservation POST. Gson uses these property names as keys and writes services as
 * id/count objects.
 */
package me.rocketwash.client.data.requests

class ReservationRequest(
    val session_id: String?,
    val service_location_id: Int,
    val car_id: Long,
    val organization_id: Int?,
    val carwash_type: String,
    val time: String,
    val services: List<Service>
) {
    class Service(val id: Int, val count: Int)
}
