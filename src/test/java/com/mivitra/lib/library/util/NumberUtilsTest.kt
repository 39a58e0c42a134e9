/*
 * Checks NumberUtils' currency formats, its minor-unit reading of text, digit search, rounding,
 * version comparison and phone formatting. setUp sets the default locale to US, because symbols,
 * grouping and phone formats come from it.
 */
package com.mivitra.lib.library.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NumberUtilsTest {

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
    }

    @Test
    fun currencyFormatsUseTheCodeElseUsdOrTheLocalesCurrency() {
        assertEquals("3.14", NumberUtils.roundNumber(3.14159))
        // A known ISO code gives its own symbol; null or an unknown code such as ABC falls back to
        // USD.
        assertEquals("€1,234.50", NumberUtils.roundNumber("EUR", 1234.5))
        assertEquals("$3.00", NumberUtils.roundNumber(null, 3.0))
        assertEquals("$3.00", NumberUtils.roundNumber("ABC", 3.0))
        // NoISO keeps the grouping and two decimals but drops the symbol.
        assertEquals("1,234.50", NumberUtils.roundNumberNoISO("USD", 1234.5))
        // Arabic-Indic digits become ASCII digits.
        assertEquals("0123", NumberUtils.replaceSaudi("٠١٢٣"))
    }

    @Test
    fun formatTextReadsTheDigitsAsMinorUnits() {
        // Non-digits are dropped and the rest is read in minor units: 12,812 becomes 12812, and
        // then 128.12.
        assertEquals("€128.12", NumberUtils.formatText("12,812", "EUR"))
        // JPY has no minor unit, so 4550 stays 4550, yet two decimals are still printed.
        assertEquals("¥4,550.00", NumberUtils.formatText("4550", "JPY"))
        assertEquals("$0.00", NumberUtils.formatText("no digits", "USD"))
        // Fifteen digits are rejected with IllegalArgumentException, while text with no digits
        // gives zero.
        assertThrows(IllegalArgumentException::class.java) { NumberUtils.formatText("1".repeat(15), "USD") }
    }

    @Test
    fun indexOfDigitFindsTheFirstNonDigitFollowedByANonDigit() {
        // In 12.50 USD the dot at 2 is followed by a digit, so the space at 5 is the match. In $12
        // there is none, so the length, 3, is returned.
        assertEquals(5, NumberUtils.indexOfDigit("12.50 USD"))
        assertEquals(3, NumberUtils.indexOfDigit("$12"))
    }

    @Test
    fun roundAndIsOlderVersion() {
        // Rounding is half up on the decimal text: 2.675 gives 2.68 and 1.005 gives 1.01, although
        // both doubles lie just below those halves. A negative scale gives 0.0.
        assertEquals(2.68, NumberUtils.round(2.675, 2), 0.0)
        assertEquals(1.01, NumberUtils.round(1.005, 2), 0.0)
        assertEquals(0.0, NumberUtils.round(2.675, -1), 0.0)
        // True when the second version is older than the first. Parts are compared as numbers, so
        // 9 comes before 10, and 1.2 comes before 1.2.1.
        assertTrue(NumberUtils.isOlderVersion("1.10", "1.9"))
        assertTrue(NumberUtils.isOlderVersion("1.2.1", "1.2"))
        assertFalse(NumberUtils.isOlderVersion("1.2", "1.2.1"))
        assertFalse(NumberUtils.isOlderVersion("1.9", "1.10"))
    }

    @Test
    fun getFormatPhoneNumberFormatsNorthAmericanNumbersAndLeavesTheRestToTheLocale() {
        // A +1 number with ten digits becomes (415)555-0123 with no space.
        assertEquals("(415)555-0123", NumberUtils.getFormatPhoneNumber("+1 415-555-0123"))
        // control characters at the ends are trimmed before the digits are read
        assertEquals("(415)555-0123", NumberUtils.getFormatPhoneNumber("+1 415-555-0123\t\n"))
        // When the rest is not digits, only the spaces are removed.
        assertEquals("+1abc", NumberUtils.getFormatPhoneNumber("+1 abc"))
        // Without +1, the default locale's rules format the number, with a space after the area
        // code.
        assertEquals("(415) 555-0123", NumberUtils.getFormatPhoneNumber("4155550123"))
    }
}
