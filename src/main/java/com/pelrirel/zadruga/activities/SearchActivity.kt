/*
 * Search screen that only inflates its layout, logs its opening under the class name and plays
 * slide transitions on entry and on back.
 */
package com.pelrirel.zadruga.activities

import android.os.Bundle
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R

class SearchActivity : BaseActivity() {
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
    }

    companion object {
        /**
         * The simple class name, passed to logEvent on each creation.
         */
        val TAG: String = SearchActivity::class.java.simpleName
    }
}
