/*
 * Wraps the system LocationManager behind a single process-wide instance for one-off position
 * reads and periodic updates. Create must run first: it builds a new provider from the given
 * context, replacing any earlier instance, and getInstance returns it or null. Both reading
 * methods pick the best enabled provider under one fixed criteria and act only when coarse
 * location permission is granted. SetLocationChangeEvent keeps one listener registered at a time,
 * which forwards latitude and longitude to the current callback.
 */
package com.talrara.heqia.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.content.ContextCompat

class HqLocationProvider private constructor(context: Context) {

    companion object {
        private var FInstance : HqLocationProvider? = null
        /**
         * The JVM names are changed so the property accessors don't clash with the getInstance and
         * setInstance functions, which use the same backing field.
         */
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance : HqLocationProvider? get() = FInstance; set(value) { FInstance = value }

        fun Create(context: Context):HqLocationProvider {
            FInstance = HqLocationProvider(context)

            return FInstance!!
        }


        fun getInstance() : HqLocationProvider? {
            return FInstance
        }

        fun setInstance(provider: HqLocationProvider?) {
            Instance = provider
        }

    }

    private val FContext: Context?
    private val FLocationManager: LocationManager
    private val FCriteria: Criteria

    private var FLocationEvent: IQhLocationChangedEvent? = null
    private var FLocationListener: LocationListener? = null

    /**
     * The criteria ask for fine accuracy at low power without altitude or bearing; both
     * GetLocation and SetLocationChangeEvent pass them to getBestProvider.
     */
    init {

        FContext = context
        FLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        FCriteria = Criteria()

        FCriteria.accuracy = Criteria.ACCURACY_FINE
        FCriteria.isAltitudeRequired = false
        FCriteria.isBearingRequired = false
        FCriteria.isCostAllowed = true
        FCriteria.powerRequirement = Criteria.POWER_LOW
    }


    interface IQhLocationChangedEvent {
        fun OnLocationChanged(latitude: Double, longitude: Double)
    }


    /**
     * Returns the chosen provider's last cached fix without requesting a new one, so the result
     * can be stale or null. It is also null when no provider is enabled or permission is missing.
     */
    fun GetLocation(): Location? {
        val provider = FLocationManager.getBestProvider(FCriteria, true) ?: return null

        if (ContextCompat.checkSelfPermission(FContext!!, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            val location = FLocationManager.getLastKnownLocation(provider)
            return location
        }

        return null
    }

    /**
     * Checks only the GPS provider, whichever provider the criteria would choose.
     */
    fun IsGPSEnabled():Boolean {
        val locationManager = FContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun SetLocationChangeEvent(millis: Int, event: IQhLocationChangedEvent) {

        // The event is stored before the checks, so even when no provider or permission is
        // available it replaces the previous callback, and any listener already registered
        // forwards to it.
        FLocationEvent = event

        val provider = FLocationManager.getBestProvider(FCriteria, true) ?: return

        val check = ContextCompat.checkSelfPermission(FContext!!,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        if (check == PackageManager.PERMISSION_GRANTED) {

            // Each call replaces the previously registered listener, which forwards to whichever
            // event was set most recently.
            FLocationListener?.let { FLocationManager.removeUpdates(it) }
            FLocationListener = null
            // Updates are requested every millis milliseconds with a one-metre minimum distance;
            // the new listener is kept in FLocationListener so the next call can remove it.
            FLocationManager.requestLocationUpdates(
                    provider,
                    millis.toLong(),
                    1f,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            FLocationEvent?.OnLocationChanged(location.latitude, location.longitude)
                        }

                        override fun onStatusChanged(
                                provider: String,
                                status: Int,
                                extras: Bundle) {

                        }
                        override fun onProviderEnabled(provider: String) {

                        }

                        override fun onProviderDisabled(provider: String) {

                        }
                    }.also { FLocationListener = it })
        }
    }
}
