/*
 * Carries a nullable login result and a nullable error together.
 */
package com.norberex.dlttr.entities

data class Auth(var login: Login?,
                var error: Error?)
