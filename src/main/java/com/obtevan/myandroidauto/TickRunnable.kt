package com.obtevan.myandroidauto


/**
 * Kind 0 ticks the clock once a second and slides to the next design once the slide
 * time has passed; any other kind does nothing.
 */
class TickRunnable(
    private val kind: Int,
    private val owner: Any
) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val clock = this.owner as ClockView
                if (clock.playing) {
                    val lastSlideAt = clock.lastSlideAt
                    // The 200 ms slack lets a tick that lands just short of slideMs still slide,
                    // rather than waiting one more second.
                    if (System.currentTimeMillis() - lastSlideAt >= ClockView.slideMs - 200) {
                        clock.lastSlideAt = System.currentTimeMillis()
                        // The second argument is drawn uniformly from 0 to 7.
                        clock.go(clock.design + 1, (0 until 8).random())
                    }
                }
                clock.invalidate()
                // Waits until the next whole wall-clock second, e.g. 660 ms when the time is at
                // .340 s, so ticks stay on second boundaries.
                clock.postDelayed(
                    this,
                    1000 - (System.currentTimeMillis() % 1000)
                )
            }
        }
    }
}
