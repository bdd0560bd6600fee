package com.ixbenix.flagmile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Holds the requested needs. The service is started only while at least one wanted need also has
 * its permission granted.
 */
object Keeper {
    @Volatile var wantLoc = false
    @Volatile var wantMic = false
    private val main = Handler(Looper.getMainLooper())

    fun set(ctx: Context, loc: Boolean, mic: Boolean) {
        wantLoc = loc
        wantMic = mic
        // Drops a pending delayed stop so that an earlier off-call cannot stop the service after a
        // later on-call.
        main.removeCallbacksAndMessages(null)
        if (loc || mic) apply(ctx)
        else main.postDelayed({
            // re-check: may have been re-enabled during the delay
            if (!wantLoc && !wantMic) ctx.stopService(Intent(ctx, KeepAliveService::class.java))
        }, 4000)
    }

    fun granted(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun locOk(ctx: Context) =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
        granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun micOk(ctx: Context) = granted(ctx, Manifest.permission.RECORD_AUDIO)

    fun apply(ctx: Context) {
        val svc = KeepAliveService.instance
        // A running instance is refreshed instead of being started again. The refresh stops it
        // when no wanted need is granted any more.
        if (svc != null) { svc.refresh(); return }
        // A wanted need without its permission does not count. For example, with location wanted
        // but denied and mic off, nothing starts.
        val ok = (wantLoc && locOk(ctx)) || (wantMic && micOk(ctx))
        if (!ok) return
        // A failed start is ignored. The next apply call tries again.
        try { ContextCompat.startForegroundService(ctx, Intent(ctx, KeepAliveService::class.java)) }
        catch (_: Throwable) {}
    }
}
