package com.torvera.puree.kotlin.serializer

import com.torvera.puree.kotlin.PureeLog
import org.json.JSONObject

/**
 * An interface to serialize [PureeLog] to [JSONObject].
 */
interface PureeLogSerializer {
  /**
   * Serializes [log] into a [JSONObject].
   */
  fun serialize(log: PureeLog): JSONObject
}
