/*
 * Reads and writes User and Task rows in a local ActiveAndroid database, with each query wrapped
 * by tryGet so that an exception or a null result becomes a default: null, or an empty list. Reads
 * of users attach the task stored under the same user id. The async variants wrap a value in an
 * RxJava Observable and do the write in doOnNext, so the write runs only when the Observable is
 * subscribed. markUserAsActive clears the active user before flagging the new one, and deleteUser
 * hands the active flag to the first remaining user.
 */
package com.norberex.dlttr.datamodel

import com.activeandroid.query.Select
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.rest.NetworkConstants
import rx.Observable

object DataManager {

    fun getLocalUsers(): List<User>? {
        // Sorting by active DESC puts a user with active=1 first, so firstOrNull in deleteUser
        // picks the still-active user if one remains.
        val users = tryGet({ Select().from(User::class.java).orderBy("active DESC").execute<User>() }, ArrayList())
        return users.map { u ->
            val task = getTaskByUserId(u.userId)
            u.task = task
            u
        }
    }

    fun getTaskByUserId(userId: String?) = tryGetOrNull{ Select().from(Task::class.java).where("user_id=?", userId).executeSingle<Task>() }

    fun getTaskById(taskId: String?) = tryGetOrNull{ Select().from(Task::class.java).where("task_id=?", taskId).executeSingle<Task>() }

    fun getLocalCurrentUser(): User? {
        // executeSingle takes one row even if several users have active=1, and the result is null
        // when no user is active.
        val currentUser = tryGetOrNull { Select().from(User::class.java).where("active=?", 1).executeSingle<User>() }
        currentUser?.let { cu ->
            val task = getTaskByUserId(cu.userId)
            cu.task = task
        }
        return currentUser
    }

    fun getLocalUserById(id: String): User? {
        return tryGetOrNull { Select().from(User::class.java).where("user_id=?", id).executeSingle<User>() }
    }

    fun saveUserAsync(user: User): Observable<User> {
        return Observable.just(user)
                .doOnNext({ saveUser(it) })
                .doOnNext({ markUserAsActive(it) })
    }

    fun updateUserAsync(user: User): Observable<User> {
        return Observable.just(user)
                .doOnNext({ saveUser(it) })
    }

    fun saveUser(user: User?) {
        user?.let { u ->
            u.photo = u.photo?.replace("_normal", "")
            u.save()
            // The user is saved before its task gets the user id, and the task is saved last, so
            // getTaskByUserId can find it afterwards.
            u.task?.let { t ->
                t.userId = u.userId
            }
            u.task?.save()
        }
    }

    fun getActiveTasks(): List<Task> = tryGet({
        Select().from(Task::class.java)
            .where("status!=?", NetworkConstants.TASK_STATUS_CANCELED)
            .and("status!=?", NetworkConstants.TASK_STATUS_READY)
            .execute<Task>()
    }, ArrayList<Task>())

    fun updateTask(task:Task): Boolean {
        val localTask = tryGetOrNull { Select().from(Task::class.java).where("task_id=?", task.taskId).executeSingle<Task>() }

        localTask?.let { lt ->

            lt.created = task.created
            lt.deletedStatusesCount = task.deletedStatusesCount
            lt.status = task.status
            lt.statusesCount = task.statusesCount
            lt.type = task.type
            lt.updated = task.updated

            lt.save()
        }

        // The status check ignores case, so "READY" matches. If no local task exists, the method
        // returns false even for a ready status.
        val taskIsReady = task.status?.equals(NetworkConstants.TASK_STATUS_READY, true) ?: false

        val taskIsCanceled = task.status?.equals(NetworkConstants.TASK_STATUS_CANCELED, true) ?: false
        return (taskIsReady || taskIsCanceled) && localTask != null
    }

    fun updateTaskAsync(task: Task) =
            Observable.just(task)
                    .doOnNext { updateTask(task) }

    fun saveTaskAsync(task: Task) =
            Observable.just(task).doOnNext({ it.save() })

    fun markUserAsActive(user: User?) {
        // Clearing first matters when user is already the active one: it is reset to false here
        // and then set back to true below.
        getLocalCurrentUser()?.apply {
            active = false
            save()
        }

        user?.let { u ->
            u.userId?.let {
                // The user is reloaded by id, so only a row already stored gets the flag.
                val activeUser = getLocalUserById(it)
                activeUser?.active = true
                activeUser?.save()
            }
        }
    }

    fun markUserAsActiveAsync(user: User?) = Observable.just(user)
                    .doOnNext({ markUserAsActive(it) }).androidSafe()

    fun deleteUser(user: User): User? {
        // The user's tasks are deleted before the user. The method returns null when no users
        // remain.
        tryGetOrNull { Select().from(Task::class.java).where("user_id=?", user.userId).execute<Task>() }?.forEach { it.delete() }
        user.delete()
        val firstUser = getLocalUsers()?.firstOrNull()
        firstUser?.let { fu -> markUserAsActive(fu) }
        return firstUser
    }

    fun deleteUserAsync(user: User) = Observable.just(user)
                    .map({ deleteUser(it) })

    fun deleteTaskAsync(taskId: String?) =
            Observable.just(getTaskById(taskId)).androidSafe().doOnNext({ it?.delete() })

    private fun <T> tryGetOrNull(exec: () -> T?) = tryGet(exec = exec, default = null)

    private fun <T> tryGet(exec: () -> T?, default: T): T {
        try {
            return exec() ?: default
        } catch (e: Exception) {
            return default
        }
    }

}
