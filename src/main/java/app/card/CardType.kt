package app.card

import java.util.regex.Pattern

/**
 * Card types told apart by their number prefix, with the length and digit grouping of each.
 */
enum class CardType(private val prefix: String?, private val maxLength: Int, private val spacePositions: IntArray) {
    VISA("4", 16, intArrayOf(4, 8, 12)),
    MASTERCARD("5[1-5]|2[2-7]", 16, intArrayOf(4, 8, 12)),
    AMEX("3[47]", 15, intArrayOf(4, 10)),
    UNKNOWN(null, 16, intArrayOf(4, 8, 12)),
    EMPTY(null, 16, intArrayOf(4, 8, 12));

    fun maxLength(): Int = maxLength

    /** Positions after which a gap is shown. */
    fun spacePositions(): IntArray = spacePositions

    /** A number of a known type is valid at its full length when it passes the Luhn check. */
    fun isValid(number: String): Boolean {
        if (prefix == null || number.length != maxLength || !number.all { it.isDigit() }) return false
        var sum = 0
        for (i in number.indices) {
            var digit = number[number.length - 1 - i] - '0'
            if (i % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }

    companion object {
        private val patterns = values().filter { it.prefix != null }
            .associateWith { Pattern.compile("^(${it.prefix})\\d*$") }

        fun knownTypes(): List<CardType> = patterns.keys.toList()

        fun patternOf(type: CardType): Pattern? = patterns[type]
    }
}
