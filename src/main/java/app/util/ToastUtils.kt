/*
 * Shows a toast from any Context, either from a string resource or from text.
 */
package app.util

import android.content.Context
import android.widget.Toast

fun Context.showToastResource(resId: Int, duration: Int) {
    Toast.makeText(this, resId, duration).show()
}

fun Context.showToastText(text: String?, duration: Int = Toast.LENGTH_SHORT) {
    // A null text shows an empty toast.
    Toast.makeText(this, text ?: "", duration).show()
}
