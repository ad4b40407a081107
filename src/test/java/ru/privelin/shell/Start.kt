/*
 * Boots the activity once with https sent to update.server and waits for the startup update check.
 * It then prints the page the WebView loaded and any dialog Updater raised.
 */
package ru.privelin.shell

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The start, not a test: MainActivity under Robolectric, the Android host; prints what the screen shows.
// mvn -q test -Dtest=Start -Dupdate.server=http://127.0.0.1:8080
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        Host.route()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        println("Page: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Null when Updater raised no dialog, as when the server reports no newer version or can't
        // be reached.
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: " + shadowOf(it).title + "\n" + shadowOf(it).message)
        }
    }
}
