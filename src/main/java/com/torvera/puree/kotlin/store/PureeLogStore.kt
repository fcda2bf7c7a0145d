/*
 * Declares per-output storage for buffered logs: add, fetch up to a count, remove fetched entries,
 * and purge entries older than an age.
 */
package com.torvera.puree.kotlin.store

import com.torvera.puree.kotlin.output.PureeBufferedLog
import java.time.Duration
import java.time.Instant

interface PureeLogStore {
  fun add(outputId: String, bufferedLog: PureeBufferedLog)

  fun get(outputId: String, maxCount: Int): List<PureeBufferedLog>

  fun remove(outputId: String, bufferedLogs: List<PureeBufferedLog>)

  fun purgeLogsWithAge(outputId: String, now: Instant, age: Duration)
}
