// The host's part of the start command (README): the app's launcher under Robolectric, against
// the API stand-in. Once the news tab has loaded, it prints the tab titles and the news rows on
// screen and writes a screenshot; the app's own classes do the rest.
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelrirel.zadruga.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(type, launcher).setup().get() as FragmentActivity
        val screen = main.window.decorView
        val news = { main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:1")?.view?.findViewById<RecyclerView>(R.id.news_recycler_view) }
        check(HostRunner.idleUntil(30_000) { (news()?.childCount ?: 0) > 0 }) { "the news tab did not load" }
        // Time for the images to come in.
        HostRunner.idleUntil(2_000) { false }

        println("${app.javaClass.simpleName}, ${type.simpleName}")
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_title).text })
        val rows = news()!!
        for (i in 0 until rows.childCount) {
            val texts = shown(rows.getChildAt(i)).filterIsInstance<TextView>()
            if (texts.isNotEmpty()) println("news: " + texts.joinToString(" | ") { it.text })
        }

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /** The views on screen, in drawing order. */
    private fun shown(view: View): List<View> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()
        return listOf(view) + children
    }
}
