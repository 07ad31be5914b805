/*
 * Holds shared constants; day is 24 * 60 * 60 * 1000, one day in milliseconds.
 */
package com.norberex.dlttr.utils

object Consts {

    val FACEBOOK_PLACEMENT_ID: String = "YOUR_FACEBOOK_PLACEMENT_ID"

    val day: Long = 86400000L

}
