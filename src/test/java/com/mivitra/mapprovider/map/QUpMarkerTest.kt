/*
 * Checks that QUpMarker passes each call to the marker it wraps, either a Google Marker or a
 * TencentMarker. For any other object it keeps its own copy of the values and drives nothing. For
 * both marker kinds, showInfoWindow shows nothing until a title is set. An empty snippet on the
 * Google marker, or an empty title on the Tencent one, hides the window again.
 */
package com.mivitra.mapprovider.map

import android.graphics.Bitmap
import com.google.android.gms.maps.model.Marker
import com.mivitra.stubs.TencentMarker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QUpMarkerTest {

    /**
     * A 2x2 bitmap is enough for setIcon's Bitmap path.
     */
    private val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)

    @Test
    fun eachCallReachesAGoogleMarker() {
        val google = Marker()
        val marker = QUpMarker.Builder<Marker>().`object`(google).build()

        // An Int is taken as a resource id, and a Bitmap is passed on as the same object.
        marker.setIcon(5)
        assertEquals(5, google.icon!!.resourceId)
        marker.setIcon(bitmap)
        assertSame(bitmap, google.icon!!.bitmap)
        marker.setAlpha(0.5f)
        assertEquals(0.5f, google.alpha)
        marker.setSnippet("Gate 2")
        marker.showInfoWindow()
        assertFalse("no window without a title", google.isInfoWindowShown)
        marker.setTitle("Pickup")
        marker.showInfoWindow()
        assertEquals("Pickup", google.title)
        assertEquals("Gate 2", google.snippet)
        assertTrue(google.isInfoWindowShown)
        marker.setSnippet("")
        assertFalse(google.isInfoWindowShown)
        marker.setPosition(10.77, 106.70)
        assertArrayEquals(doubleArrayOf(10.77, 106.70), marker.getPosition(), 0.0)
        marker.remove()
        assertTrue(google.isRemoved)
    }

    @Test
    fun eachCallReachesATencentMarker() {
        val tencent = TencentMarker()
        val marker = QUpMarker.Builder<TencentMarker>().`object`(tencent).build()

        marker.setIcon(5)
        marker.setIcon(bitmap)
        // The TencentMarker records each icon it receives, one per setIcon call.
        assertEquals(2, tencent.icons.size)
        marker.setAlpha(0.5f)
        assertEquals(0.5f, tencent.alpha)
        marker.setSnippet("Gate 2")
        marker.showInfoWindow()
        assertFalse("no window without a title", tencent.isInfoWindowShown)
        marker.setTitle("Pickup")
        marker.showInfoWindow()
        assertEquals("Pickup", tencent.title)
        assertEquals("Gate 2", tencent.snippet)
        assertTrue(tencent.isInfoWindowShown)
        marker.setTitle("")
        assertFalse(tencent.isInfoWindowShown)
        marker.setPosition(10.77, 106.70)
        assertArrayEquals(doubleArrayOf(10.77, 106.70), marker.getPosition(), 0.0)
        marker.remove()
        assertTrue(tencent.isRemoved)
    }

    @Test
    fun anyOtherObjectIsLeftAloneButItsValuesAreKept() {
        // The Builder takes any type; a String is not a marker it can drive.
        val marker = QUpMarker.Builder<String>().`object`("not a marker").build()
        marker.setPosition(1.0, 2.0)
        marker.setAlpha(0.3f)
        marker.remove()

        // getPosition reads from the wrapped marker, so it is null here, while lat, lon and alpha
        // still hold what was set.
        assertNull(marker.getPosition())
        assertEquals(1.0, marker.lat, 0.0)
        assertEquals(2.0, marker.lon, 0.0)
        assertEquals(0.3f, marker.alpha)
    }
}
