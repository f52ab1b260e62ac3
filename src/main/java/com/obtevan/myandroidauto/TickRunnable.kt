package com.obtevan.myandroidauto

import androidx.media3.exoplayer.source.ProgressiveMediaPeriod
import androidx.media3.extractor.Extractor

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
            else -> {
                val mediaPeriodId = this.owner as ProgressiveMediaPeriod
                val sampleQueueArray = mediaPeriodId.sampleQueues
                for (sampleQueue in sampleQueueArray) {
                    // Each queue gives up its DRM session and drops the downstream format along
                    // with it.
                    sampleQueue.reset(true)
                    val dest = sampleQueue.currentDrmSession
                    if (dest != null) {
                        dest.release(sampleQueue.drmEventDispatcher)
                        sampleQueue.currentDrmSession = null
                        sampleQueue.downstreamFormat = null
                    }
                }
                val progressiveMediaExtractor = mediaPeriodId.progressiveMediaExtractor
                val toStringHelper = progressiveMediaExtractor
                // The extractor is released only when one is held, and the reference is cleared so
                // it is not released twice.
                val extractor = toStringHelper.holderHead as Extractor?
                if (extractor != null) {
                    extractor.release()
                    toStringHelper.holderHead = null
                }
                toStringHelper.holderTail = null
            }
        }
    }
}
