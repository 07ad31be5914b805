/*
 * Hosts the settings screens: the main settings fragment is shown on creation, and the deletion
 * settings fragment is shown when the listener reports a click on deletion options. The back key
 * and the toolbar home button both pop the fragment back stack first. Only when the stack is empty
 * do they leave the activity, back through the default behaviour and home through finish.
 */
package com.norberex.dlttr.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.norberex.dlttr.R
import com.norberex.dlttr.fragments.settings.DeletionSettingsFragment
import com.norberex.dlttr.fragments.settings.SettingFragment
import com.norberex.dlttr.interfaces.SettingsListener

class SettingActivity: BaseActivity(), SettingsListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_activity)
        initActionBar(findViewById(R.id.toolbar) as Toolbar)
        setTitle(R.string.settings_label)
        showFragment(SettingFragment(), R.id.content, false)
    }

    override fun onDeletingOptionsClick() {
        showFragment(DeletionSettingsFragment(), R.id.content, true)
    }

    override fun onBackPressed()
    {
        backStackProcessing { super.onBackPressed() }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId)
        {
            // Home goes through popOrFinish, so it closes the deletion screen before it closes the
            // activity.
            android.R.id.home -> popOrFinish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun popOrFinish()
    {
        backStackProcessing { finish() }
    }

    // Pops the fragment back stack if it has entries, otherwise runs the given method.
    private fun backStackProcessing(method:() -> Unit)
    {
        when(fragmentManager.backStackEntryCount > 0)
        {
            true -> fragmentManager.popBackStack()
            else -> method()
        }
    }
}
