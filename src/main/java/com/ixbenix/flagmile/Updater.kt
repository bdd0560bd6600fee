/*
 * Checks a remote JSON listing for a newer version code, offers the update in a dialog, downloads
 * the APK into the cache directory and installs it through a PackageInstaller session. Control
 * runs from checkOnLaunch or checkNow to offer, then download, then install. Network and file
 * copying run on plain threads, and each dialog or toast is posted back with runOnUiThread. Both
 * checks share one busy flag, which is cleared when the check thread ends, not when the download
 * or install ends. A "dismissed" preference holds the last declined version code, and only the
 * launch check reads it.
 */
package com.ixbenix.flagmile

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// In-app updater: downloads the APK the update listing points to and hands it to Android's
// PackageInstaller.
object Updater {
    // Static JSON listing: {"versionCode":N,"versionName":"x.y.z","url":"..."}.
    private const val INFO = "https://updates.example/downloads/latest.json"
    /**
     * The same action string registers the install-result receiver and builds the PendingIntent
     * handed to session.commit, so the two must stay equal for the result to arrive.
     */
    private const val ACTION = "com.ixbenix.flagmile.UPDATE_RESULT"

    /**
     * Both checks set this before starting their thread and clear it when the thread ends; while
     * it is set, checkOnLaunch returns silently and checkNow only shows a toast.
     */
    private var busy = false

    /**
     * Uses longVersionCode from API 28 and the int versionCode before that; any failure yields 0,
     * which makes every positive remote code look newer.
     */
    private fun installedCode(c: Context): Long = try {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    } catch (e: Throwable) { 0L }

    /**
     * Falls back to "?" on failure; the result only appears in user-facing text.
     */
    private fun installedName(c: Context): String? = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName
    } catch (e: Throwable) { "?" }

    // ── launch check (silent unless there's a newer build) ──

    fun checkOnLaunch(a: Activity) {
        if (busy) return
        busy = true
        Thread {
            try {
                val conn = (URL(INFO).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                // The whole body is read as one string; a missing key or malformed JSON throws and
                // lands in the silent catch below.
                val info = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val remote = info.getLong("versionCode")
                // "dismissed" defaults to 0. For example, with installed 11, remote 12 and
                // dismissed 12, no dialog appears; once the listing moves to 13, the offer
                // returns.
                val prefs = a.getSharedPreferences("beepster", Context.MODE_PRIVATE)
                // Only nag for a newer build the user hasn't already declined once.
                if (remote > installedCode(a) && prefs.getLong("dismissed", 0) != remote) {
                    a.runOnUiThread {
                        offer(a, remote, info.getString("versionName"), info.getString("url"))
                    }
                }
            } catch (e: Throwable) { /* no network / no listing – stay silent on launch */ }
            // Placed after the catch-all, so the flag clears on failure as well as on success.
            busy = false
        }.start()
    }

    // ── manual check (always reports back) ──

    fun checkNow(a: Activity) {
        if (busy) { Toast.makeText(a, "Already checking…", Toast.LENGTH_SHORT).show(); return }
        busy = true
        Toast.makeText(a, "Checking for updates…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val conn = (URL(INFO).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                val info = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val remote = info.getLong("versionCode")
                // Unlike the launch check, this ignores "dismissed", so a declined build is
                // offered again.
                a.runOnUiThread {
                    if (remote > installedCode(a)) {
                        offer(a, remote, info.getString("versionName"), info.getString("url"))
                    } else {
                        Toast.makeText(
                            a, "Beepster is up to date (${installedName(a)})", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Throwable) {
                a.runOnUiThread {
                    Toast.makeText(a, "Couldn't check for updates. Check your connection.",
                        Toast.LENGTH_LONG).show()
                }
            } finally {
                busy = false
            }
        }.start()
    }

    // ── UI ──

    private fun offer(a: Activity, code: Long, name: String, url: String) {
        // The check thread can finish after the activity has started closing; building a dialog on
        // a finishing activity is skipped instead.
        if (a.isFinishing) return
        AlertDialog.Builder(a)
            .setTitle("Update available")
            .setMessage("Beepster $name is ready (you have ${installedName(a)}).")
            .setPositiveButton("Update") { _, _ -> download(a, url) }
            .setNegativeButton("Later") { _, _ ->
                a.getSharedPreferences("beepster", Context.MODE_PRIVATE).edit().putLong("dismissed", code).apply()
            }
            .show()
    }

    private fun download(a: Activity, url: String) {
        // Not cancelable, so it stays up until the install result, an install error or a download
        // error dismisses it.
        val progress = AlertDialog.Builder(a)
            .setTitle("Updating Beepster")
            .setMessage("Downloading… 0%")
            .setCancelable(false)
            .show()
        Thread {
            try {
                // A fixed name means each download overwrites the previous one.
                val f = File(a.cacheDir, "update.apk")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                }
                // This is -1 when the server sends no length, and then the percentage stays at 0.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    f.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var got = 0L; var last = -1
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            // For example, total 2,000,000 and got 1,000,000 gives 50.
                            val pct = if (total > 0) (got * 100 / total).toInt() else 0
                            // Posting only when the percentage changes caps UI updates at about
                            // 101, instead of one per 64 KB read.
                            if (pct != last) {
                                last = pct
                                a.runOnUiThread { progress.setMessage("Downloading… $pct%") }
                            }
                        }
                    }
                }
                // install runs on the UI thread, so the session copy of the APK also happens
                // there.
                a.runOnUiThread {
                    progress.setMessage("Installing…")
                    install(a, f, progress)
                }
            } catch (e: Throwable) {
                a.runOnUiThread {
                    progress.dismiss()
                    Toast.makeText(a, "Update failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun install(a: Activity, f: File, dlg: AlertDialog) {
        try {
            val installer = a.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Restrict the session to updating this app, so Android rejects an APK with another
            // package name or a different signing certificate.
            params.setAppPackageName(a.packageName)
            // The session id is reused below as the PendingIntent request code.
            val sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                session.openWrite("beepster", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    // Flushes the written APK to disk before the stream closes and the session is
                    // committed.
                    session.fsync(out)
                }
                val result = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        // A missing status is treated as a request for user consent.
                        when (i.getIntExtra(
                            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)) {
                            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                                // Android needs a consent tap for this install.
                                @Suppress("DEPRECATION")
                                val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                                // The receiver stays registered here, because the final success or
                                // failure arrives in a later broadcast. NEW_TASK is needed because
                                // c is the receiver's context, not an activity.
                                confirm?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            }
                            PackageInstaller.STATUS_SUCCESS -> {
                                dlg.dismiss()
                                try { c.unregisterReceiver(this) } catch (e: Throwable) {}
                            }
                            else -> {
                                dlg.dismiss()
                                try { c.unregisterReceiver(this) } catch (e: Throwable) {}
                                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                Toast.makeText(c, "Update not installed: ${msg ?: "cancelled"}",
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                // Registered before commit so the first status broadcast cannot be missed, and not
                // exported so only this app's broadcasts reach it.
                ContextCompat.registerReceiver(a, result, IntentFilter(ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED)
                // FLAG_MUTABLE on API 31 and later lets the installer add its status extras to the
                // broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(
                    PendingIntent.getBroadcast(
                        a, sid, Intent(ACTION).setPackage(a.packageName), flags
                    ).intentSender
                )
            }
        } catch (e: Throwable) {
            // Reached when creating, writing or committing the session throws, before any status
            // broadcast.
            dlg.dismiss()
            Toast.makeText(a, "Update failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
