/*
 * Deferred action that applies a stored View visibility value to the connect panel.
 */
package com.obtevan.kalaamscar.screen

class RenderPanelAction(
    private val activity: CarActivity, private val panel: Int,
) : () -> Unit {

    override fun invoke() {
        activity.connectPanel.visibility = panel
    }
}
