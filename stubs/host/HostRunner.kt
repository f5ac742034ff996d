// The host's part, not the app's: runs the app under Robolectric, for the tests and the start
// command alike, the way a device would.
package host

import android.os.Looper
import newsapi.NewsApiServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.io.File
import java.time.Duration

/**
 * Robolectric's runner, with two things a device has: Retrofit answers on the main thread (Retrofit
 * picks it when the VM is Dalvik), and one API stand-in for the whole JVM, kept out of Robolectric's
 * per-sandbox class loaders.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        System.setProperty("java.vm.name", "Dalvik")
        server()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("newsapi.").build()

    companion object {
        /** The API stand-in, started on first use from stubs/api. */
        fun server(): NewsApiServer = NewsApiServer.start(File("stubs/api"))

        /**
         * Runs the main looper until done() holds, while answers come in from other threads. The
         * looper clock moves on with each step, as a device's does, so delayed messages (Picasso's
         * batches among them) are delivered.
         */
        fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (done()) return true
                if (System.currentTimeMillis() > deadline) return false
                Thread.sleep(20)
            }
        }
    }
}
