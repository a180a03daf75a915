/*
 * Lets a fragment ask its activity for the last known location, which may be null.
 */
package wash.rocket.xor.rocketwash.ui.main

import android.location.Location

interface MainLocationProvider {
    fun getLastLocation(): Location?
}
