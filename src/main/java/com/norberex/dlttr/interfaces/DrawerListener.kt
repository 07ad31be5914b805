/*
 * Declares one no-argument callback that implementers run for drawer item clicks.
 */
package com.norberex.dlttr.interfaces

interface DrawerListener {
    fun onDrawerItemClick()
}
