// Stand-in for a marker of the Tencent map renderer, which cannot run here. The SDK's Marker is an
// interface that the renderer implements; this one keeps what it is given instead of drawing it.
// Without a map, the SDK's BitmapDescriptorFactory gives null descriptors: icons keeps each one set.
package com.mivitra.stubs

import android.content.Context
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Animation
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentMarker : Marker {
    private var latLng = LatLng(0.0, 0.0)
    private var titleText: String? = null
    private var snippetText: String? = null
    private var opacity = 1f
    private var infoWindowShown = false
    val icons = ArrayList<BitmapDescriptor?>()
    var isRemoved = false
        private set

    override fun setPosition(position: LatLng) { latLng = position }
    override fun getPosition(): LatLng = latLng
    override fun setTitle(title: String?) { titleText = title }
    override fun getTitle(): String? = titleText
    override fun setSnippet(snippet: String?) { snippetText = snippet }
    override fun getSnippet(): String? = snippetText
    override fun setAlpha(alpha: Float) { opacity = alpha }
    override fun getAlpha(): Float = opacity
    /**
     * Each icon set is appended to icons, nulls included. A map's marker instead replaces its one
     * image.
     */
    override fun setIcon(icon: BitmapDescriptor?) { icons.add(icon) }
    override fun showInfoWindow() { infoWindowShown = true }
    override fun hideInfoWindow() { infoWindowShown = false }
    override fun isInfoWindowShown(): Boolean = infoWindowShown
    override fun remove() { isRemoved = true }

    // Not called by the library: a map would draw with these, this stand-in has none.
    override fun getId(): String = ""
    /**
     * Here setVisible(false) still leaves isVisible() true, and a tag given to setTag reads back
     * as null. A map's marker returns what was set.
     */
    override fun setVisible(visible: Boolean) {}
    override fun isVisible(): Boolean = true
    override fun setTag(tag: Any?) {}
    override fun getTag(): Any? = null
    override fun setOnTapMapViewBubbleHidden(hidden: Boolean) {}
    override fun onTapMapViewBubbleHidden(): Boolean = false
    override fun setInfoWindowEnable(enable: Boolean) {}
    override fun isInfoWindowEnable(): Boolean = true
    override fun setInMapCenterState(state: Boolean) {}
    override fun isInMapCenterState(): Boolean = false
    override fun setDraggable(draggable: Boolean) {}
    override fun isDraggable(): Boolean = false
    override fun refreshInfoWindow() {}
    override fun setAnchor(u: Float, v: Float) {}
    override fun setRotation(rotation: Float) {}
    override fun getRotation(): Float = 0f
    override fun setAnimation(animation: Animation?) {}
    override fun startAnimation(): Boolean = false
    override fun setClickable(clickable: Boolean) {}
    override fun isClickable(): Boolean = false
    override fun setFixingPointEnable(enable: Boolean) {}
    override fun setFixingPoint(x: Int, y: Int) {}
    override fun setMarkerOptions(options: MarkerOptions?) {}
    override fun getOptions(): MarkerOptions? = null
    override fun setZIndex(zIndex: Float) {}
    override fun getZIndex(): Float = 0f
    override fun setFastLoad(fastLoad: Boolean) {}
    override fun isFastLoad(): Boolean = false
    override fun getWidth(context: Context?): Int = 0
    override fun getHeight(context: Context?): Int = 0
    override fun getAnchorU(): Float = 0f
    override fun getAnchorV(): Float = 0f
    override fun getDisplayLevel(): Int = 0
    override fun isInfoWindowAutoOverturn(): Boolean = false
    override fun getOnDragListener(): TencentMap.OnMarkerDragListener? = null
    override fun setInfoWindowAnchor(u: Float, v: Float) {}
    override fun setInfoWindowOffset(x: Int, y: Int) {}
    override fun setContentDescription(description: String?) {}
    override fun getContentDescription(): String? = null
    override fun getLevel(): Int = 0
    override fun setLevel(level: Int) {}
}
