/*
 * Adapts a list for a spinner so that its first item acts as a placeholder. In both the closed
 * view and the dropdown, position 0 shows an empty text with the item's value as the hint. Every
 * other row shows its item normally.
 */
package app.payment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Each item's toString is bound into the framework text1 TextView, which must exist in the given
 * layout resource.
 */
class PaymentSpinnerAdapter(context: Context, resource: Int, objects: List<Any?>) :
    ArrayAdapter<Any?>(context, resource, android.R.id.text1, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        if (position == 0) {
            v.findViewById<TextView>(android.R.id.text1).text = ""
            // The text is cleared so the hint shows. A null first item appears as the hint "null".
            v.findViewById<TextView>(android.R.id.text1).hint = getItem(0).toString()
        }
        return v
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)

        // For the initial placeholder entry, show its value as a hint instead of text
        if (position == 0) {
            view.findViewById<TextView>(android.R.id.text1).text = ""
            view.findViewById<TextView>(android.R.id.text1).hint = getItem(0).toString()
        }
        return view
    }

}
