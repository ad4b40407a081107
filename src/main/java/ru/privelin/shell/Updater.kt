/*
 * Checks a server endpoint for a newer client build at most every six hours, offers it in a
 * dialog, downloads the package with a progress bar and an optional SHA-256 check, and hands it to
 * the system installer. The check runs on a worker thread. The offer and download dialogs run on
 * the main thread, the download streams on a second worker, and installation happens back on the
 * main thread. The volatile busy flag is shared across these steps so that only one flow runs at a
 * time. pendingApk carries a downloaded package across a trip to the install-permission settings
 * screen, and onResume picks it up from there.
 */
package ru.privelin.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object Updater {

    /**
     * Background threads post dialog and progress updates through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private const val PREFS = "kristall_update"
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000, the minimum gap between checks that
     * are not forced.
     */
    private const val EVERY_MS = 6 * 60 * 60 * 1000L

    /**
     * Written from both the worker and main threads, hence volatile. It stays set while a dialog
     * or download is in progress.
     */
    @Volatile private var busy = false

    // Если Android не пустил в установщик (выкл. «разрешить из этого источника») —
    // запоминаем пакет и доустанавливаем при возврате в приложение.
    private var pendingApk: File? = null

    /**
     * Keeps only the scheme and authority of the parsed address and drops its path, so API calls
     * and relative download paths are joined to the host root.
     */
    private fun base(): String {
        val u = Uri.parse("https://autoservice.example/app/client/")
        return "${u.scheme}://${u.authority}"
    }

    /**
     * A missing timestamp reads as 0, so the first call is never throttled. With force set, only
     * busy can stop the check.
     */
    fun check(activity: Activity, force: Boolean = false) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (busy) return
        // Example: a check stored 1,000,000 ms ago is under 21,600,000, so this returns without
        // any request.
        if (!force && now - prefs.getLong("checked", 0L) < EVERY_MS) return
        busy = true

        thread(name = "update-check") {
            try {
                val conn = URL("${base()}/api/public/app-version?flavor=client")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // The time is saved only after the body was read, so a failed request does not
                // start the six-hour wait.
                prefs.edit().putLong("checked", now).apply()

                val j = JSONObject(json)
                val remote = j.optInt("version_code", 0)
                // An update is offered only if version_code exceeds this build's and a url is
                // present; a missing code becomes 0 and never wins.
                if (remote > BuildConfig.VERSION_CODE && j.optString("url").isNotBlank()) {
                    // Returning here keeps busy set, because the dialog now owns the flow; if the
                    // activity is finishing, the flag is cleared on the main thread instead.
                    main.post { if (!activity.isFinishing && !activity.isDestroyed) offer(activity, j) else busy = false }
                    return@thread
                }
            } catch (_: Exception) {
                // нет сети или сервера — молча, проверим в следующий раз
            }
            // Reached when there is no newer version or when any exception occurred.
            busy = false
        }
    }

    private fun offer(activity: Activity, j: JSONObject) {
        val name = j.optString("version_name")
        val notes = j.optString("notes")
        // Bytes to decimal megabytes: 12,345,678 gives 12.345678, shown as 12.3. A missing size
        // gives 0, and the size line is left out.
        val mb = j.optLong("size", 0) / 1_000_000.0

        val sb = StringBuilder("Вышла новая версия")
        if (name.isNotBlank()) sb.append(" $name")
        sb.append(".")
        if (notes.isNotBlank()) sb.append("\n\n").append(notes)
        if (mb > 0) sb.append("\n\nРазмер: ").append(String.format("%.1f", mb)).append(" МБ")
        sb.append("\n\nДанные и вход сохранятся — удалять приложение не нужно.")

        AlertDialog.Builder(activity)
            .setTitle("Обновление приложения")
            .setMessage(sb.toString())
            .setPositiveButton("Обновить") { _, _ -> download(activity, j) }
            .setNegativeButton("Позже") { _, _ -> busy = false }
            .setOnCancelListener { busy = false }
            .show()
    }

    private fun download(activity: Activity, j: JSONObject) {
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            setPadding(48, 24, 48, 24)
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle("Скачиваю обновление…")
            .setView(bar)
            .setCancelable(false)
            .show()

        thread(name = "update-download") {
            // Чистим прошлые скачанные пакеты
            val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
            dir.listFiles()?.forEach { it.delete() }
            val apk = File(dir, "update.apk")
            var error: String? = null
            try {
                val urlStr = j.getString("url")
                val full = if (urlStr.startsWith("http")) urlStr else base() + urlStr
                val conn = URL(full).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                // Prefers the response's Content-Length and falls back to the JSON size; if both
                // are 0, the bar is never moved.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: j.optLong("size", 0)
                val md = MessageDigest.getInstance("SHA-256")

                conn.inputStream.use { input ->
                    FileOutputStream(apk).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var done = 0L
                        // read returns -1 at end of stream, and each chunk is written and hashed
                        // in the same pass.
                        while (input.read(buf).also { read = it } >= 0) {
                            out.write(buf, 0, read)
                            md.update(buf, 0, read)
                            done += read
                            // Example: 32,768 of 131,072 bytes gives 32,768*100/131,072 = 25.
                            if (total > 0) main.post { bar.progress = (done * 100 / total).toInt() }
                        }
                    }
                }
                conn.disconnect()

                // The digest is turned into lowercase hex and compared ignoring case; a blank
                // sha256 skips the check entirely.
                val got = md.digest().joinToString("") { "%02x".format(it) }
                val expected = j.optString("sha256")
                if (expected.isNotBlank() && !expected.equals(got, ignoreCase = true)) {
                    error = "Файл скачался с ошибкой, попробуйте ещё раз"
                }
            } catch (_: Exception) {
                error = "Нет связи с сервером, попробуйте позже"
            }

            // busy is cleared before the outcome is handled. On error the partial file is deleted.
            // If the activity was destroyed, the package is parked for onResume.
            main.post {
                if (!activity.isDestroyed) dlg.dismiss()
                busy = false
                if (error != null) {
                    apk.delete()
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                } else if (activity.isDestroyed) {
                    pendingApk = apk // доустановим при возврате в приложение
                } else {
                    install(activity, apk)
                }
            }
        }
    }

    private fun install(activity: Activity, apk: File) {
        // On API 26 and later the app needs the per-source install permission. Without it, the
        // package is parked and the user is offered the settings screen, and onResume retries the
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingApk = apk
            AlertDialog.Builder(activity)
                .setTitle("Нужно одно разрешение")
                .setMessage(
                    "Android попросит разрешить установку обновлений из этого приложения. " +
                    "Включите переключатель и вернитесь назад — установка продолжится."
                )
                .setPositiveButton("Открыть") { _, _ ->
                    try {
                        // If the settings screen cannot open, the failure is ignored and the
                        // package stays pending.
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    } catch (_: Exception) {
                    }
                }
                .setNegativeButton("Позже", null)
                .show()
            return
        }
        // Cleared before launching so that a later onResume does not open the installer again.
        pendingApk = null

        // The authority must match a FileProvider declared as packageName plus ".files" that
        // exposes this cache path.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.files", apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, "Не удалось открыть установку", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Retries only once the permission is granted and the file still exists; otherwise pendingApk
     * is kept for the next resume. Below API 26 this does nothing.
     */
    fun onResume(activity: Activity) {
        val apk = pendingApk ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.canRequestPackageInstalls() && apk.exists()
        ) {
            install(activity, apk)
        }
    }
}
