/*
 * Shows the news list for one tag taken from the launching intent, in a single fragment container,
 * headed by the tag in upper case.
 */
package com.pelrirel.zadruga.activities

import android.os.Bundle
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.fragments.NewsFragment
import com.pelrirel.zadruga.helpers.Utils
import kotlinx.android.synthetic.main.activity_news_list.*

class NewsListActivity : BaseActivity() {

    private var newsTag: String? = null

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // A missing extras bundle or key both yield an empty string, so newsTag is non-null from
        // here on.
        newsTag = intent.extras?.getString("news_tag") ?: ""

        // Without a tag, the activity leaves before touching header views or fragments.
        if(newsTag!!.isEmpty()) {
            onBackPressed()
            return
        }

        header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        header_title.text = newsTag!!.toUpperCase()

        // Reuses a fragment already registered under this tag, for example after recreation,
        // rather than creating another.
        val fragment = supportFragmentManager.findFragmentByTag(newsTag) ?: NewsFragment.newInstance(newsTag!!, true)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_layout, fragment, newsTag).commit()
    }

    companion object {
        val TAG: String = NewsListActivity::class.java.simpleName
    }
}
