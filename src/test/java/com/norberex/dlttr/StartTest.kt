/*
 * Checks the first screen of MainActivity when the test signs no one in: DeleteFragment fills the
 * content area, the task pager is at 0, the delete button is enabled and the drawer's user list
 * holds a single entry.
 */
package com.norberex.dlttr

import android.widget.ListView
import com.norberex.dlttr.fragments.DeleteFragment
import com.norberex.dlttr.views.FreePager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    @Test
    fun withoutAccountStartsOnTheDeleteScreenWithTheDrawer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        assertTrue(activity.fragmentManager.findFragmentById(R.id.content) is DeleteFragment)
        val pager = activity.findViewById<FreePager>(R.id.taskSelectionPager)
        assertEquals(0, pager.current)
        assertTrue(activity.findViewById<android.view.View>(R.id.deleteButton).isEnabled)
        // The drawer lists no account, only the add-account footer.
        assertEquals(1, activity.findViewById<ListView>(R.id.usersList).adapter.count)
    }
}
