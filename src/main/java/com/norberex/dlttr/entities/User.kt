/*
 * Stores a user as an ActiveAndroid model and maps it from JSON through Gson serialized names.
 * Named columns take their names from the companion constants, so the annotations and any code
 * using those constants share one name.
 */
package com.norberex.dlttr.entities

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.google.gson.annotations.SerializedName

/**
 * User entity stored in the user table.
 *
 * [userId] is unique; a conflicting record is replaced.
 *
 * [sessionId] is the id of the user's session.
 *
 */
@Table(name = "user_table")
class User: Model(){

    /**
     * Gson fills this from the JSON key id, not user_id.
     */
    @Column(name= USER_ID,onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @SerializedName("id")
    var userId:String?=null

    @Column(name = SESSION_ID)
    var sessionId: String? = null

    /**
     * Gson reads this from the JSON key screen_name.
     */
    @Column
    @SerializedName("screen_name")
    var screenName: String? = null

    @Column
    var name: String? = null

    /**
     * Nullable, but starts as false, so a new instance is inactive until set.
     */
    @Column
    var active: Boolean? = false

    @Column
    var photo: String? = null

    var task: Task? = null

    @Column(name = FAVOURITE_TASK_TYPE)
    var favouriteTaskType: Int? = null

    @Column(name = IS_SYNCHRONIZED)
    var isSynchronized: Boolean? = false

    companion object {
        const val USER_ID = "user_id"
        const val SESSION_ID = "session_id"
        const val SCREEN_NAME = "screen_name"
        const val NAME = "name"
        const val ACTIVE = "active"
        const val PHOTO = "photo"
        const val FAVOURITE_TASK_TYPE = "favourite_task_type"
        const val IS_SYNCHRONIZED = "is_synchronized"
        const val TASK = "task"
    }
}
