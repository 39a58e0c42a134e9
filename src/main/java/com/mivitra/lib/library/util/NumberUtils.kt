/*
 * Stateless helpers that format numbers, currency amounts and phone numbers, turn Arabic-Indic
 * digits into ASCII digits, round doubles and compare dotted version strings. The currency
 * functions share parseCurrency, which turns an ISO code into a Currency that is then set on a
 * currency NumberFormat for Constants.supportLocale. Each call builds its own formatter, so no
 * call order is needed.
 */
package com.mivitra.lib.library.util

import android.os.Build
import android.telephony.PhoneNumberUtils

import com.mivitra.lib.library.Constants

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlin.math.pow

object NumberUtils {

    /**
     * formatText throws for a digit string of 15 or more digits.
     */
    private const val maxDigits = 15

    fun roundNumber(num: Double): String = DecimalFormat("#.##").format(num)

    fun roundNumber(iso: String?, num: Double): String {
        val currency = parseCurrency(iso)
        val format = NumberFormat.getCurrencyInstance(Constants.supportLocale).apply { this.currency = currency }
        return format.format(num)
    }

    fun roundNumberNoISO(iso: String, num: Double): String {
        val currency = parseCurrency(iso)
        val format = NumberFormat.getCurrencyInstance(Constants.supportLocale).apply { this.currency = currency }
        // Removes the resolved currency's symbol, keeping the locale's grouping and decimal style.
        return format.format(num).replace(currency.symbol, "")
    }

    // Falls back to USD for an empty code and to the supported locale's currency for an unknown one
    private fun parseCurrency(iso: String?) : Currency = try { Currency.getInstance(if (iso.isNullOrEmpty()) "USD" else iso) } catch (e: Exception) {
        NumberFormat.getCurrencyInstance(Constants.supportLocale).currency
    }

    /**
     * Maps each Arabic-Indic digit to its ASCII digit with one replace per digit and leaves all
     * other characters as they are.
     */
    fun replaceSaudi(text: String): String {
        return text.replace("٠", "0").replace("١", "1").replace("٢", "2").replace("٣", "3").replace("٤", "4")
                .replace("٥", "5").replace("٦", "6").replace("٧", "7").replace("٨", "8").replace("٩", "9")
    }

    fun formatText(`val`: String, iso: String): String {
        val format = NumberFormat.getCurrencyInstance(Constants.supportLocale)
        val currency = parseCurrency(iso)
        // Scale is 10 to the power of iso's currency fraction digits. Two fraction digits give
        // 100, so "12812" formats as 128.12; none give 1, so "4550" JPY stays 4550.
        val scale = 10.0.pow(currency.defaultFractionDigits.toDouble()).toInt()
        // Keeps only ASCII digits, so "$128.12" becomes "12812". Input with no digits becomes "0"
        // and formats as zero.
        val noNonDigits = `val`.replace("[^0-9]".toRegex(), "")
        val amount = if (!noNonDigits.isEmpty()) noNonDigits else "0"
        return if (amount.isEmpty() || amount.length >= maxDigits) {
            throw IllegalArgumentException("Invalid amount of digits found (either zero or too many) in argument val")
        } else {
            val parsed = amount.toDouble()
            // this converts the format from 12812 to 128.12 (for example)
            val tmp = parsed / scale.toDouble()
            format.currency = currency

            format.format(tmp)
        }
    }

    /**
     * Returns the index of the first character that is not a digit, '.' or ',' and is followed by
     * a non-digit. For "12.5 USD" that is 4, the space. If such a character comes last, reading
     * the next index throws, the error is caught and the loop goes on. If nothing matches, the
     * length is returned.
     */
    fun indexOfDigit(textToDisplay: String): Int {
        for (i in 0 until textToDisplay.length) {
            if (!Character.isDigit(textToDisplay[i])
                    && textToDisplay[i] != '.'
                    && textToDisplay[i] != ',') {
                try{
                    if (!Character.isDigit(textToDisplay[i + 1]))
                        return i
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
        return textToDisplay.length
    }

    fun round(value: Double, places: Int): Double {
        // A negative places value gives 0.0 instead of an exception.
        if (places < 0) return 0.0
        // BigDecimal.valueOf takes the double's shortest decimal form, so 2.675 becomes 2.68
        // under HALF_UP.
        var bd = BigDecimal.valueOf(value)
        bd = bd.setScale(places, RoundingMode.HALF_UP)
        return bd.toDouble()
    }

    /**
     * Walks the server's components in order and stops at the first one that differs. "2.1"
     * against "2.0.9" gives true because 1 > 0. Extra app components are ignored, so "1.0" against
     * "1.0.5" gives false. A non-numeric server component throws.
     */
    fun isOlderVersion(serverVersion: String, appVersion: String) : Boolean {
        val serverSplit = serverVersion.split("\\.".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val appSplit: Array<String> = appVersion.split("\\.".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in serverSplit.indices) {
            // A missing or non-numeric app component counts as 0
            val vn : Int = try { appSplit[i].toInt() } catch (_: Exception) { 0 }
            if (serverSplit[i].toInt() > vn) return true
            if (serverSplit[i].toInt() < vn) return false
        }
        return false
    }

    fun getFormatPhoneNumber(phone : String) : String {
        var result = phone
        try {
            // Strips spaces and dashes, zero-pads the digits after "+1" to ten and groups them, so
            // "+1 555-123-4567" becomes "(555)123-4567".
            if(phone.startsWith("+1")){
                //remove spaces and dashes
                val inStr: CharSequence = phone.replace(" ".toRegex(), "").replace("-".toRegex(), "")
                val phoneNumber = inStr.trim { it <= ' ' }.toString()
                result = phoneNumber
                val tmp = phoneNumber.substring(2,phoneNumber.length).toLong()
                val text = DecimalFormat("0000000000").format(tmp)
                val msgfmt = MessageFormat("({0}){1}-{2}")
                val phoneArr: Array<String> = arrayOf(text.substring(0,3),text.substring(3,6),text.substring(6))
                return msgfmt.format(phoneArr)
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21, a number without "+1" is returned unchanged.
                return PhoneNumberUtils.formatNumber(phone, Locale.getDefault().country)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // After a caught failure this is the stripped "+1" form if stripping was reached, and the
        // original text otherwise.
        return result
    }

}
