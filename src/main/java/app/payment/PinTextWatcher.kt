package app.payment

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Handles focus shifting as the user enters OTP digits.
 */
class PinTextWatcher(
    private val fragment: CheckoutFragment,
    private val etNext: EditText,
    private val etPrev: EditText,
    private val editTexts: Array<EditText>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Empty text means a digit was deleted; any other content advances focus.
     */
    override fun afterTextChanged(editable: Editable) {

        //When text is entered move the focus to the next EditText
        if (editable.toString().isNotEmpty()) {
            etNext.requestFocus()

            //Check if the user has entered a digit in each EditText
            var isPinComplete = true
            // return@forEach only skips to the next field, so every field is checked; one blank
            // one leaves the flag false.
            editTexts.forEach { editText ->
                if (editText.text.isBlank()) {
                    isPinComplete = false
                    return@forEach
                }
            }

            //If the user has completed the PIN, hide the keyboard and show the pay button
            if (isPinComplete) {
                // The pay button appears only when no PIN field is blank.
                fragment.hideKeyboard()
                fragment.btnPayWithEquity.show()
            }
        } else {
            //When a digit is deleted, move the focus back to the previous EditText and hide the pay button
            etPrev.requestFocus()
            fragment.btnPayWithEquity.hide()
        }
    }

}
