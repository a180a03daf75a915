/*
 * A latitude and longitude pair that can be passed in a Bundle or Intent as a Parcelable.
 */
package wash.rocket.xor.rocketwash.model

import android.os.Parcel
import android.os.Parcelable

data class Point(val latitude: Double, val longitude: Double) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Point> {
            // Reads in the order writeToParcel writes: latitude first, then longitude.
            override fun createFromParcel(source: Parcel) = Point(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<Point>(size)
        }
    }
}
