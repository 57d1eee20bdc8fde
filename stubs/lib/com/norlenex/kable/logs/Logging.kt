// Stand-in for Kable's logging settings (see ../Peripheral.kt).
package com.norlenex.kable.logs

import java.util.UUID

class Logging {
    enum class Level { Warnings, Events, Data }
    var level: Level = Level.Warnings
    /** Formats the bytes of a read, write or notification for the log. */
    var data: ((ByteArray, UUID?, UUID?, UUID?, Boolean) -> String)? = null
}
