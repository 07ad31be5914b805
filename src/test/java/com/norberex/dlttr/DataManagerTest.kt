/*
 * Checks DataManager against its store on a fresh app per test. Users are saved and marked active,
 * tasks are written straight through save(), and the assertions read everything back through
 * DataManager's own queries.
 */
package com.norberex.dlttr

import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.rest.NetworkConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The store's rules that DataManager keeps on the ActiveAndroid replacement. */
class DataManagerTest : AppTest() {

    private fun user(id: String) = User().apply { userId = id; name = "User $id" }

    /**
     * Saves through the entity itself, so the tasks exist without any DataManager call.
     */
    private fun task(id: String, userId: String, status: String) =
            Task().apply { taskId = id; this.userId = userId; this.status = status; save() }

    @Test
    fun savedUserIsReadBackByIdAndAsTheOnlyActiveUser() {
        val first = user("1").apply { photo = "http://x/p_normal.png" }
        DataManager.saveUser(first)
        DataManager.markUserAsActive(first)
        assertEquals("User 1", DataManager.getLocalUserById("1")?.name)
        assertEquals("http://x/p.png", DataManager.getLocalUserById("1")?.photo)
        assertEquals("1", DataManager.getLocalCurrentUser()?.userId)

        DataManager.saveUser(user("2"))
        DataManager.markUserAsActive(user("2"))
        assertEquals("2", DataManager.getLocalCurrentUser()?.userId)
        // Marking the second user leaves exactly one active flag, and the list gives that user
        // first.
        assertEquals(listOf(true, false), DataManager.getLocalUsers()!!.map { it.active })
    }

    @Test
    fun deletingAUserRemovesItsTasksAndMakesTheNextUserActive() {
        DataManager.saveUser(user("1"))
        DataManager.saveUser(user("2"))
        DataManager.markUserAsActive(user("1"))
        task("t1", "1", NetworkConstants.TASK_STATUS_WAIT)

        // deleteUser returns the user that takes over as active, here the only one left.
        val next = DataManager.deleteUser(DataManager.getLocalUserById("1")!!)

        assertEquals("2", next?.userId)
        assertEquals("2", DataManager.getLocalCurrentUser()?.userId)
        assertNull(DataManager.getTaskById("t1"))
    }

    @Test
    fun updateTaskReportsOnlyAStoredTaskThatEnded() {
        task("t1", "1", NetworkConstants.TASK_STATUS_WAIT)
        val ready = Task().apply { taskId = "t1"; status = NetworkConstants.TASK_STATUS_READY; deletedStatusesCount = "5" }
        val progress = Task().apply { taskId = "t1"; status = NetworkConstants.TASK_STATUS_PROGRESS }
        val unknown = Task().apply { taskId = "t9"; status = NetworkConstants.TASK_STATUS_CANCELED }

        // A stored task still in progress has not ended, and t9 was never stored, so neither
        // counts even though t9's status is canceled. Only the ready update on stored t1 returns
        // true and writes the count.
        assertFalse(DataManager.updateTask(progress))
        assertFalse(DataManager.updateTask(unknown))
        assertTrue(DataManager.updateTask(ready))
        assertEquals("5", DataManager.getTaskById("t1")?.deletedStatusesCount)
    }

    @Test
    fun activeTasksLeaveOutReadyAndCanceledOnes() {
        task("w", "1", NetworkConstants.TASK_STATUS_WAIT)
        task("p", "2", NetworkConstants.TASK_STATUS_PROGRESS)
        task("r", "3", NetworkConstants.TASK_STATUS_READY)
        task("c", "4", NetworkConstants.TASK_STATUS_CANCELED)

        // Statuses alone decide the result; the four tasks belong to different users.
        assertEquals(setOf("w", "p"), DataManager.getActiveTasks().map { it.taskId }.toSet())
    }
}
