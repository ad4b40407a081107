/*
 * Hosts one WebView that loads the build's start URL with JavaScript and DOM storage on and shows
 * the progress bar while each page loads. Updates are left to Updater: one check when the activity
 * is created and a call on every resume.
 */
package ru.privelin.shell

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both lookups use !!, so a layout without these ids throws here at startup.
        val progress = findViewById<ProgressBar>(R.id.progress)!!
        findViewById<WebView>(R.id.webview)!!.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Страницы открываются внутри приложения, пока грузятся — крутится индикатор
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    progress.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    progress.visibility = View.GONE
                }
            }
            loadUrl(BuildConfig.START_URL)
        }
        Updater.check(this)
    }

    override fun onResume() {
        super.onResume()
        // UpdaterTest shows that a resume is what starts an install that was held back for the
        // install permission.
        Updater.onResume(this)
    }
}
