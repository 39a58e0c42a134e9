/*
 * Wraps a marker object from either the Google Maps SDK or the Tencent map SDK behind one API, so
 * callers can change its icon, alpha, title, snippet and position, or remove it, without knowing
 * which SDK created it. Each method checks the runtime type of the held marker in a when block and
 * forwards the call to the matching SDK type. Any other type, or null, makes the call do nothing,
 * and getPosition then returns null. Instances come only from the nested Builder, which supplies
 * defaults to the private constructor.
 */
package com.mivitra.mapprovider.map

import android.graphics.Bitmap
import android.text.TextUtils

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * The constructor is private, so Builder.build is the only way to create an instance; it passes
 * anchorV as v and anchorU as u, in that order.
 */
class QUpMarker<T> private constructor(
    marker: T?,
    lat: Double,
    lon: Double,
    resId: Int,
    v: Float,
    u: Float,
    alpha: Float?,
    icon: Bitmap?
) {
    /**
     * T places no limit on what is stored here, so the SDK type is decided at runtime by the when
     * checks in every method.
     */
    var marker: T? = null // Google or Tencent map marker
    /**
     * lat and lon change only through setPosition and record the last values set, not values read
     * back from the native marker.
     */
    var lat: Double
        private set
    var lon: Double
        private set
    internal val resId: Int
    val v: Float
    val u: Float
    /**
     * Nullable in the type, but Builder always passes a value, which defaults to 1f.
     */
    var alpha: Float?
    val icon: Bitmap?

    init {
        this.marker = marker
        this.lat = lat
        this.lon = lon
        this.resId = resId
        this.v = v
        this.u = u
        this.alpha = alpha
        this.icon = icon
    }

    /**
     * Converts the resource id with each SDK's own BitmapDescriptorFactory; the resId field is
     * left unchanged.
     */
    fun setIcon(resource: Int) {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.setIcon(BitmapDescriptorFactory.fromResource(resource))
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.setIcon(
                    com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory.fromResource(resource)
                )
            }
        }
    }

    fun setIcon(bitmap: Bitmap) {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.setIcon(
                    com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)
                )
            }
        }
    }

    fun setAlpha(alpha: Float) {
        // Stored before the dispatch, so the field is updated even when no recognised marker is
        // held.
        this.alpha = alpha
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.alpha = alpha
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.alpha = alpha
            }
        }
    }

    fun setTitle(title: String) {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.run {
                    this.title = title
                    // isEmpty is true for both null and "", so clearing the title also hides an
                    // open info window.
                    if (TextUtils.isEmpty(title)) {
                        hideInfoWindow()
                    }
                }
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.run {
                    this.title = title
                    if (TextUtils.isEmpty(title)) {
                        hideInfoWindow()
                    }
                }
            }
        }
    }

    fun setSnippet(snippet: String) {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.run {
                    this.snippet = snippet
                    // Same rule as setTitle: an empty snippet hides the info window.
                    if (TextUtils.isEmpty(snippet)) {
                        hideInfoWindow()
                    }
                }
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.run {
                    this.snippet = snippet
                    if (TextUtils.isEmpty(snippet)) {
                        hideInfoWindow()
                    }
                }
            }
        }
    }

    fun showInfoWindow() {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.run {
                    // The window is shown only when a title is set; a marker with a snippet but an
                    // empty title stays hidden.
                    if (!TextUtils.isEmpty(title)) {
                        // Inside run the marker is the innermost receiver, so this call binds to
                        // the SDK marker's showInfoWindow and does not recurse into the wrapper.
                        showInfoWindow()
                    }
                }
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.run {
                    if (!TextUtils.isEmpty(title)) {
                        showInfoWindow()
                    }
                }
            }
        }
    }

    fun setPosition(lat: Double, lon: Double) {
        // Fields are stored first, so lat and lon keep the new values even if no marker is held.
        this.lat = lat
        this.lon = lon
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.position = LatLng(lat, lon)
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.position = com.tencent.tencentmap.mapsdk.maps.model.LatLng(lat, lon)
            }
        }
    }

    /**
     * Reads the position from the native marker as [latitude, longitude]; for example, a marker at
     * (31.2, 121.5) gives doubleArrayOf(31.2, 121.5).
     */
    fun getPosition(): DoubleArray? {
        return when (marker) {
            is Marker -> {
                (marker as? Marker)?.position?.run {
                    doubleArrayOf(this.latitude, this.longitude)
                }
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.position?.run {
                    doubleArrayOf(this.latitude, this.longitude)
                }
            }
            else -> {
                null
            }
        }
    }

    fun remove() {
        when (marker) {
            is Marker -> {
                (marker as? Marker)?.remove()
            }
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> {
                (marker as? com.tencent.tencentmap.mapsdk.maps.model.Marker)?.remove()
            }
        }
    }

    /**
     * Defaults are position 0.0, 0.0, both anchors 0f, resId 0, no icon and alpha 1f; each setter
     * returns the same builder for chaining.
     */
    class Builder<T> {
        private var marker: T? = null
        private var lat = 0.0
        private var lon = 0.0
        private var anchorV = 0f
        private var anchorU = 0f
        private var resId = 0
        private var icon: Bitmap? = null
        private var alpha = 1f

        fun v(anchorV: Float): Builder<T> {
            this.anchorV = anchorV
            return this
        }

        /**
         * The backticks are needed because object is a Kotlin keyword.
         */
        fun `object`(marker: T): Builder<T> {
            this.marker = marker
            return this
        }

        fun lat(lat: Double): Builder<T> {
            this.lat = lat
            return this
        }

        fun lon(lon: Double): Builder<T> {
            this.lon = lon
            return this
        }

        fun resId(resId: Int): Builder<T> {
            this.resId = resId
            return this
        }

        fun alpha(alpha: Float): Builder<T> {
            this.alpha = alpha
            return this
        }

        fun u(anchorU: Float): Builder<T> {
            this.anchorU = anchorU
            return this
        }

        fun icon(icon: Bitmap): Builder<T> {
            this.icon = icon
            return this
        }

        /**
         * Nothing is validated; building without calling object yields a wrapper whose marker is
         * null, so every method does nothing and getPosition returns null.
         */
        fun build(): QUpMarker<T> {
            return QUpMarker(marker, lat, lon, resId, anchorV, anchorU, alpha, icon)
        }
    }

}
