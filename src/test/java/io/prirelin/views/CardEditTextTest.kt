package io.prirelin.views

import app.card.CardType
import app.card.SpacingSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardEditTextTest {
    private val edit = CardEditText(RuntimeEnvironment.getApplication())

    private fun type(digits: String) = digits.forEach { edit.append(it.toString()) }

    private fun spanEnds() = edit.text!!.let { text ->
        text.getSpans(0, text.length, SpacingSpan::class.java).map { text.getSpanEnd(it) }.sorted()
    }

    @Test
    fun visaIsSpacedCappedAndValid() {
        type("41111111111111119")
        assertEquals("4111111111111111", edit.text.toString())
        assertEquals(listOf(4, 8, 12), spanEnds())
        assertNull(edit.error)
    }

    @Test
    fun amexGetsItsOwnGroupsAndLength() {
        type("3782822463100059")
        assertEquals("378282246310005", edit.text.toString())
        assertEquals(listOf(4, 10), spanEnds())
        assertNull(edit.error)
    }

    @Test
    fun badNumberAtFullLengthIsInvalidAndPartlyTypedHasNoError() {
        type("411111111111111")
        assertNull(edit.error)
        type("2")
        assertEquals("Invalid card number", edit.error.toString())
        edit.setText("")
        type("9999999999999995")
        assertEquals("Invalid card number", edit.error.toString())
    }

    @Test
    fun cardTypeRules() {
        assertEquals(listOf(CardType.VISA, CardType.MASTERCARD, CardType.AMEX), CardType.knownTypes())
        assertTrue(CardType.patternOf(CardType.MASTERCARD)!!.matcher("2221").matches())
        assertFalse(CardType.patternOf(CardType.MASTERCARD)!!.matcher("56").matches())
        assertNull(CardType.patternOf(CardType.UNKNOWN))
        assertTrue(CardType.MASTERCARD.isValid("5555555555554444"))
        assertFalse(CardType.VISA.isValid("411111111111111"))
        assertFalse(CardType.UNKNOWN.isValid("4111111111111111"))
        assertFalse(CardType.EMPTY.isValid(""))
    }
}
