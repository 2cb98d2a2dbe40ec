/*
 * Card number field that re-detects the card type on each edit and reacts to it. After every
 * change, afterTextChanged removes old spacing spans, calls updateCardType, marks the digit before
 * each of the type's space positions with a SpacingSpan, and checks validity once the cursor
 * reaches the type's maximum length. The detected type lives in cardType, which updateCardType
 * must refresh before the spans and length check read it.
 */
package io.prirelin.views

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import app.card.CardType
import app.card.SpacingSpan
import io.prirelin.R

/**
 * A custom [android.widget.EditText] that drop cc number in.
 */
open class CardEditText : AppCompatEditText, TextWatcher {

    private var cardType: CardType? = null

    constructor(context: Context) : super(context) {

        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        setup()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

        setup()
    }

    private fun setup() {

        inputType = InputType.TYPE_CLASS_NUMBER

        // The listener is added before the first detection, so every later edit runs through
        // afterTextChanged.
        addTextChangedListener(this)
        updateCardType()
    }

    private fun updateCardType() {
        val text = text.toString()

        var cardType = CardType.EMPTY

        for (currentCardType in CardType.knownTypes()) {
            val pattern = CardType.patternOf(currentCardType)
            // Types without a pattern are skipped, and the first match in knownTypes order wins.
            if (pattern == null || !pattern.matcher(text).matches()) {
                continue
            }

            cardType = currentCardType
            break
        }

        // A typed "9" that matches nothing becomes UNKNOWN, while an empty field becomes EMPTY.
        if (cardType === CardType.EMPTY || cardType === CardType.UNKNOWN) {
            cardType = if (text.isNotEmpty()) CardType.UNKNOWN else CardType.EMPTY
        }

        // The length filter is only replaced when the type changes, not on every keystroke.
        if (this.cardType !== cardType) {
            this.cardType = cardType
            setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(cardType.maxLength())))
            invalidate()
        }
    }

    final override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)

        if (focused && text.toString().isNotEmpty()) {
            setSelection(text.toString().length)
        }
    }

    final override fun afterTextChanged(editable: Editable) {

        // Spans from the previous pass are removed first so they do not pile up.
        for (span in editable.getSpans(0, editable.length, SpacingSpan::class.java)) {
            editable.removeSpan(span)
        }

        updateCardType()

        val cardType = cardType

        val separatorPositions = cardType!!.spacePositions()

        val length = editable.length

        for (position in separatorPositions) {
            // With space position 4 and five digits, the span covers index 3 to 4, the fourth
            // digit.
            if (position <= length) {
                editable.setSpan(SpacingSpan(), position - 1, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // With a maximum of 16, validation runs only when the cursor sits at 16.
        if (cardType.maxLength() == selectionStart) {
            val valid = cardType.isValid(text.toString())

            if (valid) {
                error = null
            } else {
                error = if (TextUtils.isEmpty(text))
                    context.getString(R.string.card_number_required)
                else
                    context.getString(R.string.card_number_invalid)
            }
        }
    }

    final override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    final override fun onTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {

    }
}
