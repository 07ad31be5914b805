/*
 * Each entry's id is an in-app product id that billing registers.
 */
package com.norberex.dlttr.billing

enum class InApps(val id: String) {
    PRO_ACCOUNT("com.norberex.proaccount")
}
