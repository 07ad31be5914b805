/*
 * Loads the locally stored user list on a background thread through an AsyncTaskLoader, returning
 * what DataManager.getLocalUsers yields.
 */
package com.norberex.dlttr.loaders

import android.content.AsyncTaskLoader
import android.content.Context

import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.User

class UserListLoader(context: Context): AsyncTaskLoader<List<User>>(context){
    override fun loadInBackground(): List<User>? {
        return DataManager.getLocalUsers()
    }
}
