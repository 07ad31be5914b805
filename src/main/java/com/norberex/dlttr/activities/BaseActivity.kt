/*
 * Shared base for the app's activities. It installs a toolbar as the action bar with the up/home
 * button enabled, swaps platform fragments into a container, and reports each resume and pause to
 * App.
 */
package com.norberex.dlttr.activities

import android.app.Fragment
import android.support.v7.widget.Toolbar
import com.norberex.dlttr.App
import com.trello.rxlifecycle.components.support.RxAppCompatActivity

/**
 * Base activity for all incoming activities
 */
abstract class BaseActivity : RxAppCompatActivity() {

    protected fun initActionBar(toolbar: Toolbar?) {
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    /**
     * replace drops whatever fragment held containerRes; only with backStack true does Back
     * restore it, since the null-named entry records the swap.
     */
    protected fun showFragment(f: Fragment, containerRes: Int, backStack: Boolean) {
        fragmentManager.beginTransaction().apply {
            replace(containerRes, f)
            if (backStack) {
                addToBackStack(null)
            }
            commit()
        }
    }

    override fun onResume() {
        super.onResume()

        App.onResume()
    }

    override fun onPause() {
        // App.onPause runs before super.onPause, mirroring onResume where App is told after super,
        // so App's calls sit inside the activity's resumed period.
        App.onPause()

        super.onPause()
    }
}
