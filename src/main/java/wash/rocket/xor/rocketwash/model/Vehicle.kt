/*
 * Describes a car by brand, model and tag, Serializable together with its nested Brand and Model.
 */
package wash.rocket.xor.rocketwash.model

import java.io.Serializable

data class Vehicle(
    val id: Long,
    val brand: Brand,
    val model: Model,
    var tag: String?
) : Serializable {

    /**
     * Builds a vehicle without a real id. It takes ID_TEMPORARY_CAR, so isTemporary returns true.
     */
    constructor(
        brand: Brand,
        model: Model,
        tag: String?
    ) : this(ID_TEMPORARY_CAR, brand, model, tag)

    fun isTemporary(): Boolean = id == ID_TEMPORARY_CAR

    /**
     * Equality rests on id alone: two vehicles with id 5 but different tags are equal, and any two
     * temporary cars are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Vehicle

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Truncates the Long id to Int. This stays consistent with equals, since equal ids give
        // equal hashes.
        return id.toInt()
    }


    data class Model(val id: Long, val name: String) : Serializable
    data class Brand(val id: Int, val name: String) : Serializable

    companion object {
        val ID_TEMPORARY_CAR: Long = 999L
    }

}
