/*
 * Room queries for the puree_logs table: insert, read, delete given rows, and delete by creation
 * time.
 */
package com.torvera.puree.kotlin.store.internal.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PureeLogDao {
  @Insert
  fun insert(log: PureeLogEntity)

  @Query("SELECT * FROM puree_logs WHERE outputId = :outputId ORDER BY _id ASC LIMIT :count")
  fun select(outputId: String, count: Int): List<PureeLogEntity>

  @Delete
  fun delete(logs: List<PureeLogEntity>)

  /**
   * Compares createdAt as text, with no outputId filter, so it removes matching rows for every
   * output.
   */
  @Query("DELETE FROM puree_logs WHERE createdAt < :createdUpTo")
  fun deleteCreatedUpTo(createdUpTo: String)
}
