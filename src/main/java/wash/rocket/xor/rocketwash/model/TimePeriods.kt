/*
 * isToday compares the leading yyyy-MM-dd with today's date on the device. The getter keeps the
 * first nineteen characters, which drops the offset.
 */
package wash.rocket.xor.rocketwash.model

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times come as yyyy-MM-dd'T'HH:mm:ssXXX in the device's zone.
 */
data class TimePeriods(val time_from: String, val time_to: String) : Serializable {

    fun isToday(): Boolean =
        time_from.take(10) == SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun getTime_from_no_time_zone(): String = time_from.take(19)
}
