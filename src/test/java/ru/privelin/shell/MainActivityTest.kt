/*
 * Builds MainActivity and checks that it is the launcher entry, that the WebView opens the start
 * URL with JavaScript and DOM storage on, that links stay inside it, and that its client's
 * callbacks drive the progress bar.
 */
package ru.privelin.shell

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensClientWebApp() {
        // Routed before setup, since onCreate already starts an update check.
        Host.route()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets that check finish, so its thread and any dialog don't spill into later assertions.
        Host.settle()
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, launch!!.component!!.className)

        val web = activity.findViewById<WebView>(R.id.webview)!!
        val progress = activity.findViewById<ProgressBar>(R.id.progress)!!
        assertEquals(BuildConfig.START_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val client = shadowOf(web).webViewClient
        val next = BuildConfig.START_URL + "orders"
        // False means the WebView loads the link itself instead of handing it elsewhere.
        assertFalse(client.shouldOverrideUrlLoading(web, next))
        client.onPageStarted(web, next, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web, next)
        assertEquals(View.GONE, progress.visibility)
    }
}
