/*
 * Drives the page's keep-alive calls through a launched MainActivity's bridge and checks what
 * Robolectric records: the service start, its foreground notification and types, delayed stops and
 * a self-stop. Robolectric only records a start request, so each test runs the service itself from
 * that intent. The assertions show the first keepAlive argument asks for location and the second
 * for the microphone. A need counts only while its permission is granted. The service's static
 * instance outlives a test, so it is destroyed after each one.
 */
package com.ixbenix.flagmile

import android.Manifest
import android.app.Notification
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's keep-alive call (BeepsterNative.keepAlive) through Keeper to KeepAliveService. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    /**
     * Every test starts from an activity whose WebView has begun loading the app's own start page.
     */
    private fun page() = launch().also { it.openOurPage() }

    /** The service outlives a test in this process, as it would outlive an activity. */
    @After fun stopService() { KeepAliveService.instance?.onDestroy() }

    /** Runs the service Keeper asked Android to start, as Android would. */
    private fun startedService(): KeepAliveService {
        // nextStartedService takes the oldest recorded start intent off the queue, so a later null
        // means no further start was asked for.
        val intent = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, intent.component!!.className)
        // Flags 0 and start id 1 give the create-then-start sequence of a first start.
        return Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test fun runsInTheForegroundForWhatIsWantedAndGranted() {
        // Coarse location alone is enough for the location need.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = page()
        a.bridge.keepAlive(true, true)
        val svc = startedService()
        assertSame(svc, KeepAliveService.instance)
        val shadow = shadowOf(svc)
        val n = shadow.lastForegroundNotification
        assertEquals(R.drawable.ic_stat, n.smallIcon.resId)
        assertEquals("Beepster", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Microphone is wanted but not granted: location only.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, svc.foregroundServiceType)

        // Granted later: the permission result re-applies, refreshing the running service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The request code and empty arrays are passed through unchanged, so the check below
        // passes only if the grants are read again rather than taken from these arrays.
        a.onRequestPermissionsResult(77, arrayOf(), intArrayOf())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            svc.foregroundServiceType)
        // Location is no longer wanted and the microphone is now granted, so only the microphone
        // type is left.
        a.bridge.keepAlive(false, true)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, svc.foregroundServiceType)
        // The first start intent was consumed at startedService, so every change above reached the
        // running service without a new start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun wantedButDeniedStartsNothing() {
        page().bridge.keepAlive(true, false)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun stopsFourSecondsAfterNothingIsWanted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = page()
        a.bridge.keepAlive(true, false)
        startedService()
        a.bridge.keepAlive(false, false)
        // At 3,900 ms the stop is still pending; the next 100 ms reaches the 4,000 ms delay.
        idle(3_900)
        assertNull(shadowOf(app).nextStoppedService)
        idle(100)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Wanted again within the delay: the earlier stop is dropped.
        a.bridge.keepAlive(false, false)
        // The stop is scheduled at 0 ms and cancelled at 2,000 ms, and the next 5,000 ms run well
        // past the old 4,000 ms mark.
        idle(2_000)
        a.bridge.keepAlive(true, false)
        idle(5_000)
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test fun stopsItselfWhenNoWantedNeedIsGrantedAnyMore() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page().bridge.keepAlive(true, false)
        val svc = startedService()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Called directly, as a permission change would call it, after the only granted need was
        // withdrawn.
        svc.refresh()
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
