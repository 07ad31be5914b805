/*
 * Wraps one nullable, mutable logout string value.
 */
package com.norberex.dlttr.entities

data class LogoutResponse(var logout:String?)
