/*
 * Runs Updater end to end against a local HTTP server that announces a temp APK, reached through
 * Host's https routing. The activity is built lazily, so each test chooses what the server
 * announces before its onCreate check runs. Each step that starts background work is followed by
 * Host.settle before the test asserts.
 */
package ru.privelin.shell

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog.getShownDialogs
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var apk: File
    private var server: HttpServer? = null
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.settle() } }
    private val activity by lazy { controller.get() }

    @Before
    fun setUp() {
        Host.route()
        // 1,500,000 bytes of i mod 256; the offer expects 1.5 MB, so the size is shown in units of
        // 1,000,000 bytes.
        apk = tmp.newFile("app.apk").apply { writeBytes(ByteArray(1_500_000) { it.toByte() }) }
    }

    @After
    fun tearDown() {
        server?.stop(0)
        getLatestAlertDialog()?.cancel() // Updater outlives the test: leave it not busy
        Host.settle()
    }

    private fun serve(code: Int) {
        server?.stop(0)
        // Code 6 is offered and 5 is not, so the installed version code is 5; port 0 takes a free
        // port, and update.server follows it.
        server = UpdateServer.start(0, apk.toPath(), code, "1.3.0", "Оплата \"в один тап\"")
        System.setProperty("update.server", "http://127.0.0.1:" + server!!.address.port)
    }

    /**
     * force=true skips the six-hour wait that an unforced check keeps.
     */
    private fun check(force: Boolean) = Updater.check(activity, force).also { Host.settle() }

    private fun tap(button: Int) = getLatestAlertDialog().getButton(button).performClick().also { Host.settle() }

    @Test
    fun offersNewerVersionUntilPutOff() {
        serve(6)
        activity
        val offer = shadowOf(getLatestAlertDialog())
        assertEquals("Обновление приложения", offer.title)
        assertTrue(offer.message.startsWith("Вышла новая версия 1.3.0.\n\nОплата \"в один тап\"\n\nРазмер: 1.5 МБ"))
        tap(AlertDialog.BUTTON_NEGATIVE)
        check(true)
        getLatestAlertDialog().cancel()
        Host.settle()
        check(true)
        // The first offer, the forced re-offer after Later, and another after cancelling: neither
        // choice stops a forced check.
        assertEquals(3, getShownDialogs().size)
    }

    @Test
    fun offersNothingOldUnreachableOrWithinSixHours() {
        serve(5)
        activity
        serve(6)
        // Within six hours of the startup check, an unforced check stays silent even though 6 is
        // now served.
        check(false)
        server!!.stop(0)
        check(true)
        assertEquals(0, getShownDialogs().size)
        serve(6)
        check(true)
        assertEquals(1, getShownDialogs().size)
        tap(AlertDialog.BUTTON_NEGATIVE)
        Updater.check(activity, true)
        controller.destroy() // the screen turns while the check runs
        Host.settle()
        // The check's result arrives after its activity is gone and shows nothing.
        assertEquals(1, getShownDialogs().size)
    }

    @Test
    fun downloadsThenInstallsOnceAllowed() {
        serve(6)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        tap(AlertDialog.BUTTON_POSITIVE)
        // Index 0 is the offer and index 1 the download progress dialog, which is closed once the
        // file is written.
        val progress = getShownDialogs()[1] as AlertDialog
        assertEquals("Скачиваю обновление…", shadowOf(progress).title)
        assertFalse(progress.isShowing)
        assertArrayEquals(apk.readBytes(), File(activity.cacheDir, "updates/update.apk").readBytes())

        assertEquals("Нужно одно разрешение", shadowOf(getLatestAlertDialog()).title)
        tap(AlertDialog.BUTTON_POSITIVE)
        // Without the install permission, the positive button opens this package's unknown-sources
        // settings.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.avtomoyka.example.client", settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and resuming is what starts the install, which views the cached
        // file through a content URI.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ru.avtomoyka.example.client.files/updates/update.apk", install.dataString)

        val turned = Robolectric.buildActivity(MainActivity::class.java).setup()
        Updater.check(turned.get(), true)
        Host.settle()
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        turned.destroy() // the screen turns while the package downloads
        Host.settle()
        // A download started from an activity destroyed mid-download launches nothing at once; the
        // install waits for the next resume of a live activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.pause().resume()
        assertEquals(install.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun downloadErrorsGiveToasts() {
        serve(6)
        activity
        // The server announced the size and SHA-256 at start but reads the file per download, so
        // one extra byte fails the check and the file is deleted.
        apk.appendBytes(byteArrayOf(1))
        tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Файл скачался с ошибкой, попробуйте ещё раз", getTextOfLatestToast())
        assertFalse(File(activity.cacheDir, "updates/update.apk").exists())
        check(true)
        server!!.stop(0)
        // With the server stopped, the download itself fails and gives the no-connection toast.
        tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Нет связи с сервером, попробуйте позже", getTextOfLatestToast())
    }
}
