/*
 * Plain classes that Gson fills from the server's JSON. Property names mirror the JSON keys, and
 * @SerializedName appears only where the Kotlin name differs. The Serializable ones can travel in
 * Intents and Bundles. OrderCompleted adds date parsing and equality by id.
 */
package me.rocketwash.client.data.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StatusResponse(val status: String?)

class LoginResponse(val session_id: String, val profile: Profile)

class Profile(
    val id: Long,
    val name: String?,
    val phone: String?,
    val email: String?,
    val cars_attributes: List<CarsAttributes>?
)

// Make and model are declared non-null for the app's mappers, but a server may leave them out.
class CarsAttributes(
    val id: Long,
    @SerializedName("car_make") val carMake: CarMake,
    @SerializedName("car_model") val carModel: CarModel,
    val tag: String?
)

class CarMake(val id: Int, val name: String)

class CarModel(val id: Long, val name: String)

class CarsMakes(val id: Int, val name: String)

class CarsMakesResult(val data: List<CarsMakes>?) {
    /**
     * A null brandId keeps every make, and a null data list gives an empty result. For example,
     * brandId 5 keeps only the make with id 5, or nothing if that id is absent.
     */
    fun getDataByBrandId(brandId: Int?): List<CarsMakes> =
        data.orEmpty().filter { brandId == null || it.id == brandId }
}

class WashService(
    val id: Int,
    val name: String?,
    val organization_id: Int?,
    @SerializedName("active") val isActive: Boolean,
    val latitude: Double,
    val longitude: Double,
    val address: String?,
    val mobile_stub_text: String?,
    val tenant_user_attributes: UserAttributes?
) : Serializable {
    /**
     * Prints each declared field of this instance to standard output, using reflection. A field
     * that can't be read prints a stack trace and the loop goes on to the next one.
     */
    fun var_dump() {
        for (field in javaClass.declaredFields) {
            try {
                field.isAccessible = true
                println(field.name + " - " + field.get(this))
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
    }
}

class UserAttributes(val discount: Int, val financial_center_user_bonuses_balance: Balance?) : Serializable

class Balance(val amount: Double) : Serializable

class GroupServices(val category: String, val services: List<Service>) {
    class Service(val id: Int, val name: String?, val price: Float, val duration: Int, val description: String?)
}

class ServicesResult(val status: String?, val list: List<GroupServices>)

class Reservation(val id: Int, val time_start: String?, val price: Double, val result: String?) : Serializable {
    var carwash: WashService? = null
}

class ReservationResult(val status: String?, val data: Reservation)

class OrderCompleted(
    val id: Int,
    val organization_id: Int?,
    val time_start: String,
    val price: Double,
    val added_bonuses: Double,
    val full_discount: Double,
    val discounted_price: Double,
    var estimated: Boolean
) : Serializable {
    /**
     * Java-style accessor for the mutable estimated flag.
     */
    fun isEstimated() = estimated

    /**
     * XXX expects an offset such as +03:00 or Z. A string in any other form throws ParseException.
     * Locale.US keeps the parse independent of the device's locale.
     */
    fun getTime_start_Date(): Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(time_start)!!

    /**
     * Equality and hash use only id, so two orders with the same id but different prices or flags
     * count as one in a set or map.
     */
    override fun equals(other: Any?) = other is OrderCompleted && other.id == id

    override fun hashCode() = id

    companion object {
        val EXTRA_ORDER_COMPLETED = "EXTRA_ORDER_COMPLETED"
    }
}

class HistoryResult(
    val list: List<OrderCompleted>,
    val totalCount: Int,
    val totalPaidWithBonuses: Double,
    val totalDiscountReceived: Double
)

class AttachedService(val name: String?, val price: Double, val count: Int)

class ReservationPayment(val name: String?, val amount: Double)

class ReservationDetails(
    val attached_services: List<AttachedService>,
    val reservation_payments: List<ReservationPayment>
)

/**
 * starsCount stays 0 and comment stays null until they are set. answerOfQuestions sends both as
 * they are at that moment.
 */
class Answer(val id: Int) : Serializable {
    var comment: String? = null
    var starsCount: Int = 0
}
