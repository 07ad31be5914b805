/*
 * Pairs a nullable session string with the nullable logged-in user.
 */
package com.norberex.dlttr.entities

data class Login(var session:String?,
                 var user: User?)
