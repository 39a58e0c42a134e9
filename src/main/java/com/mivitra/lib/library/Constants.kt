/*
 * Holds app-wide settings: a database version, map hosts, per-environment service address sets,
 * and locale and country helpers. getServices builds a fresh map from each environment key to a
 * four-entry address array on every call. The locale helpers keep the device default when its
 * language is in the supported list, and otherwise fall back to US English. getCountries builds a
 * sorted list of country display names from the JDK's ISO country list.
 */
package com.mivitra.lib.library

import android.content.Context

import com.mivitra.lib.library.util.DeviceUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.Locale

object Constants {

    const val DATABASE_VERSION = 462800
    const val GOOGLE_URL = "https://maps.googleapis.com"
    const val GOOGLE_CN_URL = "http://maps.google.cn"

    /**
     * The locale helpers compare only the language of each entry and ignore its country part.
     */
    private val supportedLocales = arrayOf(
            Locale.US,
            Locale("es", "ES"),
            Locale("en", "GR"),
            Locale("pt", "BR"),
            Locale.FRANCE,
            Locale("in", "ID"),
            Locale.GERMANY,
            Locale("vi", "VN"),
            Locale("el", "GR"),
            Locale("ar", ""),
            Locale("ru", ""),
            Locale("zh", "CN"),
            Locale("zh", "TW")
    )


    private val localServices = arrayOf("http://192.168.2.85:1337", "http://192.168.2.82:1333",
            "http://192.168.2.85:9090/datasilo-test/", "")

    private val labServices = arrayOf("https://dispatcher.lab.ride-platform-dev.example:443", "https://maps.lab.ride-platform-dev.example:443", "http://report.lab.ride-platform-dev.example/datasilo/", "https://driversignup.lab.ride-platform-dev.example")

    private val betaServices = arrayOf("https://dispatch.beta.ride-platform-dev.example:443", "https://maps.beta.ride-platform-dev.example:443", "https://report.ride-platform.example/rs/", "https://driversignup.beta.ride-platform-dev.example")

    private val productionServices = arrayOf("https://dispatch.ride-platform.example:443", "https://maps.ride-platform.example:443", "https://reportapis.ride-platform.example/rs/", "https://driversignup.ride-platform.example")

    private val vnProductionServices = arrayOf("https://dispatch-vn.ride-platform.example:443", "https://maps-vn.ride-platform.example:443", "https://report-regional.ride-platform.example/rs/", "")

    private val partnerServices = arrayOf("https://dispatch-partner.ride-platform.example:443", "https://maps-partner.ride-platform.example:443", "https://report-partner.ride-platform.example/rs/", "https://driversignup-partner.ride-platform.example")

    /**
     * Each value array has four entries. The arrays are shared rather than copied, so writing into
     * one changes it for every later call.
     */
    fun getServices(): HashMap<String, Array<String>> {
        val apiZones = HashMap<String, Array<String>>()
        apiZones["local"] = localServices
        apiZones["lab"] = labServices
        apiZones["beta"] = betaServices
        apiZones["qup"] = productionServices
        apiZones["asap"] = vnProductionServices
        apiZones["avis"] = partnerServices
        return apiZones
    }

    /**
     * This returns the default locale itself, not the listed one. For example, a default of fr_CA
     * matches Locale.FRANCE by language and yields fr_CA, while ja_JP matches nothing and yields
     * Locale.US.
     */
    val supportLocale: Locale
        get() {
            for (locale in supportedLocales) {
                if (locale.language == Locale.getDefault().language) {
                    return Locale.getDefault()
                }
            }
            return Locale.US
        }

    fun getSupportLocale(context: Context): Locale {
        for (locale in supportedLocales) {
            // This check does not depend on the loop variable, so it decides on the first pass. An
            // English default with DeviceUtils.getCountry returning GR gives en_GR, even when the
            // default is en_US.
            if (Locale.getDefault().language == "en" && "GR" == DeviceUtils.getCountry(context)) {
                return Locale("en", "GR")
            }
            if (locale.language == Locale.getDefault().language) {
                return Locale.getDefault()
            }
        }
        return Locale.US
    }

    fun getCountries(): List<String> {
        val countryNames = ArrayList<String>()
        val countries = ArrayList<Country>()
        for (country in Locale.getISOCountries()) {
            val locale = Locale("en", country)
            val iso3Code = locale.isO3Country
            val countryCode = locale.country
            // displayCountry renders in the default display locale, not in English, so names and
            // their order follow the device language.
            val countryName = locale.displayCountry
            // Entries missing any code or name are dropped.
            if ("" != iso3Code && "" != countryCode && "" != countryName) {
                countries.add(Country(iso3Code, countryCode, countryName))

            }
        }

        // String.compareTo orders by character code, so the sort is case-sensitive and not
        // locale-aware.
        Collections.sort(countries, CountryComparator())

        for (c in countries) {
            countryNames.add(c.name)
        }
        return countryNames
    }

    private class Country(private val iso3Code: String, private val countryCode: String, val name: String) {

        override fun toString(): String {
            return "$iso3Code - $countryCode - $name"
        }
    }

    private class CountryComparator : Comparator<Country> {
        override fun compare(c1: Country, c2: Country): Int {
            //ascending order by name
            return c1.name.compareTo(c2.name)
        }
    }

}
