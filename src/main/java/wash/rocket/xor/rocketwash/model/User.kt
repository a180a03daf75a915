package wash.rocket.xor.rocketwash.model

import java.io.Serializable

data class User(
    val id: Long,
    val name: String?,
    val phone: String?,
    val email: String?,
    val vehicleList: List<Vehicle>,
    var vehicle: Vehicle?
) : Serializable {

    /**
     * A user without a phone has not signed in (demo account).
     */
    val isTemporary: Boolean
        get() = phone == null

    fun hasCars(): Boolean = vehicleList.isNotEmpty()
}
