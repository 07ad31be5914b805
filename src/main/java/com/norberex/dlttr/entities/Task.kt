package com.norberex.dlttr.entities

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Deletion task entity stored in the task table and read from the server's task responses.
 *
 * [taskId] is the server's id and is unique; a conflicting record is replaced.
 *
 * [userId] is the id of the user the task belongs to; it is set locally, not by the server.
 */
@Table(name = "task_table")
class Task : Model() {

    @Column(name = TASK_ID, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @SerializedName("id")
    var taskId: String? = null

    @Column(name = USER_ID)
    var userId: String? = null

    @Column
    var status: String? = null

    @Column
    var type: String? = null

    @Column
    var created: Date? = null

    @Column
    var updated: Date? = null

    @Column(name = DELETED_STATUSES_COUNT)
    @SerializedName("deleted_statuses_count")
    var deletedStatusesCount: String? = null

    @Column(name = STATUSES_COUNT)
    @SerializedName("statuses_count")
    var statusesCount: String? = null

    companion object {
        const val TASK_ID = "task_id"
        const val USER_ID = "user_id"
        const val DELETED_STATUSES_COUNT = "deleted_statuses_count"
        const val STATUSES_COUNT = "statuses_count"
    }
}
