package com.norberex.dlttr.billing

import android.app.Activity
import android.content.Context
import com.norberex.dlttr.App
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.Cache
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Products

object BillingManager {
    private lateinit var context: Context
    private val activityCheckout: ActivityCheckout? = null
    val applicationCheckout: Checkout by lazy { Checkout.forApplication(billing, products) }
    internal val billing: Billing by lazy {
        Billing(context, object : Billing.DefaultConfiguration() {
            override fun getPublicKey(): String {
                // Throws if pk is still null; pk must be set before billing or applicationCheckout
                // is first accessed. Billing refuses an empty key at construction, so an asset
                // without a key gives a text that is no key: billing starts and verifies no
                // purchase.
                return pk!!.ifEmpty { "NO_PUBLIC_KEY" }
            }

            override fun getCache(): Cache? {
                return Billing.newCache()
            }
        })
    }
    var pk: String? = null
    private lateinit var products: Products

    /**
     * Every InApps id is registered as an "inapp" product, so adding an enum entry is enough to
     * include it.
     */
    init {
        context = App.applicationContext
        var products = Products.create()
        val ids: ArrayList<String> = ArrayList()

        InApps.values().mapTo(ids) { it.id }

        products = products.add("inapp", ids)
        this.products = products
    }

    /**
     * Held only in memory, so it is false at each process start until setProState is called.
     */
    private var proIsPurchased = false

    fun billingConnect() {
        billing.connect()
    }

    fun getActivityCheckout(activity: Activity): ActivityCheckout {
        return Checkout.forActivity(activity, applicationCheckout)
    }

    fun setProState(state: Boolean?) {
        proIsPurchased = state == true
    }

    fun proIsPurchased(): Boolean {
        return proIsPurchased
    }
}
