package com.pelrirel.zadruga

import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelrirel.zadruga.activities.MainActivity
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(HostRunner::class)
class MainScreenTest {

    @Before
    fun startServer() {
        HostRunner.server()
    }

    @Test
    fun launchShowsTheFiveTabsOnNews() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertTrue(HostRunner.idleUntil { tabs.tabCount == 5 })
        val titles = (0 until 5).map { tabs.getTabAt(it)!!.customView!!.findViewById<AppCompatTextView>(R.id.tab_title).text.toString() }
        assertEquals(listOf("POSTAVKE", "VESTI", "KOMENTARI", "POPULARNO", "VIDEO"), titles)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }
}
