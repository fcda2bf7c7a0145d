/*
 * Room database with one table, puree_logs, at schema version 1, exposing its DAO.
 */
package com.torvera.puree.kotlin.store.internal.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
  entities = [PureeLogEntity::class],
  version = 1,
  exportSchema = false
)
abstract class PureeDb : RoomDatabase() {
  abstract fun pureeLogDao(): PureeLogDao
}
