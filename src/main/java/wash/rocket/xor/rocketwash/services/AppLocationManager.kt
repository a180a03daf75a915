/*
 * requestLastLocation first checks permission. It then reports the newest cached fix among the
 * enabled providers and subscribes to updates from each of them. Every fix is stored and passed to
 * the single registered listener. After a permission request, the activity must forward the result
 * to onPermissionResult, which retries with the stored listener. resetLocationListener
 * unsubscribes and drops the listener; a later request subscribes again.
 */
package wash.rocket.xor.rocketwash.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Last known and updated location of the enabled providers. The activity's services are touched
 * only on requests, so it may be built in the activity's constructor.
 */
class AppLocationManager(private val activity: Activity) : LocationListener {

    private var listener: AppLocationListener? = null
    private var location: Location? = null

    fun getLocation(): Location? = location

    /**
     * Without a location permission this only asks for it; onPermissionResult carries on.
     */
    @SuppressLint("MissingPermission")
    fun requestLastLocation(listener: AppLocationListener) {
        this.listener = listener
        // Either permission is enough. Only when both are missing does it ask, so coarse-only
        // access still goes ahead.
        if (PERMISSIONS.none { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_LOCATION)
            return
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true)
        // Picks the fix with the newest timestamp across providers; an older GPS fix loses to a
        // newer network one. With no cached fix there is no immediate callback.
        providers.mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { onLocationChanged(it) }
        // Asks each enabled provider for updates at about 10 s and 50 m intervals, with this
        // object as the LocationListener.
        providers.forEach { manager.requestLocationUpdates(it, MIN_TIME, MIN_DISTANCE, this) }
    }

    fun onPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_LOCATION) return
        // Without a stored listener there is nothing to resume, for example after
        // resetLocationListener.
        val listener = listener ?: return
        // Any granted entry, fine or coarse, triggers a retry. A full denial stops here with no
        // callback.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) requestLastLocation(listener)
    }

    fun resetLocationListener() {
        (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        listener = null
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
        listener?.onLocationUpdated(location)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    companion object {
        private const val REQUEST_CODE_LOCATION = 401
        private const val MIN_TIME = 10_000L
        private const val MIN_DISTANCE = 50f
        private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
