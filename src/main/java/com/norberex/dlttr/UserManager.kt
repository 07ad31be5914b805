/*
 * Keeps the app's current user in memory and broadcasts it to subscribers. Each write goes to
 * DataManager. When that call emits, reloadUser reads the locally active user back, stores it in
 * currentUser and pushes it through userStateSubject. So the subject follows the persisted data,
 * not the arguments passed in. The state field gates the first load: getCurrentUser triggers a
 * reload only while state is DEFAULT, and the first reload moves it to LOADED.
 */
package com.norberex.dlttr

import android.util.Log
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.rest.RestManager
import rx.Observable
import rx.lang.kotlin.observable
import rx.subjects.BehaviorSubject

object UserManager {
    internal var currentUser: User? = null
    /**
     * reloadUser only changes DEFAULT to LOADED and leaves every other value unchanged.
     */
    internal var state: UserState = UserState.DEFAULT

    /**
     * Seeded by calling getCurrentUser, so first access to the object can start a reload; late
     * subscribers receive the latest user, or null.
     */
    internal val userStateSubject = BehaviorSubject.create(getCurrentUser())
    /**
     * A completion throws, so this stream must stay open for as long as the object lives.
     */
    val userStateObservable = userStateSubject.asObservable().doOnCompleted { throw IllegalStateException("userStateObservable should never end") }

    private fun getCurrentUserAsync(): Observable<User?> = Observable.just(DataManager.getLocalCurrentUser())
            .androidSafe()
            .doOnNext {
                currentUser = it
                Log.e("UserManager", "task id ${currentUser?.task?.taskId} task db id ${currentUser?.task?.id}" +
                        "status ${currentUser?.task?.status} userId ${currentUser?.userId}")
            }

    fun isAuthorized(): Boolean = currentUser != null

    fun addNewUser(newUser: User): Observable<User> {
        Log.e("UserManager", "about to add new user")
        return DataManager.saveUserAsync(newUser).doOnNext { reloadUser() }
    }

    fun getCurrentUser(): User? {
        // Reloads only before the first load has moved state past DEFAULT; after that a null user
        // is returned as it stands.
        if (currentUser == null && state == UserState.DEFAULT) {
            reloadUser()
        }
        Log.e("UserManager", "getCurrentUser $currentUser")
        return currentUser
    }

    fun changeCurrentUser(newCurrentUser: User?) {
        DataManager.markUserAsActiveAsync(newCurrentUser).subscribe { reloadUser() }
    }

    internal fun reloadUser() {
        Log.e("UserManager", "reloadUser()")
        getCurrentUserAsync().subscribe {
            if (state == UserState.DEFAULT) state = UserState.LOADED
            userStateSubject.onNext(it)
        }
    }

    fun deleteUser(user: User) {
        // The value returned by DataManager is overwritten once the reload below emits.
        currentUser = DataManager.deleteUser(user)
        reloadUser()
    }

    fun deleteUserAsync(user: User) {
        DataManager.deleteUserAsync(user).subscribe { reloadUser() }
    }


    fun deleteTaskAsync(taskId: String) {
        DataManager.deleteTaskAsync(taskId).subscribe { reloadUser() }
    }

    /**
     * Unlike deleteTaskAsync, nothing runs until the caller subscribes, and a reload follows each
     * emitted item.
     */
    fun getDeleteTaskObservable(taskId: String): Observable<Task?> = DataManager.deleteTaskAsync(taskId).doOnNext { reloadUser() }

    fun updateTask(task: Task) {
        DataManager.updateTaskAsync(task).subscribe { reloadUser() }
    }

    fun addTask(task: Task) {
        DataManager.saveTaskAsync(task).subscribe { reloadUser() }
    }

    fun updateUser(user: User) {
        DataManager.updateUserAsync(user).subscribe { reloadUser() }
    }

    fun setUserFavouriteType(userId: String, taskType: Int) {
        observable<User?> {
            it.onNext(DataManager.getLocalUserById(userId))
            it.onCompleted()
        }.androidSafe().doOnNext {
            // An unknown userId yields null, which skips both the assignment and the save.
            it?.favouriteTaskType = taskType
            it?.save()
        }.subscribe { }
    }

    fun markAllUsersAsPro(){
        Observable.create<List<User>>{
            it.onNext(DataManager.getLocalUsers())
            it.onCompleted()
        }.androidSafe().doOnNext {
            it.forEach {
                // Users without a sessionId are not sent to the server.
                if (it.sessionId != null)
                    RestManager.executeMakeRemoteUserProRequest(it.sessionId!!)
            }
        }.subscribe()
    }

    enum class UserState {
        DEFAULT,
        LOADED,
        DELETING,
        ERROR,
        SUCCESS
    }
}
