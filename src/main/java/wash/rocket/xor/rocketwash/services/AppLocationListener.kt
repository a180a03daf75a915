/*
 * Receives each location AppLocationManager gets, whether cached or live.
 */
package wash.rocket.xor.rocketwash.services

import android.location.Location

interface AppLocationListener {
    fun onLocationUpdated(location: Location)
}
