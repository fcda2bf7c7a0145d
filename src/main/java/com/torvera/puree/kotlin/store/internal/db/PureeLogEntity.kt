/*
 * One puree_logs row, holding the output id, creation time and log text as strings; an id of 0
 * lets Room assign the key.
 */
package com.torvera.puree.kotlin.store.internal.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "puree_logs")
data class PureeLogEntity(
  @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long = 0,
  val outputId: String = "",
  val createdAt: String = "",
  val log: String = ""
)
