package com.pelrirel.zadruga

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.pelrirel.zadruga.activities.MainActivity
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.NewsAdapter
import com.pelrirel.zadruga.services.ServiceGenerator
import host.HostRunner
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: App get() = RuntimeEnvironment.getApplication() as App

fun idle(done: () -> Boolean) = assertTrue("timed out", HostRunner.idleUntil(done = done))

fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
    Robolectric.buildActivity(type, intent).setup().get()

/** The main screen once its news tab shows the first page. */
fun launchMain(): MainActivity {
    val main = launch(MainActivity::class.java)
    idle { main.tabs().size == 5 && main.list(1).adapter!!.itemCount > 0 }
    return main
}

fun MainActivity.tabs(): List<Fragment> =
    (0 until 5).mapNotNull { supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$it") }

fun MainActivity.list(tab: Int): RecyclerView =
    tabs()[tab].view!!.findViewById(if (tab == 4) R.id.videos_recycler_view else R.id.news_recycler_view)

/** Shows the tab, which fetches its first page then. */
fun MainActivity.open(tab: Int): RecyclerView {
    findViewById<ViewPager>(R.id.view_pager).currentItem = tab
    return list(tab).also { idle { it.adapter!!.itemCount > 0 } }
}

fun RecyclerView.news(): List<News> = (adapter as NewsAdapter).newsList!!

/** Lays out the row at position, so the adapter binds it. */
fun RecyclerView.row(position: Int): View {
    scrollToPosition(position)
    idle { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Whether the row at position took the headline layout, whose image spans the row. */
fun RecyclerView.headline(position: Int) = row(position).findViewById<CardView>(R.id.news_image_card).layoutParams.width == -1

fun SwipeRefreshLayout.pull() {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** An article as the API gives it. */
fun article(id: Long): News = ServiceGenerator.createService(AppNetworkService::class.java)
    .fetchNews(app.apiHeaders, mapOf("t" to "single", "id" to id.toString())).execute().body()!!.newsList!![0]

/** Posts a comment as another user would. */
fun postComment(newsId: Long, username: String, message: String) = ServiceGenerator.createService(AppNetworkService::class.java)
    .postComment(mapOf("newsId" to newsId.toString(), "username" to username, "message" to message)).execute()

/** Whether a shown text in this view tree, snackbars included, reads text. */
fun View.shows(text: String): Boolean = when (this) {
    is TextView -> this.text.toString() == text && isShown
    is ViewGroup -> (0 until childCount).any { getChildAt(it).shows(text) }
    else -> false
}
