/*
 * Holds one task as a mutable record; defaults give each new instance a random hyphen-free uid
 * with a fixed suffix, and creation and update times of now.
 */
package com.zalroria.newtasks

import java.util.UUID

data class TaskRecord(
    var id: Long = 0,
    var uid: String = UUID.randomUUID().toString().replace("-", "") + "@zalroria-tasks",
    var title: String = "",
    var body: String = "",
    var category: String = "",
    var deleted: Boolean = false,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var completed: Boolean = false,
    var reminderAt: Long? = null,
    var reminderSet: Boolean = false
)
