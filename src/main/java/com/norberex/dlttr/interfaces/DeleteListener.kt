/*
 * Declares callbacks for showing an error, optionally permanently, and clearing errors.
 */
package com.norberex.dlttr.interfaces

import android.view.ViewGroup

interface DeleteListener {
    fun onError(container: ViewGroup?, messageResId: Int, showPermanent: Boolean = false)
    fun clearErrors()
}
