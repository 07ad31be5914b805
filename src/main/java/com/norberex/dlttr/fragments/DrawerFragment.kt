/*
 * Navigation drawer that lists users from a loader, switches the current user or opens login when
 * an entry is tapped, and offers settings and a pro purchase. onAttach takes the drawer listener
 * from the host. onActivityCreated wires the adapter and buttons using the host's checkout.
 * onStart reloads the shared users list, and onResume queries the in-app inventory to hide the
 * purchase button once pro is owned. The host must be a MainActivity whose checkout is already
 * set, because the later calls dereference it with !!.
 */
package com.norberex.dlttr.fragments

import android.app.Activity
import android.app.Fragment
import android.app.LoaderManager
import android.content.Intent
import android.content.Loader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView

import com.norberex.dlttr.MainActivity
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.activities.SettingActivity
import com.norberex.dlttr.activities.UserInfoActivity
import com.norberex.dlttr.adapters.DrawerAdapter
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.billing.InApps
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.interfaces.DrawerListener
import com.norberex.dlttr.interfaces.UserListener
import com.norberex.dlttr.loaders.UserListLoader

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes

class DrawerFragment : Fragment(), UserListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<User>>, DrawerAdapter.OnUserSettingButtonClickListener {
    /**
     * Backing list shared with the adapter; onLoadFinished refills it in place, and the adapter
     * shows the new contents after notifyDataSetChanged.
     */
    val users = ArrayList<User>()
    var adapter: DrawerAdapter? = null
    var activityCheckout: ActivityCheckout? = null
    var drawerListener: DrawerListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The as? cast leaves the listener null when the host does not implement DrawerListener,
        // and every drawer notification is then skipped.
        this.drawerListener = activity as? DrawerListener
    }

    override fun onUserSettingsClick(user: User) {
        val i = Intent(activity, UserInfoActivity::class.java)
        i.putExtra(UserInfoActivity.USER_ID, user.userId)
        startActivity(i)
    }

    override fun onStateUpdated() {}

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.drawer_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws ClassCastException when the host is not a MainActivity.
        activityCheckout = (activity as MainActivity).activityCheckout
        adapter = DrawerAdapter(activity, users, this)
        view.findViewById<ListView>(R.id.usersList)?.adapter = adapter
        view.findViewById<ListView>(R.id.usersList).onItemClickListener = this
        view.findViewById<LinearLayout>(R.id.settingsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i = Intent(activity, SettingActivity::class.java)
                startActivity(i)
                // Notifies the host after settings is launched, the same way list taps do.
                drawerListener?.onDrawerItemClick()
            }
        })
        view.findViewById<LinearLayout>(R.id.buyProButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The purchase request is sent only once checkout reports ready, and its result
                // goes to the activity checkout's purchase flow.
                activityCheckout!!.whenReady(object : Checkout.ListenerAdapter() {
                    override fun onReady(requests: BillingRequests) {
                        requests.purchase(ProductTypes.IN_APP, InApps.PRO_ACCOUNT.id, null, activityCheckout!!.purchaseFlow)
                    }
                })
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // restartLoader replaces any earlier loader with id 0 and forceLoad starts it at once, so
        // the user list is reloaded on every start.
        loaderManager.restartLoader(0, null, this)
        loaderManager.getLoader<List<User>>(0).forceLoad()
    }

    override fun onResume() {
        super.onResume()
        activityCheckout!!.loadInventory().whenLoaded(object : Inventory.Listener {
            override fun onLoaded(products: Inventory.Products) {
                val product = products[ProductTypes.IN_APP]
                // If the inventory has no in-app product set, null is passed as the pro state.
                BillingManager.setProState(product?.isPurchased(InApps.PRO_ACCOUNT.id))
                if (BillingManager.proIsPurchased()) {
                    // The button is hidden only when pro is owned, and this fragment never makes
                    // it visible again.
                    if (view.findViewById<LinearLayout>(R.id.buyProButton) != null) view.findViewById<LinearLayout>(R.id.buyProButton).visibility = View.GONE
                }
            }
        })
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Without an adapter the click is treated as the footer (login) entry
        if (adapter?.isFooter(position) ?: true) {
            val i = Intent(activity, LoginActivity::class.java)
            startActivity(i)
        } else {
            // For a non-footer position, the tapped entry becomes the current user; a null item
            // changes nothing.
            adapter?.getItem(position)?.let { UserManager.changeCurrentUser(it) }
        }
        // Runs after both branches, once the login screen has been launched or the user switched.
        drawerListener?.onDrawerItemClick()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<User>>? {
        return UserListLoader(activity)
    }

    override fun onLoadFinished(loader: Loader<List<User>>?, data: List<User>?) {
        users.clear()
        // A null result empties the list instead of keeping the previous entries.
        users.addAll(data ?: listOf())
        adapter?.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<List<User>>?) {}
}
