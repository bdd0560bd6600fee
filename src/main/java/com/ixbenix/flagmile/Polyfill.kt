/*
 * Builds, as one string, the JavaScript that joins the page to BeepsterNative. Calls that need an
 * answer go through call(), which stores the promise's resolve and reject under a rising id. The
 * native side later settles that promise with __bp.reply, and an unknown or already used id is
 * ignored. The first __bp.battery push creates the battery object and resolves any getBattery
 * waiters; later pushes fire events only on a change. Bluetooth devices and characteristics are
 * cached per address and per service-plus-characteristic key, so native value pushes find the
 * object the page holds, and speech pushes go to the recognizer that started last.
 */
package com.ixbenix.flagmile

/**
 * The page shim, evaluated at document start in our page. It defines window.__bp, which the native
 * side calls (answers to pending calls, battery, Bluetooth and speech pushes), and builds the web
 * APIs the page uses on top of BeepsterNative: navigator.getBattery, navigator.bluetooth (when
 * [ble]) and webkitSpeechRecognition (when [sr]).
 */
object Polyfill {
    /**
     * The raw string's only templates are $ble and $sr, which Kotlin writes in as true or false,
     * so each if block is kept or skipped by the page itself. full() pads a number to eight hex
     * digits before the base suffix: 0x180d gives '0000180d-0000-1000-8000-00805f9b34fb', the hr
     * string BridgeTest uses, while strings are only lowercased. Battery pushes arrive as
     * percentages and are divided by 100, so battery(90,true) sets level 0.9. getPrimaryService
     * resolves without a native call; only getCharacteristic asks bleHas, and a failure there
     * becomes a 'No characteristic' error.
     */
    fun script(sr: Boolean, ble: Boolean): String = """(function(){
var N=window.BeepsterNative,bp=window.__bp={},calls={},seq=0;
function def(o,k,v){Object.defineProperty(o,k,{value:v,configurable:true,writable:true})}
// Adds listeners and on* handlers to o; returns the function that fires an event on it.
function on(o){var L={};
o.addEventListener=function(t,f){(L[t]=L[t]||[]).push(f)};
o.removeEventListener=function(t,f){var a=L[t]||[],i=a.indexOf(f);if(i>=0)a.splice(i,1)};
return function(t,e){e=e||{};e.type=t;e.target=e.currentTarget=o;
if(typeof o['on'+t]==='function')o['on'+t](e);(L[t]||[]).slice().forEach(function(f){f.call(o,e)})}}
// A native call answered later through __bp.reply(id, ok, data).
function call(f){return new Promise(function(ok,no){var id=++seq;calls[id]=[ok,no];f(id)})}
bp.reply=function(id,ok,data){var c=calls[id];if(!c)return;delete calls[id];if(ok)c[0](data);else c[1](new Error(data))};

var bat=null,batFire,batWait=[];
bp.battery=function(p,ch){var l=p/100;
if(!bat){bat={level:l,charging:ch};batFire=on(bat);batWait.splice(0).forEach(function(f){f(bat)});return}
if(bat.level!==l){bat.level=l;batFire('levelchange')}
if(bat.charging!==ch){bat.charging=ch;batFire('chargingchange')}};
def(navigator,'getBattery',function(){return new Promise(function(ok){if(bat)ok(bat);else{batWait.push(ok);N.battery()}})});

if($ble){
var devs={};
// Ble takes full UUID strings; a 16-bit number becomes the Bluetooth base UUID as Web Bluetooth does.
function full(u){return typeof u==='number'?('0000000'+u.toString(16)).slice(-8)+'-0000-1000-8000-00805f9b34fb':String(u).toLowerCase()}
function view(b){var s=atob(b),a=new Uint8Array(s.length);for(var i=0;i<s.length;i++)a[i]=s.charCodeAt(i);return new DataView(a.buffer)}
function chr(e,s,c){var k=s+' '+c,x=e.chars[k];if(x)return x.o;
var o={uuid:c,value:null},id=e.d.id;e.chars[k]={o:o,fire:on(o)};
o.startNotifications=function(){return call(function(n){N.bleNotify(n,id,s,c)}).then(function(){return o})};
o.readValue=function(){return call(function(n){N.bleRead(n,id,s,c)}).then(function(b){return o.value=view(b)})};
return o}
function device(id,name){var e=devs[id];if(e)return e.d;
var d={id:id,name:name},g={device:d,connected:false};d.gatt=g;e=devs[id]={d:d,fire:on(d),chars:{}};
g.connect=function(){return call(function(n){N.bleConnect(n,id)}).then(function(){g.connected=true;return g})};
g.disconnect=function(){if(!g.connected)return;g.connected=false;N.bleDisconnect(id);e.fire('gattserverdisconnected')};
g.getPrimaryService=function(s){s=full(s);return Promise.resolve({uuid:s,device:d,isPrimary:true,getCharacteristic:function(c){c=full(c);
return call(function(n){N.bleHas(n,id,s,c)}).then(function(){return chr(e,s,c)},function(){throw new Error('No characteristic '+c)})}})};
return d}
bp.bleValue=function(a,s,c,b){var e=devs[a],x=e&&e.chars[s+' '+c];if(!x)return;x.o.value=view(b);x.fire('characteristicvaluechanged')};
bp.bleGone=function(a){var e=devs[a];if(!e||!e.d.gatt.connected)return;e.d.gatt.connected=false;e.fire('gattserverdisconnected')};
def(navigator,'bluetooth',{requestDevice:function(o){var s=[];
((o&&o.filters)||[]).forEach(function(f){(f.services||[]).forEach(function(u){s.push(full(u))})});
return call(function(n){N.bleRequest(n,JSON.stringify(s))}).then(function(j){j=JSON.parse(j);return device(j.id,j.name)})}});
}

if($sr){
var cur=null;
function Rec(){var r=this,fire=on(r);r.lang='';r.interimResults=false;r.continuous=false;
r.start=function(){cur=fire;N.srStart(r.lang||navigator.language||'',!!r.interimResults,!!r.continuous)};
r.stop=function(){N.srStop()};r.abort=function(){N.srAbort()}}
bp.speech=function(t,x,f){var fire=cur;if(!fire)return;
if(t==='result'){var r=[{transcript:x,confidence:1}];r.isFinal=f;fire('result',{resultIndex:0,results:[r]})}
else if(t==='error')fire('error',{error:x,message:x});
else if(t==='end'){cur=null;fire('end')}};
window.webkitSpeechRecognition=window.SpeechRecognition=Rec;
}
})();"""
}
