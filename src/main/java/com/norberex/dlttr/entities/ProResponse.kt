/*
 * Wraps one nullable integer named ok, mutable after construction.
 */
package com.norberex.dlttr.entities

data class ProResponse(var ok:Int?)
