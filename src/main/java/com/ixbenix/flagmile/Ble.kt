/*
 * Bridges a script page to Bluetooth Low Energy sensors. Each public call posts its work onto the
 * main looper and answers later through reply with the caller's id. request runs a filtered scan
 * inside a chooser dialog and caches the device that is picked. connect opens a GATT connection
 * whose id is answered after service discovery or on failure. notify and read share a
 * one-at-a-time queue: an op stays busy until its GATT callback, or failPending on disconnect,
 * calls next. Changed values and lost links reach the page as script strings through push.
 */
package com.ixbenix.flagmile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.widget.ArrayAdapter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Generic BLE bridge. Talks to whatever sensor the user picks in a chooser dialog:
// scan, connect + discover, notify-subscribe, read, disconnect, over the GATT client.
// Multi-device (keyed by address); notify/read operations run one at a time through a queue.
class Ble(
    private val act: Activity,
    private val requestPerms: (perms: Array<String>, cb: (Boolean) -> Unit) -> Unit,
    private val reply: (id: Int, ok: Boolean, data: String) -> Unit,
    private val push: (js: String) -> Unit,
) {
    /**
     * The maps, the queue and busy are read and written only inside tasks posted here, so they
     * need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null on hardware without Bluetooth; request and chooser answer with a failure instead of
     * scanning.
     */
    private val adapter: BluetoothAdapter? =
        (act.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private val devices = HashMap<String, BluetoothDevice>()       // scanned, by address
    private val gatts = HashMap<String, BluetoothGatt>()           // live connections, by address
    /**
     * Address to the id of a connect call not yet answered. Whether an entry exists decides, on a
     * non-connected state change, between a failed connect reply and a bleGone push.
     */
    private val connectIds = HashMap<String, Int>()
    private val queue = ArrayDeque<() -> Unit>()
    /**
     * True from when pump starts an op until next clears it, so at most one descriptor write or
     * read is outstanding across all devices.
     */
    private var busy = false
    /**
     * Address to the id of the notify op waiting for onDescriptorWrite; because the queue runs one
     * op at a time, this map and pendingRead together hold at most one entry.
     */
    private val pendingDesc = HashMap<String, Int>()
    private val pendingRead = HashMap<String, Int>()

    private var dialog: AlertDialog? = null
    private var scanCb: ScanCallback? = null

    /**
     * API 31 and later use the scan and connect permissions; earlier versions need fine location
     * to scan.
     */
    private fun perms(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Like every public method here, returns only whether the task was posted; the outcome arrives
     * through reply.
     */
    fun request(id: Int, servicesJson: String): Boolean = main.post {
        val ad = adapter
        if (ad == null || !ad.isEnabled) { reply(id, false, "Bluetooth is off"); return@post }
        requestPerms(perms()) { ok -> if (ok) chooser(id, servicesJson) else reply(id, false, "Permission denied") }
    }

    /**
     * servicesJson is a JSON array of UUID strings, one scan filter each, so only devices
     * advertising a listed service show up.
     */
    private fun chooser(id: Int, servicesJson: String) {
        val ad = adapter ?: return reply(id, false, "Bluetooth unavailable")
        val scanner = ad.bluetoothLeScanner ?: return reply(id, false, "Bluetooth unavailable")
        val arr = JSONArray(servicesJson)
        val filters = (0 until arr.length()).map { ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(UUID.fromString(arr.getString(it)))).build() }
        val found = ArrayList<ScanResult>()
        // Tells a pick apart from cancel, back or an outside tap, since the dismiss listener runs
        // in every case.
        var picked = false
        val pickAdapter = object : ArrayAdapter<String>(act, android.R.layout.simple_list_item_1) {}

        val cb = object : ScanCallback() {
            override fun onScanResult(cbType: Int, result: ScanResult) {
                // A repeated address replaces its entry, so each device is listed once with its
                // latest signal strength. The list is then sorted strongest first and the adapter
                // rebuilt from it, which keeps row positions equal to indices in found.
                val i = found.indexOfFirst { it.device.address == result.device.address }
                if (i >= 0) found[i] = result else found.add(result)
                pickAdapter.clear()
                found.sortByDescending { it.rssi }
                pickAdapter.addAll(found.map { r ->
                    val name = r.device.name ?: r.scanRecord?.deviceName ?: "Sensor"
                    "$name  ·  ${r.device.address}"
                })
            }
        }
        // Kept so stopChooser can stop this scan, and so a second stop does nothing.
        scanCb = cb
        val picker = AlertDialog.Builder(act)
            .setTitle("Choose a sensor · looking nearby…")
            .setAdapter(pickAdapter) { _, which ->
                picked = true
                stopChooser(scanner)
                // which indexes found directly because the adapter rows were built from found in
                // the same order.
                val r = found[which]
                // Cached so connect finds this device by address.
                devices[r.device.address] = r.device
                reply(id, true, JSONObject()
                    .put("id", r.device.address)
                    .put("name", r.device.name ?: r.scanRecord?.deviceName ?: "Sensor").toString())
            }
            .setNegativeButton("Cancel") { _, _ -> }
            .setOnDismissListener {
                // Also runs after a pick, because choosing a row dismisses the dialog; scanCb is
                // already null then, and picked suppresses a second reply.
                stopChooser(scanner)
                if (!picked) reply(id, false, "No device selected")
            }.create()
        dialog = picker
        picker.show()
        // If startScan throws, dismissing the dialog makes its listener answer "No device
        // selected".
        try { scanner.startScan(filters, ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb) }
        catch (_: Throwable) { picker.dismiss() }
    }

    private fun stopChooser(scanner: BluetoothLeScanner) {
        scanCb?.let { try { scanner.stopScan(it) } catch (_: Throwable) {} }
        scanCb = null
    }

    /**
     * Uses the device cached by the chooser, or otherwise builds one from the address through the
     * adapter.
     */
    fun connect(id: Int, addr: String): Boolean = main.post {
        val device = devices[addr] ?: adapter?.getRemoteDevice(addr)
            ?: return@post reply(id, false, "Unknown device")
        requestPerms(perms()) { ok ->
            if (!ok) { reply(id, false, "Permission denied"); return@requestPerms }
            // Any earlier connection to this address is closed before the new one replaces it. A
            // closed gatt sends no callback, so an op waiting on it is failed here.
            gatts.remove(addr)?.let { try { it.disconnect(); it.close() } catch (_: Throwable) {} }
            failPending(addr)
            // Stored before connectGatt so the callback can find it; the id is answered by
            // onServicesDiscovered or by a failed state change.
            connectIds[addr] = id
            gatts[addr] = device.connectGatt(act, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    fun disconnect(addr: String): Boolean = main.post {
        // After close no state callback arrives, so the page gets no bleGone push for a disconnect
        // it asked for.
        gatts.remove(addr)?.let { try { it.disconnect(); it.close() } catch (_: Throwable) {} }
        failPending(addr)
    }

    /** Fails the op waiting on a gatt that will send no more callbacks, and releases the queue. */
    private fun failPending(addr: String) {
        // next runs only when an op belonging to this address was waiting, so an op for another
        // device keeps the queue busy.
        pendingDesc.remove(addr)?.let { reply(it, false, "Disconnected"); next() }
        pendingRead.remove(addr)?.let { reply(it, false, "Disconnected"); next() }
    }

    fun destroy(): Boolean = main.post { stopAll() }

    private fun stopAll() {
        // Dismissing the chooser runs its listener, which stops the scan and answers the open
        // request.
        dialog?.dismiss()
        gatts.values.forEach { try { it.disconnect(); it.close() } catch (_: Throwable) {} }
        gatts.clear()
    }

    private fun enqueue(op: () -> Unit) { queue.add(op); pump() }
    /**
     * Starts the head op only when idle; every op must end in next, directly on failure or later
     * through its GATT callback, or the queue stalls.
     */
    private fun pump() {
        if (busy) return
        val head = queue.removeFirstOrNull() ?: return
        busy = true; head()
    }
    /**
     * Posted rather than run directly, so the next op starts after the current callback returns
     * instead of nested inside it.
     */
    private fun next() { busy = false; main.post { pump() } }

    /**
     * Null when there is no connection, services are not yet discovered or either UUID is absent;
     * UUID.fromString throws on malformed text.
     */
    private fun ch(addr: String, svc: String, chr: String): BluetoothGattCharacteristic? =
        gatts[addr]?.getService(UUID.fromString(svc))?.getCharacteristic(UUID.fromString(chr))

    // Does this sensor expose the given characteristic?
    fun has(id: Int, addr: String, svc: String, chr: String): Boolean =
        main.post { reply(id, ch(addr, svc, chr) != null, "") }

    fun notify(id: Int, addr: String, svc: String, chr: String): Boolean = main.post {
        enqueue {
            val g = gatts[addr]; val c = ch(addr, svc, chr)
            // Indication is used only when notify is missing and indicate is present. Example: a
            // characteristic with both flags gives useIndicate false, so notifications are used.
            val useIndicate = c != null && (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                              (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            val enableable =
                c != null && (c.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                              BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
            val desc = c?.getDescriptor(CCCD)
            if (g == null || c == null || !enableable || desc == null) {
                reply(id, false, "Notifications not supported"); next(); return@enqueue
            }
            // Turns on local delivery to onCharacteristicChanged; the descriptor write then tells
            // the sensor to start sending.
            g.setCharacteristicNotification(c, true)
            // Set before the write so onDescriptorWrite can find the id; busy stays true until
            // then.
            pendingDesc[addr] = id
            val value = if (useIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // From API 33 writeDescriptor returns a status code. Older versions set the value on the
            // descriptor and return a boolean.
            val sent = if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(desc, value) == BluetoothStatusCodes.SUCCESS
                       else { @Suppress("DEPRECATION") run { desc.value = value; g.writeDescriptor(desc) } }
            if (!sent) { pendingDesc.remove(addr); reply(id, false, "Could not subscribe"); next() }
        }
    }

    fun read(id: Int, addr: String, svc: String, chr: String): Boolean = main.post {
        enqueue {
            val g = gatts[addr]; val c = ch(addr, svc, chr)
            if (g == null || c == null) { reply(id, false, "Not available"); next(); return@enqueue }
            // Recorded before the request so readDone can match the result to this call.
            pendingRead[addr] = id
            if (!g.readCharacteristic(c)) { pendingRead.remove(addr); reply(id, false, "Read failed"); next() }
        }
    }

    /**
     * Shared by every connection; each event is routed by the address of its gatt's device.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            val addr = addrOf(g)
            main.post {
                // The connect id is answered only after discovery, since characteristics cannot be
                // looked up before it.
                if (state == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
                else {
                    // A waiting connect id means the attempt itself failed; otherwise an
                    // established link was lost and the page is told through bleGone.
                    connectIds.remove(addr)?.let { reply(it, false, "Connection failed") }
                        ?: push("""window.__bp&&__bp.bleGone('$addr')""")
                    // The identity check keeps a newer gatt, opened by a later connect to the same
                    // address, from being removed by the old one's callback.
                    if (gatts[addr] === g) gatts.remove(addr)
                    try { g.close() } catch (_: Throwable) {}
                    failPending(addr)
                }
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                // Only the first discovery after a connect replies; any later discovery finds no
                // id.
                connectIds.remove(addrOf(g))?.let {
                    reply(it, status == BluetoothGatt.GATT_SUCCESS,
                        if (status == BluetoothGatt.GATT_SUCCESS) "" else "Service discovery failed")
                }
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post { pendingDesc.remove(addrOf(g))?.let { reply(it, status == BluetoothGatt.GATT_SUCCESS, ""); next() } }
        }
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Below API 33 the value comes from the characteristic itself, with a missing value
            // sent as an empty array.
            if (Build.VERSION.SDK_INT < 33) readDone(g, c, c.value ?: ByteArray(0), status)
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            readDone(g, c, value, status)
        }
        // Data goes out as base64 without line breaks, even when status reports a failure.
        private fun readDone(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) {
            main.post {
                pendingRead.remove(addrOf(g))?.let {
                    reply(it, status == BluetoothGatt.GATT_SUCCESS,
                        Base64.encodeToString(v, Base64.NO_WRAP)); next()
                }
            }
        }
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // An event with a null value is dropped.
            if (Build.VERSION.SDK_INT < 33) emit(g, c, c.value ?: return)
        }
        // Unlike the other callbacks this is not posted to main, so push runs on the callback's
        // thread.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = emit(g, c, value)
    }

    private fun addrOf(g: BluetoothGatt) = g.device.address
    private fun uuidText(u: UUID) = u.toString()
    private fun emit(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) {
        // The script does nothing when window.__bp is missing; its arguments are address, service
        // UUID, characteristic UUID and base64 data.
        val js = """window.__bp&&__bp.bleValue('${addrOf(g)}','${uuidText(c.service.uuid)}','${uuidText(c.uuid)}','${Base64.encodeToString(v, Base64.NO_WRAP)}')"""
        push(js)
    }

    companion object {
        /**
         * Descriptor that notify writes to switch on notifications or indications.
         */
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Lets callers check for BLE hardware before building a Ble.
         */
        fun available(ctx: Context) = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }
}
