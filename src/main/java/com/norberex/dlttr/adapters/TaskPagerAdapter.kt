/*
 * Each page's TextView is itself the key that instantiateItem returns, so isViewFromObject matches
 * by identity and destroyItem removes that same view from the container.
 */
package com.norberex.dlttr.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * One page per task type title, each a plain TextView.
 */
class TaskPagerAdapter(private val context: Context, private val titles: Array<String>) : PagerAdapter() {

    override fun getCount(): Int = titles.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    /**
     * A new TextView is built every time a page comes into range; none are reused.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
            TextView(context).also {
                it.text = titles[position]
                container.addView(it)
            }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
