/*
 * Fills a list with one row per user, plus a footer row at the end. getItemViewType sorts each
 * position into one of the two view types. getView inflates a new user row or reuses a recycled
 * one, binds its name and photo through the shared holder field, and passes settings-button taps
 * to the listener with that row's user.
 */
package com.norberex.dlttr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.norberex.dlttr.R
import com.norberex.dlttr.entities.User
import com.bumptech.glide.Glide

class DrawerAdapter(private var context: Context, private val users: ArrayList<User>, private var onUserSettingsClick: OnUserSettingButtonClickListener?) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    var holder: DrawerViewHolder? = null

    private val USER = 0
    private val FOOTER = 1

    /**
     * With an empty user list the count is 1, so only the footer appears.
     */
    override fun getCount(): Int = users.size + 1

    override fun getItem(position: Int): User? = users[position]

    override fun getItemId(position: Int): Long = if (position < users.size) USER.toLong() else FOOTER.toLong()

    fun isFooter(position: Int) = users.size == position

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val type = getItemViewType(position)

        return when {
            type == USER -> {
                val view = if (convertView == null) {
                    // The holder is stored in the view tag so a recycled row skips the child
                    // lookups.
                    inflater.inflate(R.layout.user_list_element, null).also { holder = DrawerViewHolder(it); it?.tag = holder }
                } else {
                    convertView.also { holder = it.tag as DrawerViewHolder? }
                }

                holder?.name?.text = getItem(position)?.name

                // The listener is set on every bind so a recycled row reports the user at its
                // current position.
                holder?.settings?.setOnClickListener {
                    getItem(position)?.let {
                        onUserSettingsClick?.onUserSettingsClick(it)
                    }
                }

                Glide.with(context).load(getItem(position)?.photo).into(holder?.icon)

                view
            }
            type == FOOTER -> inflater.inflate(R.layout.user_list_footer, null)
            else -> null
        }
    }

    /**
     * With 3 users, positions 0 to 2 give USER and position 3 gives FOOTER.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < users.size) {
            return USER
        }

        return FOOTER
    }

    override fun getViewTypeCount(): Int = 2

    interface OnUserSettingButtonClickListener {
        fun onUserSettingsClick(user: User)
    }

    /**
     * Safe casts leave a field null when the view lacks the id or holds another widget type.
     */
    class DrawerViewHolder(v: View?) {
        val icon = v?.findViewById<View>(R.id.user_icon) as? ImageView
        val name = v?.findViewById<View>(R.id.user_name) as? TextView
        val settings = v?.findViewById<View>(R.id.account_settings) as? ImageButton
    }
}
