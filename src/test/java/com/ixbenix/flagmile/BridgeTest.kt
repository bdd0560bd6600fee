/*
 * Robolectric tests that call Bridge's methods as the page would and check the JavaScript strings
 * the activity evaluates in answer. Bluetooth runs through the shadow adapter, scanner and GATT,
 * whose callbacks the tests fire by hand. Speech runs through a shadow recognizer bound to a
 * registered fake service, and battery through sticky and plain broadcasts. Most tests start from
 * page(), so trust is set and earlier scripts are gone. Answers to a call carry the call's id,
 * while pushes such as bleValue, bleGone, battery and speech carry none.
 */
package com.ixbenix.flagmile

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.view.WindowCompat
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The page's calls, made on the interface MainActivity added, checked by the JavaScript sent back. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Full 128-bit UUID strings: the form Polyfill's full() makes from 16-bit numbers, and the
     * form Ble is given.
     */
    private val hr = "0000180d-0000-1000-8000-00805f9b34fb"
    private val hrm = "00002a37-0000-1000-8000-00805f9b34fb"
    private val addr = "AA:BB:CC:DD:EE:01"
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Our page is showing; what was sent before is forgotten. */
    private fun page() = launch().also { it.openOurPage(); it.scripts.clear() }

    /**
     * data goes in unescaped inside double quotes, so callers pass JSON with its quotes already
     * escaped, as JSONObject.quote would write them.
     */
    private fun reply(id: Int, ok: Boolean, data: String = "") = "window.__bp&&__bp.reply($id,$ok,\"$data\")"
    private fun speech(type: String, text: String = "", final: Boolean = false) =
        "window.__bp&&__bp.speech(\"$type\",\"$text\",$final)"

    /**
     * Sets the shadow adapter on or off and returns it, so a test can turn Bluetooth on midway.
     */
    private fun bluetooth(on: Boolean): BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.also { shadowOf(it).setEnabled(on) }

    /**
     * Level and scale are separate extras; the pushed percentage is level over scale times 100, as
     * 45 of 50 giving 90 below shows.
     */
    private fun battery(level: Int, scale: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    /**
     * Permissions, a sticky battery and Bluetooth are all ready first, so only the untrusted
     * origin can explain why every call below does nothing visible.
     */
    @Test fun untrustedPageGetsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION") app.sendStickyBroadcast(battery(50, 100, 0))
        bluetooth(true)
        val a = launch()
        a.client.onPageStarted(a.web, "https://other.example/", null)
        a.scripts.clear()
        val bar = a.window.statusBarColor
        with(a.bridge) {
            battery(); setBars("#ff0000"); keepAlive(true, true); bleRequest(1, "[]"); bleConnect(2, addr)
            srStart("en-US", false, false); checkUpdate()
        }
        idle()
        assertTrue(a.scripts.isEmpty())
        assertEquals(bar, a.window.statusBarColor)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test fun batteryOnAskAndOnChange() {
        // 45 of 50 with CHARGING status is pushed as 90 and true.
        @Suppress("DEPRECATION") app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING))
        val a = page()
        a.bridge.battery()
        idle()
        assertEquals(listOf("window.__bp&&__bp.battery(90,true)"), a.scripts)
        // A later plain broadcast is pushed too, through the receiver registered at launch;
        // DISCHARGING becomes false.
        app.sendBroadcast(battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING))
        idle()
        assertEquals("window.__bp&&__bp.battery(20,false)", a.scripts.last())
    }

    @Test fun barColour() {
        val a = page()
        val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // A dark colour sets both bars and leaves light-appearance icons off; a light one turns
        // them on for both bars.
        a.bridge.setBars("#FF6A2B")
        idle()
        assertEquals(0xFFFF6A2B.toInt(), a.window.statusBarColor)
        assertEquals(0xFFFF6A2B.toInt(), a.window.navigationBarColor)
        assertFalse(bars.isAppearanceLightStatusBars)
        a.bridge.setBars("#E9EAEE")
        idle()
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
        a.bridge.setBars("not a colour")
        idle()
        assertEquals(0xFFE9EAEE.toInt(), a.window.statusBarColor)
    }

    @Test fun bluetoothPickConnectNotifyReadAndDrop() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val ad = bluetooth(true)
        val a = page()
        // The requested service becomes the scan's only filter.
        a.bridge.bleRequest(1, "[\"$hr\"]")
        idle()
        val scanner = shadowOf(ad.bluetoothLeScanner)
        val scan = scanner.activeScans.single()
        assertEquals(hr, scan.scanFilters().single().serviceUuid.toString())
        val dev = ad.getRemoteDevice(addr)
        shadowOf(dev).setName("HRM")
        // A scan result puts the named device in a chooser; picking it answers call 1 with the id
        // and name and stops the scan.
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dev, null, -50, 0))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertEquals(reply(1, true, """{\"id\":\"$addr\",\"name\":\"HRM\"}"""), a.scripts.single())
        assertTrue(scanner.activeScans.isEmpty())

        // Connect is answered only after the GATT reports connected and the service added here can
        // be discovered.
        a.bridge.bleConnect(2, addr)
        idle()
        val gatt = shadowOf(dev).bluetoothGatts.single()
        val chr = BluetoothGattCharacteristic(UUID.fromString(hrm),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        // The descriptor that notify writes; its write callback is what answers call 5.
        val cccd = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        chr.addDescriptor(cccd)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(hr), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(chr) })
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        assertEquals(reply(2, true), a.scripts.last())

        a.bridge.bleHas(3, addr, hr, hrm)
        // An unknown characteristic fails with an empty message rather than throwing.
        a.bridge.bleHas(4, addr, hr, "0000ffff-0000-1000-8000-00805f9b34fb")
        idle()
        assertEquals(listOf(reply(3, true), reply(4, false)), a.scripts.takeLast(2))

        val cb = shadowOf(gatt).gattCallback
        a.bridge.bleNotify(5, addr, hr, hrm)
        idle()
        cb.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS)
        idle()
        assertEquals(reply(5, true), a.scripts.last())
        // Bytes 0 and 72 are pushed base64-encoded as 'AEg=', with the address, service and
        // characteristic in single quotes.
        cb.onCharacteristicChanged(gatt, chr, byteArrayOf(0, 72))
        idle()
        assertEquals("window.__bp&&__bp.bleValue('$addr','$hr','$hrm','AEg=')", a.scripts.last())

        a.bridge.bleRead(6, addr, hr, hrm)
        idle()
        // A read answers its call with the value in base64: one byte 100 gives 'ZA=='.
        cb.onCharacteristicRead(gatt, chr, byteArrayOf(100), BluetoothGatt.GATT_SUCCESS)
        idle()
        assertEquals(reply(6, true, "ZA=="), a.scripts.last())

        // Closing a gatt, by a reconnect or a disconnect, fails the op that waits on it, and the
        // ops queued behind it still run.
        a.bridge.bleRead(7, addr, hr, hrm)
        idle()
        // Reconnecting while read 7 waits closes the first gatt, which fails 7; read 9 then finds
        // no discovered services yet and fails with "Not available".
        a.bridge.bleConnect(8, addr)
        a.bridge.bleRead(9, addr, hr, hrm)
        idle()
        assertEquals(listOf(reply(7, false, "Disconnected"), reply(9, false, "Not available")), a.scripts.takeLast(2))
        // The reconnect made a second gatt, which is given the same service and discovers it;
        // reply 8 comes before read 10's failure.
        val gatt2 = shadowOf(dev).bluetoothGatts.last()
        shadowOf(gatt2).addDiscoverableService(gatt.getService(UUID.fromString(hr)))
        gatt2.discoverServices()
        a.bridge.bleRead(10, addr, hr, hrm)
        idle()
        // An explicit disconnect fails the waiting read 10 and leaves read 11 nothing to run on.
        a.bridge.bleDisconnect(addr)
        a.bridge.bleRead(11, addr, hr, hrm)
        idle()
        assertEquals(listOf(reply(8, true), reply(10, false, "Disconnected"), reply(11, false, "Not available")),
            a.scripts.takeLast(3))

        // A drop reported by the system is pushed as bleGone, with the address only.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals("window.__bp&&__bp.bleGone('$addr')", a.scripts.last())
    }

    /**
     * Failures are checked in the order the request meets them: adapter off, then permission, then
     * the chooser.
     */
    @Test fun bluetoothOffDeniedAndCancelled() {
        val ad = bluetooth(false)
        val a = page()
        a.bridge.bleRequest(1, "[]")
        idle()
        bluetooth(true)
        a.bridge.bleRequest(2, "[]")
        idle()
        // The prompt is answered with nothing granted, so call 2 fails with "Permission denied".
        a.answerPrompt()
        a.bridge.bleRequest(3, "[]")
        idle()
        a.answerPrompt(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // An empty service list scans with no filters at all.
        assertTrue(shadowOf(ad.bluetoothLeScanner).activeScans.single().scanFilters().isEmpty())
        // Cancelling the chooser answers "No device selected" and stops the scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf(reply(1, false, "Bluetooth is off"), reply(2, false, "Permission denied"),
            reply(3, false, "No device selected")), a.scripts)
        assertTrue(shadowOf(ad.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test fun destroyClosesConnectionsAndKeepAlive() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val ad = bluetooth(true)
        // Built with buildActivity so the test can run pause, stop and destroy itself.
        val run = Robolectric.buildActivity(MainActivity::class.java).setup()
        run.get().openOurPage()
        run.get().bridge.bleConnect(1, addr)
        idle()
        val gatt = shadowOf(ad.getRemoteDevice(addr)).bluetoothGatts.single()
        run.pause().stop().destroy()
        idle()
        // Destroy closes the open gatt, stops KeepAliveService and unregisters the battery
        // receiver.
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) })
    }

    /**
     * Registers a service for RecognitionService.SERVICE_INTERFACE, so a recognizer can be created
     * at all.
     */
    private fun recognizer() {
        val service = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * A results bundle holding one hypothesis, in the form SpeechRecognizer delivers it.
     */
    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test fun speechContinuousResultsMuteThenRestore() {
        recognizer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = page()
        // German, interim and continuous: the language and partial-results flags reach the
        // recognizer intent.
        a.bridge.srStart("de-DE", true, true)
        idle()
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("de-DE", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(rec.lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        // Notification and system sounds are muted while listening.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION) && audio.isStreamMute(AudioManager.STREAM_SYSTEM))
        // A partial result is pushed with final false, the full result with true, then end;
        // afterwards both streams are unmuted.
        rec.triggerOnPartialResults(heard("hal"))
        rec.triggerOnResults(heard("hallo"))
        idle()
        assertEquals(listOf(speech("result", "hal"), speech("result", "hallo", true), speech("end")), a.scripts)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION) || audio.isStreamMute(AudioManager.STREAM_SYSTEM))
    }

    @Test fun speechDeniedErrorAndAbort() {
        recognizer()
        val a = page()
        a.bridge.srStart("en-US", false, false)
        idle()
        // With the prompt answered by a refusal, the page gets not-allowed and then end.
        a.answerPrompt()
        assertEquals(listOf(speech("error", "not-allowed"), speech("end")), a.scripts)
        a.scripts.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.bridge.srStart("en-US", false, false)
        idle()
        // ERROR_NO_MATCH reaches the page as no-speech, followed by end.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        a.bridge.srStart("en-US", false, false)
        idle()
        // Abort pushes only end, with no error before it.
        a.bridge.srAbort()
        idle()
        assertEquals(listOf(speech("error", "no-speech"), speech("end"), speech("end")), a.scripts)
    }

    @Test fun muteLeftByADeadProcessIsUndoneAtStart() {
        // Leaves the state that a process killed while listening would leave: the muted flag set
        // and both streams muted.
        app.getSharedPreferences("beepster", Context.MODE_PRIVATE).edit().putBoolean("muted", true).commit()
        audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0)
        audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        // Launching alone undoes it, since Bridge's init calls restoreSounds, and it clears the
        // flag.
        launch()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION) || audio.isStreamMute(AudioManager.STREAM_SYSTEM))
        assertFalse(app.getSharedPreferences("beepster", Context.MODE_PRIVATE).getBoolean("muted", true))
    }

    @Test fun manualUpdateCheckReportsAFailedCheck() {
        val a = page()
        // The launch check runs first; the page's check reports back once it may run.
        val deadline = System.currentTimeMillis() + 30_000
        a.bridge.checkUpdate()
        idle()
        while (ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't check") != true && System.currentTimeMillis() < deadline) {
            // While the launch check is still running, the page's check is refused with "Already
            // checking…", so it is asked again.
            if (ShadowToast.getTextOfLatestToast() == "Already checking…") a.bridge.checkUpdate()
            Thread.sleep(20)
            idle()
        }
        assertTrue(ShadowToast.shownToastCount() >= 2)
        assertTrue(ShadowToast.showedToast("Checking for updates…"))
        assertEquals("Couldn't check for updates. Check your connection.", ShadowToast.getTextOfLatestToast())
    }
}
