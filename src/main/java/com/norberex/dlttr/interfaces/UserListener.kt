/*
 * Declares one no-argument callback that implementers run when state is updated.
 */
package com.norberex.dlttr.interfaces

interface UserListener {
    fun onStateUpdated()
}
