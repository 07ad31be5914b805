/*
 * Loads one locally stored user by the id given at construction on a background thread; the result
 * may be null.
 */
package com.norberex.dlttr.loaders

import android.content.AsyncTaskLoader
import android.content.Context

import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.User

class UserLoader(context: Context, val userId: String): AsyncTaskLoader<User>(context){
    override fun loadInBackground(): User? {
        return DataManager.getLocalUserById(userId)
    }
}
