/*
 * Checks lib Constants. The service table must map six zones to four positions each, and
 * getCountries must be sorted. supportLocale keeps the default locale when its language is
 * supported and otherwise gives Locale.US. getSupportLocale can also pair English with the network
 * country. The locale tests set Locale.setDefault themselves because that value is shared across
 * the process.
 */
package com.mivitra.lib.library

import android.Manifest
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConstantsTest {

    @Test
    fun getServicesGivesEveryZoneItsFourPositions() {
        val services = Constants.getServices()
        assertEquals(setOf("local", "lab", "beta", "qup", "asap", "avis"), services.keys)
        assertTrue(services.values.all { it.size == 4 })
        // Position 0 of a zone is its dispatch url with the port.
        assertEquals("https://dispatch.ride-platform.example:443", services["qup"]!![0])
        assertEquals("", services["asap"]!![3])
    }

    @Test
    fun supportLocaleKeepsASupportedLanguageWithItsCountryElseUs() {
        Locale.setDefault(Locale("es", "MX"))
        // A supported language keeps its country: es-MX stays whole.
        assertEquals(Locale("es", "MX"), Constants.supportLocale)
        Locale.setDefault(Locale.JAPAN)
        // Japanese is unsupported, so US is returned.
        assertEquals(Locale.US, Constants.supportLocale)
    }

    @Test
    fun getSupportLocaleGivesEnglishInGreeceItsOwnLocale() {
        val context = RuntimeEnvironment.getApplication()
        Locale.setDefault(Locale.UK)
        // Without phone permission the supported default is returned as is.
        assertEquals(Locale.UK, Constants.getSupportLocale(context))

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("gr")
        // With the network country gr readable, English takes that country in place of the
        // default's.
        assertEquals(Locale("en", "GR"), Constants.getSupportLocale(context))

        Locale.setDefault(Locale.JAPAN)
        // An unsupported language still falls back to US, whatever the network country.
        assertEquals(Locale.US, Constants.getSupportLocale(context))
    }

    @Test
    fun getCountriesListsTheCountryNamesInOrder() {
        val countries = Constants.getCountries()
        assertTrue(countries.containsAll(listOf("Vietnam", "Greece", "United States")))
        assertEquals(countries.sorted(), countries)
    }
}
