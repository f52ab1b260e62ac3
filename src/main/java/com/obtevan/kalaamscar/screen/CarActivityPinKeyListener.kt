/*
 * Handles one PIN keypad key. ⌫ deletes the last character, ✕ closes the keypad, and any other key
 * appends itself while the text is under eight characters. Once a non-control key leaves four or
 * more characters, the PIN is stored on the link and the checking state starts. The link's base
 * URL is cleared and the poke channel is signalled.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.GridLayout

class CarActivityPinKeyListener(
    private val key: String,
    private val onPress: () -> Unit,
    private val pinText: EditText,
    private val pinKeys: GridLayout,
    private val activity: CarActivity,
    private val service: ScreenService
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val k = key
        onPress()
        if (k == "⌫") {
            pinText.text?.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) }
        } else if (k == "✕") {
            pinKeys.visibility = View.GONE // Close
        } else if ((pinText.text?.length ?: 0) < 8) {
            pinText.append(k) // Capped at 8
        }

        // AUTO-CHECK when at least 4 digits
        if (k != "⌫" && k != "✕" && (pinText.text?.length ?: 0) >= 4) {
            val p = pinText.text.toString().trim()
            // While a PIN is awaiting its check, further digits are only appended and nothing is
            // resubmitted.
            if (p.isEmpty() || activity.pinAwaiting) return
            pinKeys.visibility = View.GONE
            pinText.clearFocus()
            service.link.setPin(p)

            activity.pinField.text = p
            activity.pinTriedAt = SystemClock.elapsedRealtime()
            activity.pinChecking(true)
            service.link.baseUrl = null
            service.poke.offer(Unit)
            onPress()
        }
    }
}
