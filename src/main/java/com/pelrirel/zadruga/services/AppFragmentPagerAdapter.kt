/*
 * Maps pager positions 0 to 4 to new fragments: settings, a news list built with "vesti",
 * comments, a news list built with "popularno", and videos. The pager reads getCount for the page
 * total and calls getItem for each page. finishUpdate wraps the base commit so that its exceptions
 * are logged instead of thrown.
 */
package com.pelrirel.zadruga.services

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.crashlytics.android.Crashlytics
import com.pelrirel.zadruga.fragments.CommentsFragment
import com.pelrirel.zadruga.fragments.NewsFragment
import com.pelrirel.zadruga.fragments.SettingsFragment
import com.pelrirel.zadruga.fragments.VideosFragment

class AppFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    companion object {
        var TAG: String = AppFragmentPagerAdapter::class.java.simpleName
    }

    /**
     * Positions outside 0..4 yield an empty Fragment; getCount returning 5 keeps requests inside
     * that range.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> {
            SettingsFragment.newInstance()
        }
        1 -> {
            NewsFragment.newInstance("vesti")
        }
        2 -> {
            CommentsFragment.newInstance()
        }
        3 -> {
            NewsFragment.newInstance("popularno")
        }
        4 -> {
            VideosFragment.newInstance()
        }
        else -> Fragment()
    }

    override fun getCount(): Int = 5

    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

    }
}
