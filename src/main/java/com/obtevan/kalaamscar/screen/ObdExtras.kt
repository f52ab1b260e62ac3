package com.obtevan.kalaamscar.screen

import java.io.File
import java.text.SimpleDateFormat

/**
 * The OBD link's log writer for a CarObd: stamped lines go to its logFile (files/obd-log.txt),
 * under the CarObd's lock that showLog reads it with. Installed as ObdLink.extras.
 */
class ObdExtras(val carObd: CarObd) : events.ObdListener(carObd) {
    override fun logFile(): File? = carObd.logFile

    override fun stamp(): SimpleDateFormat? = carObd.stamp
}
