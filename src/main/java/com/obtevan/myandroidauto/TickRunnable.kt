package com.obtevan.myandroidauto


/**
 * Id 0 ticks the clock once a second and slides to the next design once the slide
 * time has passed; any other id releases a media period's sample queues and extractor.
 */
class TickRunnable(
    private val classId: Int,
    private val owner: Any
) : Runnable {

    override fun run() {
        when (this.classId) {
            0 -> {
                val playerView = this.owner as ClockView
                if (playerView.playing) {
                    val lastSlideAt = playerView.lastSlideAt
                    // The 200 ms slack lets a tick that lands just short of slideMs still slide,
                    // rather than waiting one more second.
                    if (System.currentTimeMillis() - lastSlideAt >= ClockView.slideMs - 200) {
                        playerView.lastSlideAt = System.currentTimeMillis()
                        // The second argument is drawn uniformly from 0 to 7.
                        playerView.go(playerView.design + 1, (0 until 8).random())
                    }
                }
                playerView.invalidate()
                // Waits until the next whole wall-clock second, e.g. 660 ms when the time is at
                // .340 s, so ticks stay on second boundaries.
                playerView.postDelayed(
                    this,
                    1000 - (System.currentTimeMillis() % 1000)
                )
            }
        }
    }
}
