/*
 * Bridges a ring SDK (LmAPILite) to a JavaScript module. Async functions issue SDK commands, and
 * the SDK's listener objects answer in one of two ways: they settle a stored Promise, or they send
 * onMeasurement events. Each one-shot query (battery, version, capabilities) keeps its pending
 * promise in a field and rejects a second caller with ERR_RING_BUSY while that field is set. Each
 * also posts a timeout on the main-looper handler, and whichever of callback or timeout runs first
 * clears the field. Measurements share one measuring flag, so only one runs at a time. ensureInit
 * must run before any SDK call, because it builds the listeners the callbacks go through.
 */
package app.alvovo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lm.sdk.BLEService
import com.lm.sdk.LmAPILite
import com.lm.sdk.lmApiInter.IBatteryListenerLite
import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite
import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite
import com.lm.sdk.lmApiInter.IHeartListenerLite
import com.lm.sdk.lmApiInter.ITempListenerLite
import com.lm.sdk.mode.SystemControlLiteBean
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean

class AlvoVoModule : Module() {
    /**
     * Every module timeout is posted here, so removeCallbacks on this handler is what stops a
     * pending timeout from settling a promise the callback already settled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bleInited = false
    /**
     * Listener instances built once in ensureInit and reused for every run of their measurement,
     * so anything they store persists from one run into the next.
     */
    private var heartResult: IHeartListenerLite? = null
    private var bloodOxygenResult: IBloodOxygenListenerLite? = null
    private var temperatureResult: ITempListenerLite? = null
    private var findRingEnabled = false
    /**
     * Pending getVersion promise; non-null means a query is in flight and new callers are rejected
     * as busy until the callback or timeout clears it.
     */
    private var versionPromise: Promise? = null
    private var versionTimeout: Runnable? = null
    /**
     * Pending getCapabilities promise, settled by handleCapabilitiesFor or by CommandTimeout.
     */
    private var capabilitiesPromise: Promise? = null
    private var capabilitiesTimeout: Runnable? = null
    /**
     * Pending getBattery promise, settled by BatteryCallback or by RingBatteryTimeout.
     */
    private var batteryPromise: Promise? = null
    private var batteryTimeout: Runnable? = null
    /**
     * While true, the next appBind, appConnect or appRefresh callback is taken as the answer to
     * getCapabilities; while false, handleCapabilitiesFor ignores those callbacks.
     */
    private var readCapabilitiesOnBind = false
    /**
     * Shared by heart rate, blood oxygen, temperature and checkWearing: each start function
     * refuses to begin while it is true, and callbacks clear it on success, error or stop.
     */
    private var measuring = false
    /**
     * Finish runnable posted by TemperatureCallback.scheduleFinish; cleared when a final result,
     * an error or the runnable itself ends the run.
     */
    private var measureTimeout: Runnable? = null

    /**
     * Registers the JS-facing functions and two event names; all measurement output goes out as
     * onMeasurement, told apart by its type field (reading, progress, waveform, ibi, done, error).
     */
    override fun definition() =
        ModuleDefinition {
            Function("isMeasuring") {
                BLEService.isGetToken()
            }
            AsyncFunction("setEventQueue") { queue: String ->
                NativeCrashGuard.setQueue(queue)
            }
            Function("setGattError") { error: Int ->
                NativeCrashGuard.setGattError(error)
            }
            Events("onBindInfoChanged", "onMeasurement")

            // Initialises the SDK early if an activity already exists; ensureInit still runs init
            // on first use to cover the case where none did.
            OnCreate {
                appContext.currentActivity?.let {
                    LmAPILite.init(it.application)
                }
                Log.d("AlvoVoModule", "Module OnCreate")
            }

            AsyncFunction("open") Coroutine@{ promise: Promise ->
                ensureInit()
                // Falls back to the React context's activity; LmAPILite.OPEN needs an activity
                // instance and its class, so without either the promise is rejected with
                // ERR_NO_ACTIVITY.
                val activity = (appContext.currentActivity ?: appContext.reactContext?.currentActivity) ?: run {
                    promise.reject("ERR_NO_ACTIVITY", "无法打开蓝牙页：当前没有前台 Activity。", null)
                    return@Coroutine
                }

                // Any exception from OPEN becomes ERR_RING_OPEN_FAILED, carrying the exception's
                // message when it has one.
                runCatching {
                    LmAPILite.OPEN(activity, activity::class.java)
                    promise.resolve(null)
                }.onFailure {
                    promise.reject("ERR_RING_OPEN_FAILED", it.message ?: "无法打开戒指蓝牙页面。", it)
                }
            }

            AsyncFunction("getBindInfo") { -> }

            AsyncFunction("getCapabilities") Coroutine@{ promise: Promise ->
                ensureInit()
                if (capabilitiesPromise != null) {
                    promise.reject("ERR_RING_BUSY", "设备能力查询中，请稍候。", null)
                    return@Coroutine
                }
                // Capabilities arrive through the bind-refresh listener from ensureInit: the flag
                // plus BIND_MODE make the next bind, connect or refresh callback resolve this
                // promise via handleCapabilitiesFor.
                capabilitiesPromise = promise
                readCapabilitiesOnBind = true
                LmAPILite.BIND_MODE()
                // Cancels any leftover timeout before posting a new one, so at most one
                // CommandTimeout is queued.
                capabilitiesTimeout?.let { mainHandler.removeCallbacks(it) }
                val timeout = CommandTimeout(this@AlvoVoModule)
                capabilitiesTimeout = timeout
                // With no bind callback within 4000 ms, CommandTimeout rejects with
                // ERR_RING_CMD_TIMEOUT; readCapabilitiesOnBind stays true, so a late callback
                // clears it and then finds no promise.
                mainHandler.postDelayed(timeout, COMMAND_TIMEOUT_MS)
            }

            AsyncFunction("getBattery") Coroutine@{ promise: Promise ->
                ensureInit()
                if (batteryPromise != null) {
                    promise.reject("ERR_RING_BUSY", "电量查询中，请稍候。", null)
                    return@Coroutine
                }
                batteryPromise = promise
                // The battery listener is replaced on each call; only a status-0 report settles
                // the promise, and any other status leaves it for the timeout.
                LmAPILite.SET_BATTERY_CALL(BatteryCallback(this@AlvoVoModule))
                LmAPILite.DEVICE_BATTERY()
                batteryTimeout?.let { mainHandler.removeCallbacks(it) }
                val task = RingBatteryTimeout(this@AlvoVoModule)
                batteryTimeout = task
                mainHandler.postDelayed(task, COMMAND_TIMEOUT_MS)
            }

            AsyncFunction("getVersion") Coroutine@{ promise: Promise ->
                ensureInit()
                if (versionPromise != null) {
                    promise.reject("ERR_RING_BUSY", "版本查询中，请稍候。", null)
                    return@Coroutine
                }
                // The version is read by two chained GET_VERSION calls: the second is issued only
                // from inside the first one's callback.
                versionPromise = promise
                // Captured by both callbacks and by the timeout, so whatever arrived before the
                // timeout is what the timeout reports.
                var software = ""
                var hardware = ""
                LmAPILite.GET_VERSION(true) { sw, hw ->
                    software = sw.orEmpty()
                    if (hw.isNullOrEmpty().not()) {
                        // An empty or null hardware value from the first reply leaves hardware as
                        // it was.
                        hardware = hw
                    }
                    // A second query fills in whatever the first one left empty.
                    LmAPILite.GET_VERSION(false) { sw2, hw2 ->
                        if (hw2.isNullOrEmpty().not()) {
                            hardware = hw2
                        }
                        // The second reply's software is used only if the first gave none; e.g.
                        // first (sw "", hw "A") then (sw "B", hw "") gives software "B", hardware
                        // "A".
                        if (software.isEmpty() && sw2.isNullOrEmpty().not()) {
                            software = sw2
                        }
                        versionTimeout?.let { mainHandler.removeCallbacks(it) }
                        versionTimeout = null
                        // Resolving through the field makes this a no-op when the timeout has
                        // already settled and cleared it.
                        versionPromise?.resolve(
                            mapOf(
                                "software" to software,
                                "hardware" to hardware
                            )
                        )
                        versionPromise = null
                    }
                }

                versionTimeout?.let { mainHandler.removeCallbacks(it) }
                // On timeout, partial version info still resolves the promise.
                val timeout = Runnable {
                    versionTimeout = null
                    // Partial data still resolves: software from the first reply with no second
                    // reply gives hardware as an empty string. The promise rejects only if neither
                    // string is set after 4000 ms.
                    if (software.isNotEmpty() || hardware.isNotEmpty()) {
                        versionPromise?.resolve(
                            mapOf(
                                "software" to software,
                                "hardware" to hardware
                            )
                        )
                    } else {
                        versionPromise?.reject("ERR_RING_CMD_TIMEOUT", "查询版本超时", null)
                    }
                    versionPromise = null
                }
                versionTimeout = timeout
                mainHandler.postDelayed(timeout, COMMAND_TIMEOUT_MS)
            }

            AsyncFunction("startFindRing") Coroutine@{ promise: Promise ->
                ensureInit()
                findRingEnabled = true
                // Turns beeper and blue LED on with LED mode 0; the promise resolves right after
                // the SDK calls return.
                toggleFindRingFor(true)
                promise.resolve(null)
            }

            AsyncFunction("stopFindRing") { promise: Promise ->
                ensureInit()
                toggleFindRingFor(false)
                // findRingEnabled is cleared and the promise resolved on a later main-looper turn,
                // after the three off commands have been issued.
                mainHandler.post {
                    findRingEnabled = false
                    promise.resolve(null)
                }
            }

            AsyncFunction("checkWearing") { promise: Promise ->
                ensureInit()
                checkWearing(promise)
            }

            AsyncFunction("startHeartRate") { promise: Promise ->
                ensureInit()
                // Any running measurement, including a checkWearing in progress, blocks this
                // start.
                if (measuring) {
                    promise.reject("ERR_RING_BUSY", "血压测量中，无法同时开始血氧测量。", null)
                    return@AsyncFunction
                }
                measuring = true
                // Heart rate is taken through the SDK's BP measurement; the no-op stub is used
                // only when heartResult is null.
                LmAPILite.MEASURE_BP(heartResult ?: HeartCallbackStub())
                // Resolves as soon as the command is issued; readings arrive later as
                // onMeasurement events.
                promise.resolve(null)
            }

            AsyncFunction("stopHeartRate") { promise: Promise ->
                ensureInit()
                // Clears the flag right away rather than waiting for the stopHeart callback.
                LmAPILite.STOP_BP()
                measuring = false
                promise.resolve(null)
            }

            AsyncFunction("startBloodOxygen") { promise: Promise ->
                ensureInit()
                if (measuring) {
                    promise.reject("ERR_RING_BUSY", "血氧测量中，无法同时开始血压测量。", null)
                    return@AsyncFunction
                }
                measuring = true
                LmAPILite.MEASURE_SPO2(bloodOxygenResult ?: BloodOxygenCallbackStub())
                promise.resolve(null)
            }

            AsyncFunction("stopBloodOxygen") { promise: Promise ->
                ensureInit()
                LmAPILite.STOP_SPO2()
                measuring = false
                promise.resolve(null)
            }

            AsyncFunction("startTemperature") { promise: Promise ->
                ensureInit()
                if (measuring) {
                    promise.reject("ERR_RING_BUSY", "当前有测量进行中，无法开始体温测量。", null)
                    return@AsyncFunction
                }

                // Cancels a finish runnable left from an earlier temperature run so that it cannot
                // end this run 3 s later.
                measuring = true
                measureTimeout?.let { mainHandler.removeCallbacks(it) }
                measureTimeout = null

                LmAPILite.MEASURE_TEMPERATURE(temperatureResult ?: TemperatureCallback(this@AlvoVoModule))
                promise.resolve(null)
            }

            AsyncFunction("stopTemperature") { promise: Promise ->
                ensureInit()
                LmAPILite.STOP_TEMPERATURE()
                measuring = false
                promise.resolve(null)
            }
        }

    /**
     * Runs once per module: it initialises the SDK with whichever application context exists,
     * builds the three listeners and installs the bind-refresh listener that getCapabilities
     * relies on.
     */
    private fun ensureInit() {
        if (bleInited) return
        val context = appContext.currentActivity?.application ?: appContext.reactContext?.applicationContext
        if (context != null) {
            LmAPILite.init(context)
        }
        // Set even when no context was found, so SDK init is not retried on later calls.
        bleInited = true
        heartResult = createHeartCallback()
        bloodOxygenResult = createBloodOxygenCallback()
        temperatureResult = TemperatureCallback(this)
        LmAPILite.SET_BIND_CONNECT_REFRESH_LISTENER(BindRefreshCallback(this))
    }

    private fun emitEventFor(name: String, body: Map<String, Any?>) {
        sendEvent(name, body)
    }

    /**
     * Generic reading event; value is a Number so callers can pass Int or Double, e.g. a
     * temperature of 3650 arrives here as 36.5.
     */
    private fun buildValueEventFor(type: String, value: Number, extra: Number, progress: Int): Map<String, Any?> = mapOf("type" to type, "value" to value, "extra" to extra, "progress" to progress)

    /**
     * Summary event with type suffixed ":done"; timestamp is fixed at 0, progress at 100 and data
     * empty, and q2 defaults to 0 for runs that have none.
     */
    private fun buildDoneEventFor(
        type: String,
        heartRate: Int,
        hrv: Int,
        stress: Int,
        bodyTemperature: Int,
        q2: Int = 0
    ): Map<String, Any?> =
        mapOf(
            "type" to "$type:done",
            "heartRate" to heartRate,
            "hrv" to hrv,
            "stress" to stress,
            "bodyTemperature" to bodyTemperature,
            "q2" to q2,
            "timestamp" to 0,
            "progress" to 100,
            "data" to emptyList<Int>()
        )

    private fun buildErrorEventFor(
        type: String,
        code: Int,
        message: String?
    ): Map<String, Any?> = mapOf("type" to "$type:error", "errorCode" to code, "message" to message)

    /**
     * Temperature errors carry only a code; the temperature listener supplies no message.
     */
    private fun buildTemperatureErrorEventFor(code: Int): Map<String, Any?> = mapOf("type" to "temperature:error", "errorCode" to code)

    /**
     * Any bind, connect or refresh callback lands here; it answers getCapabilities only while
     * readCapabilitiesOnBind is set.
     */
    private fun handleCapabilitiesFor(bean: SystemControlLiteBean?) {
        if (!readCapabilitiesOnBind) {
            return
        }
        readCapabilitiesOnBind = false
        capabilitiesTimeout?.let { mainHandler.removeCallbacks(it) }
        capabilitiesTimeout = null
        // Flag and timeout are cleared before the promise is checked, so a callback after a
        // timeout just consumes the flag and returns.
        val promise = capabilitiesPromise ?: return
        val map =
            if (bean == null) {
                buildCapabilitiesFallback()
            } else {
                buildCapabilitiesMap(bean)
            }
        promise.resolve(map)
        capabilitiesPromise = null
    }

    /**
     * A null bean resolves an empty map rather than rejecting.
     */
    private fun buildCapabilitiesFallback(): Map<String, Any?> = emptyMap()

    /**
     * Only the bean's toString text is passed on, under the key raw.
     */
    private fun buildCapabilitiesMap(bean: SystemControlLiteBean): Map<String, Any?> = mapOf("raw" to bean.toString())

    /**
     * Turns a waveform callback into a waveform event tagged with the measurement mode; the first
     * argument goes out as flag.
     */
    private fun handleWaveformFor(
        modeName: String,
        first: Int,
        second: Int,
        text: String?,
        data: List<*>?
    ) {
        // Drops non-numeric elements and truncates the rest, e.g. [1.7, "x", 3] becomes [1, 3];
        // null data gives an empty list.
        val values = data.orEmpty().mapNotNull { (it as? Number)?.toInt() }
        // Progress comes from text when it parses as an integer, otherwise from second.
        val progress = text?.toIntOrNull() ?: second

        emitEventFor(
            "onMeasurement",
            mapOf(
                "type" to "waveform",
                "mode" to modeName,
                "flag" to first,
                "progress" to progress,
                "data" to values
            )
        )
    }

    /**
     * text holds whitespace-separated intervals; e.g. " 812 790.5 x " yields [812.0, 790.5].
     * Nothing is sent when no token parses, so null or blank text emits no event.
     */
    private fun handleRriFor(value: Int, rawIbiCount: Int, text: String?) {
        val values = text.orEmpty().trim()
            .split(Regex("\\s+"))
            .mapNotNull { it.toDoubleOrNull() }

        if (values.isEmpty()) {
            return
        }

        emitEventFor(
            "onMeasurement",
            mapOf(
                "type" to "ibi",
                "value" to value,
                "rawIbi" to values,
                "ibiCount" to rawIbiCount
            )
        )
    }

    /**
     * The on path uses LED mode 0 and the off path mode 2; both values go to the SDK as given.
     */
    private fun toggleFindRingFor(enable: Boolean) {
        if (enable) {
            LmAPILite.SET_BIP(true)
            LmAPILite.SET_BLUE_LED(true)
            LmAPILite.SET_LED_MODE(0)
        } else {
            LmAPILite.SET_BIP(false)
            LmAPILite.SET_BLUE_LED(false)
            LmAPILite.SET_LED_MODE(2)
        }
    }

    private fun createHeartCallback(): IHeartListenerLite = HeartRateCallback(this)

    private fun createBloodOxygenCallback(): IBloodOxygenListenerLite = BloodOxygenCallback(this)

    /**
     * Decides wearing by running a BP measurement. A heart rate of 25 to 220 resolves worn with
     * status OK, and error code 0 resolves NOT_WORN. Any other error, a stop, or 4000 ms without a
     * result resolves INDETERMINATE, so this promise never rejects.
     */
    private fun checkWearing(promise: Promise) {
        // compareAndSet lets exactly one of the listener paths or the timeout settle the promise.
        val finished = AtomicBoolean(false)
        // A handler private to this call, so removeCallbacksAndMessages(null) in finish cancels
        // only this call's timeout and leaves the module's other timeouts alone.
        val handler = Handler(Looper.getMainLooper())

        // Settles the promise once, whether the listener or the timeout comes first.
        fun finish(worn: Boolean, heartRate: Int, status: String) {
            if (!finished.compareAndSet(false, true)) return
            handler.removeCallbacksAndMessages(null)
            // The measurement is stopped on every outcome, including the worn case where the
            // result arrived mid-run.
            LmAPILite.STOP_BP()
            measuring = false
            promise.resolve(mapOf("worn" to worn, "heartRate" to heartRate, "status" to status))
        }

        // Holds the shared flag so start functions report busy until finish clears it.
        measuring = true
        LmAPILite.MEASURE_BP(object : IHeartListenerLite {
            override fun error(code: Int, message: String?) {
                if (code == 0) {
                    finish(false, 0, "NOT_WORN")
                    return
                }
                finish(false, 0, "INDETERMINATE")
            }

            override fun progress(progress: Int) = Unit

            override fun resultData(
                heartRate: Int,
                hrv: Int,
                stress: Int,
                temperature: Int
            ) {
                // Only a plausible heart rate counts as worn.
                if (25 <= heartRate && heartRate < 221) {
                    finish(true, heartRate, "OK")
                }
            }

            override fun rriData(value: Int, count: Int, text: String?) {
                // Interval and waveform data still go out as onMeasurement events while the check
                // runs.
                handleRriFor(value, count, text)
            }

            override fun stopHeart() {
                finish(false, 0, "INDETERMINATE")
            }

            override fun success() = Unit

            override fun waveformData(
                flag: Int,
                progress: Int,
                text: String?,
                data: MutableList<*>?
            ) {
                handleWaveformFor("heartRate", flag, progress, text, data)
            }
        })
        handler.postDelayed({ finish(false, 0, "INDETERMINATE") }, COMMAND_TIMEOUT_MS)
    }

    private class BatteryCallback(private val module: AlvoVoModule) : IBatteryListenerLite {
        override fun battery(status: Int, level: Int) {
            if (status == 0) {
                // The timeout is cancelled before the promise is resolved, so the timeout cannot
                // reject it afterwards.
                module.batteryTimeout?.let { module.mainHandler.removeCallbacks(it) }
                module.batteryTimeout = null
                module.batteryPromise?.resolve(level)
                module.batteryPromise = null
            }
        }

        /**
         * Pushed battery reports are ignored; only the queried reading settles getBattery.
         */
        override fun battery_push(status: Int, level: Int) = Unit
    }

    private class RingBatteryTimeout(private val module: AlvoVoModule) : Runnable {
        override fun run() {
            // Rejects only if BatteryCallback has not already cleared batteryPromise.
            module.batteryPromise?.reject("ERR_RING_BATTERY_TIMEOUT", "查询电量超时", null)
            module.batteryPromise = null
        }
    }

    private class CommandTimeout(private val module: AlvoVoModule) : Runnable {
        override fun run() {
            // Does not reset readCapabilitiesOnBind, so the next bind callback is still consumed
            // by handleCapabilitiesFor.
            module.capabilitiesPromise?.reject("ERR_RING_CMD_TIMEOUT", "查询设备能力超时", null)
            module.capabilitiesPromise = null
        }
    }

    private class BindRefreshCallback(private val module: AlvoVoModule) : IBindConnectRefreshListenerLite {
        override fun appBind(bean: SystemControlLiteBean?) {
            module.handleCapabilitiesFor(bean)
        }

        override fun appConnect(bean: SystemControlLiteBean?) {
            module.handleCapabilitiesFor(bean)
        }

        override fun appRefresh(bean: SystemControlLiteBean?) {
            module.handleCapabilitiesFor(bean)
        }
    }

    /**
     * Keeps the last positive value of each reading so success can report a summary even when the
     * final resultData carried zeros.
     */
    private class HeartRateCallback(private val module: AlvoVoModule) : IHeartListenerLite {
        private var heartRate = 0
        private var hrv = 0
        private var stress = 0
        private var temperature = 0
        private var lastProgress = -1

        override fun error(code: Int, message: String?) {
            module.measuring = false
            Log.w("AlvoVoModule", "measureHeartRate error code=$code msg=$message")
            // Code 0 sends a wearing event with value 0 before the heartRate:error event;
            // checkWearing likewise treats code 0 as NOT_WORN.
            if (code == 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("wearing", 0, 0, 0))
            }
            module.emitEventFor("onMeasurement", module.buildErrorEventFor("heartRate", code, message))
        }

        override fun progress(progress: Int) {
            // Ignore a reset to 0 right after completion.
            if (lastProgress == 100 && progress == 0) {
                return
            }
            lastProgress = progress
            module.emitEventFor("onMeasurement", module.buildValueEventFor("progress:heartRate", progress.toDouble(), 0, progress))
        }

        override fun resultData(
            heartRate: Int,
            hrv: Int,
            stress: Int,
            temperature: Int
        ) {
            Log.d("AlvoVoModule", "heart resultData: heart=$heartRate hrv=$hrv yali=$stress temp=$temperature")
            // Only positive values are stored, so a later zero cannot overwrite a good reading;
            // events are likewise sent only for positive values.
            if (heartRate > 0) {
                this.heartRate = heartRate
            }
            if (hrv > 0) {
                this.hrv = hrv
            }
            if (stress > 0) {
                this.stress = stress
            }
            if (temperature > 0) {
                this.temperature = temperature
            }
            if (heartRate > 0) {
                // The heartRate event carries the same call's hrv in its extra field.
                module.emitEventFor("onMeasurement", module.buildValueEventFor("heartRate", heartRate, hrv, 0))
            }
            if (hrv > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("hrv", hrv, 0, 0))
            }
            if (stress > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("stress", stress, 0, 0))
            }
            if (temperature > 0) {
                // The raw value is divided by 100, e.g. 3650 goes out as 36.5.
                module.emitEventFor("onMeasurement", module.buildValueEventFor("temperature", temperature / 100.0, 0, 0))
            }
        }

        override fun rriData(value: Int, count: Int, text: String?) {
            module.handleRriFor(value, count, text)
        }

        override fun stopHeart() {
            // A stop only clears the flag; no done event is sent.
            module.measuring = false
        }

        override fun success() {
            module.measuring = false
            // The done event uses the stored values, which may come from different resultData
            // calls.
            module.emitEventFor("onMeasurement", module.buildDoneEventFor("heartRate", heartRate, hrv, stress, temperature))
        }

        override fun waveformData(
            flag: Int,
            progress: Int,
            text: String?,
            data: MutableList<*>?
        ) {
            module.handleWaveformFor("heartRate", flag, progress, text, data)
        }
    }

    /**
     * Same pattern as HeartRateCallback for the SPO2 measurement, with q2 in place of hrv and
     * stress.
     */
    private class BloodOxygenCallback(private val module: AlvoVoModule) : IBloodOxygenListenerLite {
        private var q2 = 0
        private var heartRate = 0
        private var temperature = 0
        private var lastProgress = -1

        override fun error(code: Int, message: String?) {
            module.measuring = false
            Log.w("AlvoVoModule", "measureBloodOxygen error code=$code msg=$message")
            if (code == 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("wearing", 0, 0, 0))
            }
            module.emitEventFor("onMeasurement", module.buildErrorEventFor("bloodOxygen", code, message))
        }

        override fun progress(progress: Int) {
            // Ignore a reset to 0 right after completion.
            if (lastProgress == 100 && progress == 0) {
                return
            }
            lastProgress = progress
            module.emitEventFor("onMeasurement", module.buildValueEventFor("progress:bloodOxygen", progress.toDouble(), 0, progress))
        }

        /**
         * Readings here carry progress 100, while heart-rate readings use 0.
         */
        override fun resultData(heartRate: Int, q2: Int, temperature: Int) {
            Log.d("AlvoVoModule", "q2 resultData: heart=$heartRate q2=$q2 temp=$temperature")
            if (q2 > 0) {
                this.q2 = q2
            }
            if (heartRate > 0) {
                this.heartRate = heartRate
            }
            if (temperature > 0) {
                this.temperature = temperature
            }
            if (q2 > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("bloodOxygen", q2, 0, 100))
            }
            if (heartRate > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("heartRate", heartRate, 0, 100))
            }
            if (temperature > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("temperature", temperature / 100.0, 0, 100))
            }
        }

        override fun stopQ2() {
            module.measuring = false
        }

        override fun success() {
            module.measuring = false
            // hrv and stress are 0 in this summary, and q2 is filled from the stored value.
            module.emitEventFor("onMeasurement", module.buildDoneEventFor("bloodOxygen", heartRate, 0, 0, temperature, q2))
        }

        override fun waveformData(
            flag: Int,
            progress: Int,
            text: String?,
            data: MutableList<*>?
        ) {
            module.handleWaveformFor("bloodOxygen", flag, progress, text, data)
        }
    }

    /**
     * Readings come through testing (interim, repeated) or resultData (final). Each testing call
     * raises progress and restarts a 3 s finish timer. If no further reading arrives, the timer
     * sends the done event with the last positive value.
     */
    private class TemperatureCallback(private val module: AlvoVoModule) : ITempListenerLite {
        private var temperature = 0
        /**
         * Progress is ticks times 10, capped at 100: the 3rd call gives 30, and the 10th and later
         * give 100. ticks is never reset in this class.
         */
        private var ticks = 0

        // Finishes the measurement if no further reading arrives within 3 seconds.
        private fun scheduleFinish() {
            module.measureTimeout?.let { module.mainHandler.removeCallbacks(it) }
            val finish = Runnable {
                module.measureTimeout = null
                // Sends nothing if measuring was already cleared, e.g. by stopTemperature or
                // another measurement's callback.
                if (!module.measuring) {
                    return@Runnable
                }
                module.measuring = false
                module.emitEventFor("onMeasurement", module.buildDoneEventFor("temperature", 0, 0, 0, temperature))
            }
            module.measureTimeout = finish
            module.mainHandler.postDelayed(finish, 3000L)
        }

        override fun error(code: Int) {
            Log.w("AlvoVoModule", "measureTemperature error code=$code")
            // An error cancels the pending finish so no done event follows the error event.
            module.measureTimeout?.let { module.mainHandler.removeCallbacks(it) }
            module.measureTimeout = null
            module.measuring = false
            module.emitEventFor("onMeasurement", module.buildTemperatureErrorEventFor(code))
        }

        /**
         * A final reading ends the run at once. A non-positive value is still sent as a reading (0
         * goes out as 0.0), while the done event falls back to the last positive value seen by
         * testing.
         */
        override fun resultData(value: Int) {
            if (value > 0) {
                temperature = value
            }
            module.emitEventFor("onMeasurement", module.buildValueEventFor("temperature", value / 100.0, 0, 100))
            module.measureTimeout?.let { module.mainHandler.removeCallbacks(it) }
            module.measureTimeout = null
            module.measuring = false
            module.emitEventFor("onMeasurement", module.buildDoneEventFor("temperature", 0, 0, 0, if (value <= 0) temperature else value))
        }

        override fun testing(value: Int) {
            if (value > 0) {
                temperature = value
            }
            val progress = (++ticks * 10).coerceAtMost(100)
            module.emitEventFor("onMeasurement", module.buildValueEventFor("progress:temperature", progress.toDouble(), 0, progress))
            if (value > 0) {
                module.emitEventFor("onMeasurement", module.buildValueEventFor("temperature", value / 100.0, 0, progress))
            }
            scheduleFinish()
        }
    }

    /**
     * Listener that ignores every callback; passed to MEASURE_BP when heartResult is null.
     */
    private class HeartCallbackStub : IHeartListenerLite {
        override fun resultData(
            heartRate: Int,
            hrv: Int,
            stress: Int,
            temperature: Int
        ) = Unit

        override fun error(code: Int, message: String?) = Unit

        override fun rriData(value: Int, count: Int, text: String?) = Unit

        override fun progress(progress: Int) = Unit

        override fun waveformData(
            flag: Int,
            progress: Int,
            text: String?,
            data: MutableList<*>?
        ) = Unit

        override fun success() = Unit

        override fun stopHeart() = Unit
    }

    /**
     * Listener that ignores every callback; passed to MEASURE_SPO2 when bloodOxygenResult is null.
     */
    private class BloodOxygenCallbackStub : IBloodOxygenListenerLite {
        override fun resultData(heartRate: Int, q2: Int, temperature: Int) = Unit

        override fun error(code: Int, message: String?) = Unit

        override fun progress(progress: Int) = Unit

        override fun waveformData(
            flag: Int,
            progress: Int,
            text: String?,
            data: MutableList<*>?
        ) = Unit

        override fun success() = Unit

        override fun stopQ2() = Unit
    }

    companion object {
        /**
         * Timeout in ms for capabilities, battery, version and checkWearing; the temperature
         * finish timer uses its own 3000 ms.
         */
        private const val COMMAND_TIMEOUT_MS = 4000L
    }
}
