/*
 * Test plumbing: route sends all https traffic to a local server, and settle waits out Updater's
 * background work; callers run route before building an activity and settle after each step.
 */
package ru.privelin.shell

import android.os.Looper
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.Shadows.shadowOf

// The Robolectric side of the `update.server` setting (e.g. http://127.0.0.1:8080): Updater's https requests
// go to that server on this machine, never to the real host.
object Host {

    fun route() {
        try {
            // The factory can be set only once per JVM, so later calls throw the Error caught
            // below; the property is read per connection, so tests may repoint it afterwards.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL(System.getProperty("update.server") + u.file).openConnection()
                }
            }
        } catch (_: Error) {
            // already installed in this JVM
        }
    }

    // Runs the (paused) main looper, waits for the threads that Updater started there, then runs what they posted
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (Thread.getAllStackTraces().keys.any { it.name.startsWith("update-") }) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
