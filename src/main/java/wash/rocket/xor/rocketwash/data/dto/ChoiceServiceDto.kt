/*
 * Carries one selectable service (name, price, duration, description and a checked flag) across
 * Android Parcels. writeToParcel flattens the fields, and the secondary constructor, reached
 * through CREATOR, reads them back.
 */
package wash.rocket.xor.rocketwash.data.dto

import android.os.Parcel
import android.os.Parcelable

class ChoiceServiceDto(val id: Int,
                       var name: String?,
                       var price: Float,
                       var duration: Int,
                       var description: String?,
                       var isCheck: Boolean) : Parcelable {

    /**
     * Reads must follow writeToParcel's order exactly. The Boolean travels as an Int, so 1
     * restores true and any other value restores false.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(),
        parcel.readFloat(), parcel.readInt(), parcel.readString(), parcel.readInt() == 1)


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeFloat(price)
        parcel.writeInt(duration)
        parcel.writeString(description)
        parcel.writeInt(if (isCheck) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChoiceServiceDto> {
        override fun createFromParcel(parcel: Parcel): ChoiceServiceDto {
            return ChoiceServiceDto(parcel)
        }

        override fun newArray(size: Int): Array<ChoiceServiceDto?> {
            return arrayOfNulls(size)
        }
    }
}
