/*
 * Declares one no-argument callback that implementers run for deleting-options clicks.
 */
package com.norberex.dlttr.interfaces

interface SettingsListener {
    fun onDeletingOptionsClick()
}
