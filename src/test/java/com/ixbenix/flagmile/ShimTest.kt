/*
 * Runs the shim text from Polyfill.script in Rhino against a fake BeepsterNative whose methods
 * push "name arg arg" strings onto calls. The test then acts as the native side by calling the
 * __bp functions and checks what the page's handlers pushed onto log. Native requests carry ids
 * counting up from 1, and __bp.reply(id, ok, payload) settles the one with that id. Each test has
 * its own Context, entered when the fields are set up and exited after the test.
 */
package com.ixbenix.flagmile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mozilla.javascript.Context

/** The page shim in a JavaScript engine, against a BeepsterNative that records the page's calls. */
class ShimTest {
    /**
     * The ES6 language level makes standard objects such as Promise, which the shim's APIs return,
     * available.
     */
    private val cx = Context.enter().apply { languageVersion = Context.VERSION_ES6 }
    private val scope = cx.initStandardObjects()

    @After fun exit() = Context.exit()

    /**
     * Draining microtasks after each evaluation lets every settled promise step run, so the next
     * native call is visible before the test checks it.
     */
    private fun js(code: String): Any? = cx.evaluateString(scope, code, "page", 1, null).also { cx.processMicrotasks() }
    /**
     * A JavaScript array comes back through a '|'-joined string, so an item containing '|' would
     * split into two.
     */
    private fun list(name: String) = (js("$name.join('|')") as String).split('|')
    private fun lastCall() = list("calls").last()

    private fun load(sr: Boolean = true, ble: Boolean = true) {
        js("""var window=this, navigator={language:'en-GB'}, calls=[], log=[], BeepsterNative={};
            function atob(s){return String(new java.lang.String(java.util.Base64.getDecoder().decode(s),'ISO-8859-1'))}
            ['bleRequest','bleConnect','bleHas','bleNotify','bleRead','bleDisconnect','srStart','srStop','srAbort','battery']
              .forEach(function(m){BeepsterNative[m]=function(){calls.push([m].concat([].slice.call(arguments)).join(' '))}});""")
        // With sr or ble false, the last test shows the shim leaves speech recognition or
        // navigator.bluetooth undefined, while getBattery is still defined.
        js(Polyfill.script(sr, ble))
    }

    @Test fun bluetoothRoundTrip() {
        load()
        val hr = "0000180d-0000-1000-8000-00805f9b34fb"
        val hrm = "00002a37-0000-1000-8000-00805f9b34fb"
        js("""navigator.bluetooth.requestDevice({filters:[{services:[0x180d]}]}).then(function(d){
              log.push('device '+d.id+' '+d.name);
              d.addEventListener('gattserverdisconnected',function(){log.push('gone '+d.gatt.connected)});
              return d.gatt.connect()})
            .then(function(g){log.push('connected '+g.connected);return g.getPrimaryService(0x180d)})
            .then(function(s){return s.getCharacteristic('00002A37-0000-1000-8000-00805F9B34FB')})
            .then(function(c){window.hrm=c;c.oncharacteristicvaluechanged=function(e){log.push('value '+e.target.value.getUint8(1))};
              return c.startNotifications()})
            .then(function(c){return c.readValue()})
            .then(function(v){log.push('read '+v.byteLength+' '+v.getUint8(0));return hrm.readValue()})
            .catch(function(e){log.push('error '+e.message)})""")
        // The short service number 0x180d is sent as the full lowercase UUID, inside a JSON array.
        assertEquals("bleRequest 1 [\"$hr\"]", lastCall())
        js("""__bp.reply(1,true,'{"id":"AA","name":"HRM"}')""")
        assertEquals("bleConnect 2 AA", lastCall())
        js("__bp.reply(2,true,'')")
        // The characteristic was given in upper case but is sent lowercased. Nothing was sent for
        // getPrimaryService, so the service is checked together with the characteristic.
        assertEquals("bleHas 3 AA $hr $hrm", lastCall())
        js("__bp.reply(3,true,'')")
        assertEquals("bleNotify 4 AA $hr $hrm", lastCall())
        js("__bp.reply(4,true,'')")
        // The notified payload's second byte reaches the handler as 72. The first readValue then
        // sends bleRead 5.
        js("__bp.bleValue('AA','$hr','$hrm','AEg=')")
        assertEquals("bleRead 5 AA $hr $hrm", lastCall())
        js("__bp.reply(5,true,'ZA==')")
        assertEquals("bleRead 6 AA $hr $hrm", lastCall())
        // A failed reply rejects with its payload as the message, which ends the chain at catch.
        js("__bp.reply(6,false,'Read failed')")
        // bleGone fires gattserverdisconnected with gatt.connected already false.
        js("__bp.bleGone('AA')")
        assertEquals(listOf("device AA HRM", "connected true", "value 72", "read 1 100", "error Read failed", "gone false"), list("log"))
    }

    @Test fun missingCharacteristicAndDisconnect() {
        load()
        js("""navigator.bluetooth.requestDevice({}).then(function(d){window.d=d;
              d.ongattserverdisconnected=function(){log.push('disconnected')};return d.gatt.connect()})
            .then(function(g){return g.getPrimaryService(0x180f)}).then(function(s){return s.getCharacteristic(0x2a19)})
            .catch(function(e){log.push(e.message)})""")
        // An empty filter object sends an empty service list.
        assertEquals("bleRequest 1 []", lastCall())
        js("""__bp.reply(1,true,'{"id":"BB","name":"Sensor"}')""")
        js("__bp.reply(2,true,'')")
        // A failed reply with an empty payload gets a message built from the characteristic's full
        // UUID.
        js("__bp.reply(3,false,'')")
        // The second disconnect adds no second 'disconnected' entry to the log.
        js("d.gatt.disconnect();d.gatt.disconnect()")
        assertEquals("bleDisconnect BB", lastCall())
        assertEquals(listOf("No characteristic 00002a19-0000-1000-8000-00805f9b34fb", "disconnected"), list("log"))
    }

    @Test fun speechEvents() {
        load()
        js("""var r=new webkitSpeechRecognition();r.lang='de-DE';r.interimResults=true;r.continuous=true;
            r.onresult=function(e){var x=e.results[e.resultIndex];log.push((x.isFinal?'final ':'interim ')+x[0].transcript)};
            r.onerror=function(e){log.push('error '+e.error)};
            r.addEventListener('end',function(){log.push('end')});
            r.start()""")
        // lang, interimResults and continuous are passed to srStart in that order.
        assertEquals("srStart de-DE true true", lastCall())
        js("""__bp.speech('result','hal',false);__bp.speech('result','hallo',true);__bp.speech('error','network',false);
            __bp.speech('end','',false);__bp.speech('result','late',true)""")
        // resultIndex points at the newest result. After 'end', the late result reaches no
        // handler.
        assertEquals(listOf("interim hal", "final hallo", "error network", "end"), list("log"))
        js("r.stop();r.abort();new SpeechRecognition().start()")
        // Defaults come from navigator.language, with interimResults and continuous both false.
        assertEquals(listOf("srStop", "srAbort", "srStart en-GB false false"), list("calls").takeLast(3))
    }

    @Test fun batteryLevelAndChanges() {
        load()
        js("""navigator.getBattery().then(function(b){log.push(b.level+' '+b.charging);
            b.onlevelchange=function(){log.push('level '+b.level)};
            b.addEventListener('chargingchange',function(){log.push('charging '+b.charging)})})""")
        // getBattery makes exactly one native call, and it carries no arguments.
        assertEquals(listOf("battery"), list("calls"))
        // The first report resolves the promise, with 45 becoming level 0.45. The second changes
        // both level and charging, so both change events fire.
        js("__bp.battery(45,true)")
        js("__bp.battery(44,false)")
        assertEquals(listOf("0.45 true", "level 0.44", "charging false"), list("log"))
    }

    @Test fun onlyTheAvailableFeatures() {
        load(sr = false, ble = false)
        assertEquals("undefined undefined function", js("typeof navigator.bluetooth+' '+typeof webkitSpeechRecognition+' '+typeof navigator.getBattery"))
    }
}
