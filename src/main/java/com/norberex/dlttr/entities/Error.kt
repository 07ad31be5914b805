/*
 * Holds a nullable message and code, both kept as strings.
 */
package com.norberex.dlttr.entities

data class Error(var msg:String?,
                 var code:String?)
