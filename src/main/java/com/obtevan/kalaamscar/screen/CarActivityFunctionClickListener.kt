package com.obtevan.kalaamscar.screen

import android.view.View

// Adapter that turns a zero-arg function into an OnClickListener.
// classId 0 is used by CarActivity, any other value by StartActivity.
internal class CarActivityFunctionClickListener(private val function: () -> Unit, private val classId: Int) : View.OnClickListener {
    /**
     * Both classId values run the function the same way.
     */
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                function()
            }
            else -> {
                function()
            }
        }
    }
}
