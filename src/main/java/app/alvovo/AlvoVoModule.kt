/*
 * Exposes a Bluetooth LE smart ring to JavaScript as an Expo module covering permissions,
 * scanning, connection, one-shot queries, settings commands, live measurements, history reads, and
 * waveform and RRI event streams. Each JS-facing AsyncFunction issues an SDK command and parks its
 * Promise in a field. An SDK callback later settles it, or a Runnable posted on mainHandler does
 * when no answer arrives. Each request kind keeps at most one pending promise, and a new request
 * rejects the previous one as superseded; history reads are the exception and refuse to start
 * while one is active. initSdk must succeed before any ring command, because it registers
 * connectionListener, which drives connectPromise and the onConnectionChange events. The measuring
 * flag is shared by every measurement and the wear check, so only one of them runs at a time.
 */
package app.alvovo

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.lm.sdk.BLEService
import com.lm.sdk.LmAPILite
import com.lm.sdk.LogicalApi
import com.lm.sdk.lmApiInter.IBatteryListenerLite
import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite
import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite
import com.lm.sdk.lmApiInter.IHeartListenerLite
import com.lm.sdk.lmApiInter.IResponseListenerLite
import com.lm.sdk.lmApiInter.ISystemControlListenerLite
import com.lm.sdk.lmApiInter.ITempListenerLite
import com.lm.sdk.mode.SystemControlLiteBean
import com.lm.sdk.utils.BLEUtils
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * AlvoVo 戒指 SDK 的 Expo Module（Android 侧）。
 */
class AlvoVoModule : Module() {

  /**
   * Timing constants. Every delay here is posted on mainHandler, and each one is cancelled by
   * removing the same Runnable instance that was posted.
   */
  private companion object {
    private const val TAG = "AlvoVoModule"
    private const val RING_TAG = "AlvoVo"
    /**
     * Deadline for a connect call, counted from the moment connectLockByBLE has been issued
     * without throwing.
     */
    private const val CONNECT_TIMEOUT_MS = 20_000L
    /**
     * Gap between the SDK reporting flag 7 and the module confirming the connection to JS. While
     * this gap is open, deferredConnect is non-null and further flag-7 reports are ignored.
     */
    private const val RING_DEFERRED_CONNECT_DELAY_MS = 700L
    // 历史同步静默窗口
    private const val HISTORY_QUIET_TIMEOUT_MS = 20_000L
  }

  /**
   * Shared main-looper handler for the connect, battery, version, capabilities, command and
   * history timers. Each field keeps the exact Runnable it posted, so removeCallbacks can cancel
   * that timer later.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Filled only by onLeScan and keyed by device.address as reported. connect looks the key up with
   * the caller's string unchanged, so an address in a different letter case misses the cache and
   * falls back to getRemoteDevice.
   */
  private val scannedDevices = ConcurrentHashMap<String, BluetoothDevice>()
  private val scanTimes = ConcurrentHashMap<String, Long>()  // 最后看到时间（epoch ms），connect 时判断缓存设备是否过期

  /**
   * The one outstanding connect call. It is resolved by the deferred confirmation task, rejected
   * by a connection failure that was not a deliberate reset, and rejected as superseded when a
   * newer connect begins.
   */
  internal var connectPromise: Promise? = null
  /**
   * Set only when the deferred confirmation runs, and cleared by disconnect or failure. connect
   * compares against it, ignoring case, to short-circuit a request for the ring that is already
   * connected.
   */
  @Volatile
  private var connectedAddress: String? = null
  /**
   * Address of the latest connect request. It is copied into connectedAddress when the
   * confirmation task fires, 700 ms after the SDK reports flag 7.
   */
  private var pendingAddress: String? = null

  /**
   * Battery, version and capabilities each have a separate promise and timeout pair, so these
   * queries do not supersede one another or the generic command slot.
   */
  internal var batteryPromise: Promise? = null
  internal var batteryTimeout: Runnable? = null
  internal var versionPromise: Promise? = null
  internal var versionTimeout: Runnable? = null
  internal var capabilitiesPromise: Promise? = null
  internal var capabilitiesTimeout: Runnable? = null

  // 单飞串行命令槽：同一时刻只挂起一条待回执命令，切换为新命令取消旧 promise
  private var commandPromise: Promise? = null
  /**
   * Holds the timeout Runnable of the pending command, so the next beginCommand or a matching
   * commandResult can cancel exactly that timer.
   */
  private var commandTimeout: Runnable? = null
  /**
   * Tag of the pending command. commandResult drops any callback whose kind differs, so a late
   * reply to a superseded or timed-out command cannot settle a newer promise.
   */
  private var commandKind: String? = null

  /**
   * Non-null while a history read is active. Unlike the other slots, a second readHistory is
   * rejected as busy instead of replacing this one.
   */
  internal var historyPromise: Promise? = null

  // 历史同步静默超时：20s 无新数据则以已缓冲的记录 resolve
  private var historyWatchdog: Runnable? = null
  /**
   * Records collected during one history read. The buffer is cleared at the start of each read,
   * and the watchdog resolves a copy of it.
   */
  internal val historyBuffer = mutableListOf<Map<String, Any>>()

  /**
   * Single busy flag for heart rate, blood oxygen, temperature and the wear check. Callers set it
   * after their checks pass. stopMeasure, disconnect, connection failure and finishWearCheck clear
   * it.
   */
  @Volatile
  internal var measuring = false
  /**
   * Gate read by emitRri and emitWaveform. When it is false, incoming RRI and waveform data are
   * dropped without emitting any event.
   */
  @Volatile
  private var waveformStreaming = false
  /**
   * Stored clamped to 0..255; for example, 300 becomes 255 and -5 becomes 0.
   */
  @Volatile
  private var waveformConfig = 0
  internal var connectTimeout: Runnable? = null
  /**
   * Measurement deadline. stopMeasure and disconnect cancel it through the same reference.
   */
  internal var measureTimeout: Runnable? = null

  /**
   * Pending connection confirmation. A non-null value means a flag-7 success has been accepted and
   * its 700 ms delay has not yet elapsed. connect, disconnect and failure cancel it.
   */
  private var deferredConnect: Runnable? = null

  /**
   * Set by disconnect and by connect when it switches rings. It is cleared by the next failure
   * callback or by an accepted flag-7 success, and it decides whether a failure rejects
   * connectPromise.
   */
  internal var resetting = false

  /**
   * Fixed listener instances passed to STOP_HEART and STOP_Q2 whenever a measurement is stopped.
   */
  private val heartRateListener = HeartCallbackStub()
  private val q2Listener = BloodOxygenCallbackStub()

  /**
   * The two init flags are tracked separately, so a retry completes whichever step is still
   * missing. initError is sticky: once set, every later initSdk rethrows it without trying again.
   */
  private var sdkInitialized = false
  private var listenerRegistered = false
  private var initError: Throwable? = null

  private var bleInited = false
  /**
   * Listener instances built in ensureInit and built anew at each start of their measurement,
   * so nothing they store carries from one run into the next.
   */
  private var heartResult: IHeartListenerLite? = null
  private var bloodOxygenResult: IBloodOxygenListenerLite? = null
  private var temperatureResult: ITempListenerLite? = null
  private var findRingEnabled = false
  private var bindInfo: SystemControlLiteBean? = null

  /**
   * Registers the JS-facing functions and six event names; all measurement output goes out as
   * onMeasurement, told apart by its type field (reading, progress, waveform, ibi, done, error).
   */
  override fun definition() = ModuleDefinition {
    Name("AlvoVo")

    Events("onScanResult", "onConnectionChange", "onMeasurement", "onWaveform", "onRri", "onBindInfoChanged")

    // Installs the crash guard with the host's context. ensureInit initialises the SDK with the
    // activity's application when an activity already exists and installs the listeners,
    // bind-refresh included. Init runs eagerly, but a failure here is only logged. Each later ring
    // call re-runs initSdk, which rethrows the cached error, so those calls reject with
    // ERR_RING_SDK_INIT.
    OnCreate {
      appContext.reactContext?.let { NativeCrashGuard.INSTANCE.install(it) }
      Log.d("AlvoVoModule", "Module OnCreate")
      ensureInit()
      try {
        initSdk()
      } catch (t: Throwable) {
        Log.e(RING_TAG, "SDK init failed on module create, ring features disabled", t)
      }
    }

    Function("isMeasuring") {
      measuring
    }
    AsyncFunction("setEventQueue") { queue: String ->
      NativeCrashGuard.INSTANCE.setQueue(queue)
    }
    Function("setGattError") { error: Int ->
      NativeCrashGuard.INSTANCE.setGattError(error)
    }

    AsyncFunction("open") { promise: Promise ->
      ensureInit()
      // Falls back to the React context's activity; LmAPILite.OPEN needs an activity
      // instance and its class, so without either the promise is rejected with
      // ERR_NO_ACTIVITY.
      val activity = (appContext.currentActivity ?: appContext.reactContext?.currentActivity) ?: run {
        promise.reject("ERR_NO_ACTIVITY", "无法打开蓝牙页：当前没有前台 Activity。", null)
        return@AsyncFunction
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

    AsyncFunction("getBindInfo") { -> bindInfo?.let { buildCapabilitiesMap(it) } }

    AsyncFunction("startFindRing") { promise: Promise ->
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

    AsyncFunction("startHeartRate") { promise: Promise ->
      ensureInit()
      // Any running measurement, including a checkWearing in progress, blocks this
      // start.
      if (measuring) {
        promise.reject("ERR_RING_BUSY", "血压测量中，无法同时开始血氧测量。", null)
        return@AsyncFunction
      }
      measuring = true
      heartResult = createHeartCallback()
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
      bloodOxygenResult = createBloodOxygenCallback()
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
      temperatureResult = TemperatureCallback(this@AlvoVoModule)

      LmAPILite.MEASURE_TEMPERATURE(temperatureResult ?: TemperatureCallback(this@AlvoVoModule))
      promise.resolve(null)
    }

    AsyncFunction("stopTemperature") { promise: Promise ->
      ensureInit()
      LmAPILite.STOP_TEMPERATURE()
      measuring = false
      promise.resolve(null)
    }

    OnDestroy {
      try {
        LmAPILite.removeWLSCmdListener(getReactContext())
      } catch (t: Throwable) {
        Log.w(RING_TAG, "removeWLSCmdListener failed", t)
      }
    }

    AsyncFunction("setCrashStage") { stage: String ->
      NativeCrashGuard.INSTANCE.setStage(stage)
    }

    // True only when every entry from requiredPermissions is granted for the current API level.
    AsyncFunction("hasPermissions") {
      requiredPermissions().all { ContextCompat.checkSelfPermission(getReactContext(), it) == PackageManager.PERMISSION_GRANTED }
    }

    // Only the missing permissions are requested. The call resolves true at once when nothing is
    // missing and false when the Expo permissions module is absent; otherwise
    // PermissionsResultListener settles it.
    AsyncFunction("requestPermissions") { promise: Promise ->
      val missing = ArrayList<String>()
      for (permission in requiredPermissions()) {
        if (ContextCompat.checkSelfPermission(getReactContext(), permission) != PackageManager.PERMISSION_GRANTED) {
          missing.add(permission)
        }
      }
      if (missing.isEmpty()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val permissions = appContext.permissions
      if (permissions == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      permissions.askForPermissions(PermissionsResultListener(promise), *missing.toTypedArray())
    }

    // Checks run in a fixed order: SDK init, Bluetooth on, then permissions. Stopping with the
    // same callback before starting makes a repeated call restart the scan. Results arrive later
    // as onScanResult events, and the promise resolves as soon as scanning is requested.
    AsyncFunction("startScan") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!isBluetoothEnabled()) {
        promise.reject("ERR_BLUETOOTH_OFF", "\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u5148\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6253\u5f00\u84dd\u7259", null)
        return@AsyncFunction
      }
      if (!checkBlePermissions()) {
        promise.reject("ERR_RING_PERMISSION", "\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6388\u4e88\u540e\u91cd\u8bd5", null)
        return@AsyncFunction
      }
      BLEUtils.stopLeScan(getReactContext(), scanCallback)
      BLEUtils.startLeScan(getReactContext(), scanCallback)
      promise.resolve(null)
    }

    // Errors are logged and swallowed, so stopScan always completes normally.
    AsyncFunction("stopScan") {
      try {
        BLEUtils.stopLeScan(getReactContext(), scanCallback)
      } catch (t: Throwable) {
        Log.w(TAG, "stopScan \u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t)
      }
    }

    // Runs the same three preconditions as startScan, then picks a device, replaces any pending
    // connect, issues the SDK connect and arms the 20 s timeout. The outcome is delivered later
    // through connectionListener.
    AsyncFunction("connect") { address: String, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!isBluetoothEnabled()) {
        promise.reject("ERR_BLUETOOTH_OFF", "\u624b\u673a\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u5148\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6253\u5f00\u84dd\u7259", null)
        return@AsyncFunction
      }
      if (!checkBlePermissions()) {
        promise.reject("ERR_RING_PERMISSION", "\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6388\u4e88\u540e\u91cd\u8bd5", null)
        return@AsyncFunction
      }
      // 已连上同一枚戒指：直接视为成功
      if (BLEService.isGetToken() && connectedAddress != null && connectedAddress.equals(address, ignoreCase = true)) {
        // Any earlier connect still waiting is resolved too, because the requested ring is already
        // up.
        connectPromise?.resolve(null)
        emitEventSafely("onConnectionChange", mapOf("state" to "connected"))
        promise.resolve(null)
        return@AsyncFunction
      }
      // 已连着另一枚戒指：先断开，随后的 failed 回调按复位处理
      if (BLEService.isGetToken()) {
        // resetting is set before disconnecting, so the failure callback this disconnect triggers
        // is absorbed instead of rejecting the new request.
        resetting = true
        BLEUtils.disconnectBLE(getReactContext())
        BLEUtils.setGetToken(false)
        mainHandler.postDelayed(ReconnectDelayTask(this@AlvoVoModule), 1500L)
      }
      val cached = scannedDevices[address]
      // 扫描缓存 5 分钟内有效，否则按地址重新取设备
      val device: BluetoothDevice = try {
        val seenAt = scanTimes[address]
        // A missing timestamp counts as 0, which makes the cached entry stale. For example, a
        // device seen 299,000 ms ago is reused, while one seen 300,000 ms ago is fetched again by
        // address.
        if (cached != null && System.currentTimeMillis() - (seenAt ?: 0L) < 300_000L) {
          cached
        } else {
          // getRemoteDevice throws IllegalArgumentException for a malformed address, which the
          // catch below turns into ERR_RING_ADDRESS.
          BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        }
      } catch (e: IllegalArgumentException) {
        promise.reject("ERR_RING_ADDRESS", "\u65e0\u6548\u7684\u84dd\u7259\u5730\u5740: $address", e)
        return@AsyncFunction
      } catch (e: SecurityException) {
        promise.reject("ERR_RING_PERMISSION", "\u7f3a\u5c11\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6388\u4e88\u540e\u91cd\u8bd5", e)
        return@AsyncFunction
      }
      // The previous caller is rejected before the new promise is stored. Any pending confirmation
      // is dropped so that an older success cannot resolve this request.
      pendingAddress = address
      connectPromise?.reject("ERR_RING_CONNECT_SUPERSEDED", "\u53d1\u8d77\u4e86\u65b0\u7684\u8fde\u63a5\u8bf7\u6c42\uff0c\u672c\u6b21\u8fde\u63a5\u5df2\u53d6\u6d88", null)
      connectPromise = promise
      deferredConnect?.let { mainHandler.removeCallbacks(it) }
      deferredConnect = null
      // Clears the SDK connecting flag before the new attempt; lmBleConnecting sets it to true
      // again once the SDK reports progress.
      BLEUtils.setConnecting(false)
      try {
        BLEUtils.connectLockByBLE(getReactContext(), device)
      } catch (t: Throwable) {
        // If the connect command itself throws, the slot is emptied and no timeout is armed, so
        // the promise is rejected only once, here.
        connectPromise = null
        BLEUtils.setConnecting(false)
        promise.reject("ERR_RING_CONNECT", "\u8fde\u63a5\u6307\u4ee4\u4e0b\u53d1\u5931\u8d25: ${t.message}", t)
        return@AsyncFunction
      }
      // Any earlier connect timeout is removed before the new one is posted, so at most one
      // connect deadline is pending.
      val timeout = ConnectTimeoutTask(this@AlvoVoModule)
      connectTimeout?.let { mainHandler.removeCallbacks(it) }
      connectTimeout = timeout
      mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
    }

    // Clears local state and cancels the measure, confirmation and connect timers before tearing
    // down the link. resetting makes the resulting failure callback skip the rejection path. The
    // disconnected event is emitted even if disconnectBLE throws.
    AsyncFunction("disconnect") {
      measuring = false
      connectedAddress = null
      pendingAddress = null
      measureTimeout?.let { mainHandler.removeCallbacks(it) }
      measureTimeout = null
      deferredConnect?.let { mainHandler.removeCallbacks(it) }
      deferredConnect = null
      connectTimeout?.let { mainHandler.removeCallbacks(it) }
      connectTimeout = null
      resetting = true
      try {
        BLEUtils.disconnectBLE(getReactContext())
      } catch (t: Throwable) {
        Log.w(TAG, "disconnect \u62c6\u94fe\u8def\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff0c\u7ee7\u7eed\u590d\u4f4d\u6807\u5fd7\uff09", t)
      }
      BLEUtils.setGetToken(false)
      BLEUtils.setConnecting(false)
      emitEventSafely("onConnectionChange", mapOf("state" to "disconnected"))
    }

    AsyncFunction("isBluetoothEnabled") { isBluetoothEnabled() }

    AsyncFunction("isConnected") { BLEService.isGetToken() }

    // Uses the same superseding pattern as connect: the old promise is rejected, the old timer
    // removed, and a 10 s RingBatteryTimeout posted before GET_BATTERY is sent.
    // BatteryCallback receives the module to reach batteryPromise.
    AsyncFunction("getBattery") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      batteryPromise?.reject("ERR_RING_BATTERY_SUPERSEDED", "\u53d1\u8d77\u4e86\u65b0\u7684\u7535\u91cf\u67e5\u8be2\uff0c\u672c\u6b21\u67e5\u8be2\u5df2\u53d6\u6d88", null)
      batteryPromise = promise
      batteryTimeout?.let { mainHandler.removeCallbacks(it) }
      val timeout = RingBatteryTimeout(this@AlvoVoModule)
      batteryTimeout = timeout
      mainHandler.postDelayed(timeout, 10_000L)
      LmAPILite.GET_BATTERY(0, BatteryCallback(this@AlvoVoModule))
    }

    // The timeout is armed before APP_CONNECT is sent. If sending throws, the timer is cancelled
    // and the promise rejected at once; otherwise the answer comes through onCapabilities.
    AsyncFunction("getCapabilities") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      capabilitiesPromise?.reject("ERR_RING_CMD_SUPERSEDED", "\u53d1\u8d77\u4e86\u65b0\u7684\u80fd\u529b\u67e5\u8be2\uff0c\u672c\u6b21\u5df2\u53d6\u6d88", null)
      capabilitiesPromise = promise
      capabilitiesTimeout?.let { mainHandler.removeCallbacks(it) }
      val timeout = CommandTimeout(this@AlvoVoModule)
      capabilitiesTimeout = timeout
      mainHandler.postDelayed(timeout, 10_000L)
      try {
        LmAPILite.APP_CONNECT(0L, CapabilitiesResponseListener(this@AlvoVoModule))
      } catch (t: Throwable) {
        capabilitiesTimeout?.let { mainHandler.removeCallbacks(it) }
        capabilitiesTimeout = null
        capabilitiesPromise?.reject("ERR_RING_CAPS", "\u67e5\u8be2\u8bbe\u5907\u80fd\u529b\u5931\u8d25: ${t.message}", t)
        capabilitiesPromise = null
      }
    }

    AsyncFunction("getVersion") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      versionPromise?.reject("ERR_RING_CMD_SUPERSEDED", "\u53d1\u8d77\u4e86\u65b0\u7684\u7248\u672c\u67e5\u8be2\uff0c\u672c\u6b21\u5df2\u53d6\u6d88", null)
      versionPromise = promise
      versionTimeout?.let { mainHandler.removeCallbacks(it) }
      // 回调与超时共用的两段版本信息
      val hardwareVersion = Ref.ObjectRef<String>()
      hardwareVersion.element = ""
      val firmwareVersion = Ref.ObjectRef<String>()
      firmwareVersion.element = ""
      val timeout = VersionTimeoutTask(this@AlvoVoModule, hardwareVersion, firmwareVersion)
      versionTimeout = timeout
      mainHandler.postDelayed(timeout, 12_000L)
      LmAPILite.GET_VERSION(true, VersionResponseListener(hardwareVersion, firmwareVersion, this@AlvoVoModule))
    }

    AsyncFunction("getBluetoothName") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // Uses the shared command slot; systemControlListener.readBlueToolName settles it.
      beginCommand("readBlueToolName", promise)
      LmAPILite.Get_BlueTooth_Name(systemControlListener)
    }

    AsyncFunction("setBluetoothName") { name: String, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // The limit counts UTF-8 bytes, not characters. Twenty ASCII letters pass, but seven CJK
      // characters take 21 bytes and are rejected. Whitespace is trimmed first, and a blank name
      // is refused.
      val trimmed = name.trim()
      if (trimmed.isEmpty()) {
        promise.reject("ERR_RING_NAME_EMPTY", "\u84dd\u7259\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", null)
        return@AsyncFunction
      }
      if (trimmed.toByteArray(Charsets.UTF_8).size > 20) {
        promise.reject("ERR_RING_NAME_TOO_LONG", "\u84dd\u7259\u540d\u79f0\u8fc7\u957f\uff08\u6700\u591a 20 \u5b57\u8282\uff09", null)
        return@AsyncFunction
      }
      beginCommand("setBlueToolName", promise)
      LmAPILite.Set_BlueTooth_Name(trimmed, systemControlListener)
    }

    AsyncFunction("getCollectionPeriod") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // Collection-period reads and writes are refused while any measurement or wear check holds
      // the measuring flag.
      if (measuring) {
        promise.reject("ERR_RING_BUSY", "\u6d4b\u91cf\u8fdb\u884c\u4e2d\uff0c\u6682\u4e0d\u53ef\u8bfb\u53d6\u91c7\u96c6\u5468\u671f", null)
        return@AsyncFunction
      }
      beginCommand("getCollection", promise)
      LmAPILite.GET_COLLECTION(systemControlListener)
    }

    AsyncFunction("setCollectionPeriod") { seconds: Int, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // The accepted range is inclusive, from 60 s to 14400 s (1 minute to 4 hours); 59 or 14401
      // is rejected.
      if (seconds < 60 || seconds > 14400) {
        promise.reject("ERR_RING_PERIOD_RANGE", "\u91c7\u96c6\u5468\u671f\u9700\u5728 60~14400 \u79d2\u4e4b\u95f4", null)
        return@AsyncFunction
      }
      if (measuring) {
        promise.reject("ERR_RING_BUSY", "\u6d4b\u91cf\u8fdb\u884c\u4e2d\uff0c\u6682\u4e0d\u53ef\u8bbe\u7f6e\u91c7\u96c6\u5468\u671f", null)
        return@AsyncFunction
      }
      beginCommand("setCollection", promise)
      LmAPILite.SET_COLLECTION(seconds, systemControlListener)
    }

    AsyncFunction("factoryReset") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // Factory reset gets a 15 s deadline instead of the default 10 s. The reset() callback
      // resolves the promise with true.
      beginCommand("reset", promise, 15_000L)
      LmAPILite.RESET(systemControlListener)
    }

    AsyncFunction("restartDevice") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // Restart resolves once the command is issued, without waiting for any reply from the ring.
      try {
        LmAPILite.SET_DEVICE_RESTART()
        promise.resolve(null)
      } catch (t: Throwable) {
        promise.reject("ERR_RING_RESTART", "\u91cd\u542f\u6307\u4ee4\u4e0b\u53d1\u5931\u8d25: ${t.message}", t)
      }
    }

    AsyncFunction("flashLed") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      // Starts find-ring feedback, then hands the promise to FindRingStopTask, which runs 3 s
      // later on mainHandler.
      tryFindRingFeedback(true)
      mainHandler.postDelayed(FindRingStopTask(this@AlvoVoModule, promise), 3000L)
    }

    AsyncFunction("measureHeartRate") { promise: Promise ->
      if (!checkReadyForMeasure(promise)) return@AsyncFunction
      measuring = true
      LmAPILite.GET_HEART_ROTA(0, 30, HeartRateMeasureListener(this@AlvoVoModule))
      promise.resolve(null)
    }

    AsyncFunction("measureBloodOxygen") { promise: Promise ->
      if (!checkReadyForMeasure(promise)) return@AsyncFunction
      measuring = true
      // Same flow as heart rate, with BloodOxygenMeasureListener receiving the results.
      LmAPILite.GET_HEART_Q2_WITH_TIME(1.toByte(), 30.toByte(), BloodOxygenMeasureListener(this@AlvoVoModule))
      promise.resolve(null)
    }

    AsyncFunction("measureTemperature") { promise: Promise ->
      if (!checkReadyForMeasure(promise)) return@AsyncFunction
      measuring = true
      LmAPILite.READ_TEMP(TemperatureMeasureListener(this@AlvoVoModule))
      promise.resolve(null)
    }

    // Clears the busy flag and the measure timer first, then sends both stop commands regardless
    // of which measurement is running. Failures are logged only.
    AsyncFunction("stopMeasure") {
      measuring = false
      measureTimeout?.let { mainHandler.removeCallbacks(it) }
      measureTimeout = null
      try {
        LmAPILite.STOP_HEART(heartRateListener)
        LmAPILite.STOP_Q2(q2Listener)
      } catch (t: Throwable) {
        Log.w(TAG, "stopMeasure \u4e0b\u53d1\u505c\u6b62\u6307\u4ee4\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t)
      }
    }

    // Never rejects for a disconnected or busy ring. It resolves with connected/wearing flags and
    // a reason string instead.
    AsyncFunction("checkWearing") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.resolve(mapOf("connected" to false, "wearing" to false, "reason" to "RING_NOT_CONNECTED"))
        return@AsyncFunction
      }
      if (measuring) {
        promise.resolve(mapOf("connected" to true, "wearing" to false, "reason" to "MEASURING"))
        return@AsyncFunction
      }
      measuring = true
      // 借一次短时心率测量判断佩戴，25s 未出结果按超时收尾
      val done = AtomicBoolean(false)
      // A dedicated handler lets finishWearCheck clear every pending message on it, including the
      // 25 s timeout, without touching mainHandler's other timers. done lets only the first of the
      // listener and the timeout settle the promise.
      val handler = Handler(Looper.getMainLooper())
      LmAPILite.GET_HEART_ROTA(0, 20, WearCheckListener(done, handler, this@AlvoVoModule, promise))
      handler.postDelayed(WearCheckTimeoutTask(done, handler, this@AlvoVoModule, promise), 25_000L)
    }

    // Touches only local gating state and sends nothing to the ring. Resolves with the new enabled
    // value.
    AsyncFunction("setWaveformStreaming") { enabled: Boolean, config: Int, promise: Promise ->
      waveformStreaming = enabled
      waveformConfig = config.coerceIn(0, 255)
      Log.d(TAG, "waveformStreaming=$enabled config=$waveformConfig")
      promise.resolve(enabled)
    }

    AsyncFunction("readHistory") { startTime: Long?, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "\u6212\u6307\u672a\u8fde\u63a5", null)
        return@AsyncFunction
      }
      if (historyPromise != null) {
        promise.reject("ERR_RING_BUSY", "\u5386\u53f2\u8bb0\u5f55\u8bfb\u53d6\u4e2d", null)
        return@AsyncFunction
      }
      // The watchdog is armed before READ_HISTORY is sent, so a ring that never answers still
      // resolves, with an empty list after 20 s. A null startTime becomes 0.
      historyBuffer.clear()
      historyPromise = promise
      historyWatchdog?.let { mainHandler.removeCallbacks(it) }
      armHistoryWatchdog()
      val since = startTime ?: 0L
      Log.d(RING_TAG, "readHistory: type=1(all) startTime=$since")
      LmAPILite.READ_HISTORY(1, since, HistoryResponseListener(this@AlvoVoModule))
    }

    // Never rejects. It resolves an empty list when there is no React context or when reading
    // throws.
    AsyncFunction("consumeNativeCrashLogs") { promise: Promise ->
      try {
        val context = appContext.reactContext
        if (context == null) {
          promise.resolve(emptyList<Any?>())
          return@AsyncFunction
        }
        promise.resolve(NativeCrashGuard.INSTANCE.readCrashLogs(context))
      } catch (t: Throwable) {
        Log.w(TAG, "\u8bfb\u53d6\u539f\u751f\u5d29\u6e83\u8bb0\u5f55\u5931\u8d25", t)
        promise.resolve(emptyList<Any?>())
      }
    }
  }

  /**
   * Registered with the SDK in initSdk. It turns SDK connection states into onConnectionChange
   * events and settles connectPromise.
   */
  private val connectionListener: IResponseListenerLite = object : IResponseListenerLite {
    override fun lmBleConnecting(flag: Int) {
      // Keeps the SDK connecting flag in step with reported progress; success and failure clear it
      // again.
      BLEUtils.setConnecting(true)
      emitEventSafely("onConnectionChange", mapOf(
        "state" to "connecting",
      ))
    }

    override fun lmBleConnectionSucceeded(flag: Int) {
      BLEUtils.setConnecting(false)
      // 状态 7 表示已拿到 token；延迟片刻再对外确认连接
      if (flag == 7 && deferredConnect == null && (!BLEUtils.isGetToken() || connectPromise != null)) {
        BLEUtils.setGetToken(true)
        resetting = false
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        connectTimeout = null
        deferredConnect?.let { mainHandler.removeCallbacks(it) }
        // The confirmation task reads pendingAddress when it runs, and it emits connected before
        // resolving the waiting promise.
        val task = Runnable {
          deferredConnect = null
          connectedAddress = pendingAddress
          emitEventSafely("onConnectionChange", mapOf("state" to "connected"))
          connectPromise?.resolve(null)
          connectPromise = null
        }
        deferredConnect = task
        mainHandler.postDelayed(task, RING_DEFERRED_CONNECT_DELAY_MS)
      }
    }

    override fun lmBleConnectionFailed(flag: Int) {
      // Every failure clears the token, the connecting flag, the address, any pending confirmation
      // and the measuring flag, then emits failed, whether or not a reset was in progress.
      BLEUtils.setGetToken(false)
      BLEUtils.setConnecting(false)
      connectedAddress = null
      deferredConnect?.let { mainHandler.removeCallbacks(it) }
      deferredConnect = null
      measuring = false
      emitEventSafely("onConnectionChange", mapOf("state" to "failed"))
      // 主动断开引起的 failed 只复位，不 reject connectPromise
      if (resetting) {
        resetting = false
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        connectTimeout = null
        return
      }
      // Only reached for an unexpected failure: the connect timer is cancelled and the waiting
      // caller is rejected.
      connectTimeout?.let { mainHandler.removeCallbacks(it) }
      connectTimeout = null
      connectPromise?.reject("ERR_RING_CONNECT", "戒指连接失败，请靠近戒指后重试", null)
      connectPromise = null
    }

    override fun timeOut(addr: String?) {
    }

    override fun saveData(address: String?) {
    }
  }

  /**
   * Routes each SDK reply to commandResult under a kind string matching the one passed to
   * beginCommand. A reply whose kind is not the pending one is dropped.
   */
  private val systemControlListener: ISystemControlListenerLite = object : ISystemControlListenerLite {
    override fun setCollection(success: Boolean) {
      commandResult("setCollection", success)
    }

    override fun getCollection(seconds: Int) {
      // 设置采集周期时 SDK 也经此回调应答
      if (commandKind == "setCollection") {
        commandResult("setCollection", true)
        return
      }
      commandResult("getCollection", seconds)
    }

    override fun setBlueToolName(success: Boolean) {
      commandResult("setBlueToolName", success)
    }

    // A null name becomes an empty string, and length is not used.
    override fun readBlueToolName(length: Int, name: String?) {
      commandResult("readBlueToolName", name ?: "")
    }

    override fun setSerialNum(success: Boolean) {
      commandResult("setSerialNum", success)
    }

    override fun getSerialNum(sn: String?) {
      commandResult("getSerialNum", sn ?: "")
    }

    // Reset carries no payload, so the factoryReset promise resolves with true.
    override fun reset() {
      commandResult("reset", true)
    }
  }

  /**
   * From Android 12 (API 31), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT in
   * addition to fine location; earlier versions need fine location only.
   */
  private fun requiredPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
  }

  private fun checkBlePermissions(): Boolean {
    val context = getReactContext()
    return requiredPermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
  }

  /**
   * False when there is no BluetoothManager or no adapter, as well as when the adapter is off.
   */
  private fun isBluetoothEnabled(): Boolean {
    val manager = getReactContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter?.isEnabled == true
  }

  /**
   * Idempotent. It returns at once when both steps have completed, and it rethrows a cached
   * failure. Any throw from init or listener registration is stored in initError and wrapped, so
   * later calls fail the same way.
   */
  private fun initSdk() {
    initError?.let { error ->
      throw IllegalStateException("\u6212\u6307 SDK \u521d\u59cb\u5316\u5931\u8d25: ${error.message}", error)
    }
    if (sdkInitialized && listenerRegistered) return
    try {
      if (!sdkInitialized) {
        LmAPILite.init(getReactContext().applicationContext as Application)
        LmAPILite.setDebug(true)
        sdkInitialized = true
      }
      if (!listenerRegistered) {
        LmAPILite.addWLSCmdListener(getReactContext(), connectionListener)
        listenerRegistered = true
      }
    } catch (e: Throwable) {
      initError = e
      throw IllegalStateException("\u6212\u6307 SDK \u521d\u59cb\u5316\u5931\u8d25: ${e.message}", e)
    }
  }

  /**
   * Turns an init failure into an ERR_RING_SDK_INIT rejection and returns false, so callers can
   * return early.
   */
  private fun initSdkOrReject(promise: Promise): Boolean {
    return try {
      initSdk()
      true
    } catch (e: Throwable) {
      promise.reject("ERR_RING_SDK_INIT", "戒指 SDK 不可用: ${e.message}", e)
      false
    }
  }

  /**
   * Checks run in a fixed order: init, connection, then busy. It does not set measuring itself;
   * each measure function does so after this returns true.
   */
  private fun checkReadyForMeasure(promise: Promise): Boolean {
    if (!initSdkOrReject(promise)) return false
    if (!BLEService.isGetToken()) {
      promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
      return false
    }
    if (measuring) {
      promise.reject("ERR_RING_BUSY", "已有测量进行中", null)
      return false
    }
    return true
  }

  /**
   * One stable callback instance, so stopLeScan receives the same object that startLeScan
   * registered.
   */
  private val scanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
    onLeScan(device, rssi, scanRecord)
  }

  /**
   * Drops devices with no name or that LogicalApi does not recognise, records the rest with the
   * time they were seen, and emits onScanResult. The outer try keeps one bad device from breaking
   * the scan callback.
   */
  private fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
    if (device == null) return
    try {
      val deviceName = device.name
      if (deviceName.isNullOrEmpty()) return
      // 只保留 SDK 能识别的戒指
      if (LogicalApi.getBleDeviceInfoWhenBleScan(device, rssi, scanRecord, false) == null) return
      try {
        scannedDevices[device.address] = device
        scanTimes[device.address] = System.currentTimeMillis()
      } catch (_: Throwable) {}
      emitEventSafely("onScanResult", mapOf(
        "name" to deviceName,
        "address" to device.address,
        "rssi" to rssi,
      ))
    } catch (t: Throwable) {
      Log.w(TAG, "扫描回调处理失败（已忽略该设备）", t)
    }
  }

  /**
   * Failures to send an event are logged and ignored, so listener and timer code calling this
   * never throws because of event delivery.
   */
  internal fun emitEventSafely(event: String, body: Map<String, Any?>) {
    try {
      sendEvent(event, body)
    } catch (t: Throwable) {
      Log.w(TAG, "事件发送失败（已忽略）: $event", t)
    }
  }

  /**
   * Single command slot. For example, if setBluetoothName starts before getBluetoothName is
   * answered, the read is rejected as superseded and commandKind becomes setBlueToolName, so a
   * late readBlueToolName reply is ignored.
   */
  private fun beginCommand(kind: String, promise: Promise, timeoutMs: Long = 10_000L) {
    commandPromise?.reject("ERR_RING_CMD_SUPERSEDED", "\u53d1\u8d77\u4e86\u65b0\u7684\u8bbe\u5907\u6307\u4ee4\uff0c\u672c\u6b21\u5df2\u53d6\u6d88", null)
    commandTimeout?.let { mainHandler.removeCallbacks(it) }
    commandPromise = promise
    commandKind = kind
    // The old timer was removed above, so this Runnable can only fire for the latest command. The
    // kind is captured in its message.
    val timeout = Runnable {
      commandPromise?.reject("ERR_RING_CMD_TIMEOUT", "\u8bbe\u5907\u6307\u4ee4\u8d85\u65f6\u672a\u5e94\u7b54\uff08$kind\uff09", null)
      commandPromise = null
      commandKind = null
    }
    commandTimeout = timeout
    mainHandler.postDelayed(timeout, timeoutMs)
  }

  /**
   * Settles only the command whose kind matches. The timer is cancelled and the slot emptied, so
   * neither a timeout nor a second reply can settle it again.
   */
  private fun commandResult(kind: String, value: Any?) {
    if (commandKind != kind) return
    commandTimeout?.let { mainHandler.removeCallbacks(it) }
    commandTimeout = null
    commandPromise?.resolve(value)
    commandPromise = null
    commandKind = null
  }

  /**
   * A no-op unless a history read is pending. Each call replaces the previous timer, so the
   * deadline is always 20 s after the latest call. On firing, the watchdog resolves a copy of the
   * buffer.
   */
  internal fun armHistoryWatchdog() {
    if (historyPromise == null) return
    historyWatchdog?.let { mainHandler.removeCallbacks(it) }
    val watchdog = Runnable {
      Log.w(RING_TAG, "readHistory watchdog fired: idle ${HISTORY_QUIET_TIMEOUT_MS}ms, buffered=" + historyBuffer.size)
      historyPromise?.resolve(historyBuffer.toList())
      historyPromise = null
      historyWatchdog = null
    }
    historyWatchdog = watchdog
    mainHandler.postDelayed(watchdog, HISTORY_QUIET_TIMEOUT_MS)
  }

  /**
   * Cancels the pending watchdog without settling historyPromise.
   */
  internal fun cancelHistoryWatchdog() {
    historyWatchdog?.let { mainHandler.removeCallbacks(it) }
    historyWatchdog = null
  }

  // 佩戴检测只收尾一次：停掉心率测量并给出结果
  internal fun finishWearCheck(done: AtomicBoolean, handler: Handler, promise: Promise, wearing: Boolean, heartRate: Int, reason: String) {
    // compareAndSet lets only the first of the listener and the timeout finish; any later call
    // returns here.
    if (!done.compareAndSet(false, true)) return
    handler.removeCallbacksAndMessages(null)
    measuring = false
    try {
      LmAPILite.STOP_HEART(heartRateListener)
    } catch (_: Throwable) {}
    val result = mutableMapOf<String, Any?>("connected" to true, "wearing" to wearing, "reason" to reason)
    // Heart rate is reported only when positive, so a result of 0 leaves the key out.
    if (heartRate > 0) {
      result["heartRate"] = heartRate
    }
    promise.resolve(result)
  }

  /**
   * Parses one RRI value per line and keeps values from 1 to 5000, up to 256 of them. For example,
   * "rri:812\r\nrri:0\nabc\n rri: 790" yields [812, 790]. declaredCount passes the SDK's count
   * through unchanged.
   */
  internal fun emitRri(seq: Int, number: Int, data: String?) {
    if (!waveformStreaming || data.isNullOrEmpty()) return
    val intervals = ArrayList<Int>()
    for (line in data.split("\r\n", "\n")) {
      if (intervals.size >= 256) break
      val interval = line.trim().removePrefix("rri:").trim().toIntOrNull() ?: continue
      if (interval in 1..5000) {
        intervals.add(interval)
      }
    }
    if (intervals.isEmpty()) return
    emitEventSafely("onRri", mapOf(
      "seq" to seq,
      "count" to intervals.size,
      "declaredCount" to number,
      "intervals" to intervals,
      "timestamp" to System.currentTimeMillis(),
      "source" to "heartRate",
    ))
  }

  /**
   * Prefers the structured list. Each blood-oxygen row needs 5 fields (red, ied, accX..accZ) and
   * any other source needs 4 (green, accX..accZ); shorter rows are skipped. The text form is used
   * only when the list is empty. Both forms stop at 256 samples, and nothing is emitted when no
   * sample survives.
   */
  internal fun emitWaveform(source: String, serialNumber: Int, numberOfData: Int, waveData: String?, waveDataList: List<Array<String>>?) {
    if (!waveformStreaming) return
    val samples = ArrayList<Map<String, Int>>()
    if (!waveDataList.isNullOrEmpty()) {
      val isBloodOxygen = source == "bloodOxygen"
      val minFields = if (isBloodOxygen) 5 else 4
      for (fields in waveDataList) {
        if (samples.size >= 256) break
        if (fields.size < minFields) continue
        val sample = HashMap<String, Int>()
        if (isBloodOxygen) {
          sample["red"] = parseIntSafe(fields[0])
          sample["ied"] = parseIntSafe(fields[1])
          sample["accX"] = parseIntSafe(fields[2])
          sample["accY"] = parseIntSafe(fields[3])
          sample["accZ"] = parseIntSafe(fields[4])
        } else {
          sample["green"] = parseIntSafe(fields[0])
          sample["accX"] = parseIntSafe(fields[1])
          sample["accY"] = parseIntSafe(fields[2])
          sample["accZ"] = parseIntSafe(fields[3])
        }
        samples.add(sample)
      }
    } else if (!waveData.isNullOrEmpty()) {
      // 文本格式：每行一组 "key:value;key:value"
      for (line in waveData.split("\r\n", "\n")) {
        if (samples.size >= 256) break
        if (line.isBlank()) continue
        val sample = HashMap<String, Int>()
        // Example: "green:120;accX:3;accY:-1;accZ:9" becomes four entries. A part without a colon,
        // or with the colon first, is skipped, and a line without accX is dropped.
        for (part in line.split(";")) {
          val colon = part.indexOf(':')
          if (colon > 0) {
            sample[part.substring(0, colon).trim()] = parseIntSafe(part.substring(colon + 1))
          }
        }
        if (sample.containsKey("accX")) {
          samples.add(sample)
        }
      }
    }
    if (samples.isEmpty()) return
    emitEventSafely("onWaveform", mapOf(
      "seq" to serialNumber,
      "count" to samples.size,
      "declaredCount" to numberOfData,
      "samples" to samples,
      "timestamp" to System.currentTimeMillis(),
      "source" to source,
    ))
  }

  /**
   * The metric picks which raw value goes into value, and extra carries hrv. Example: metric
   * "temperature" with temp 3652 gives value 36.52. The timestamp is in epoch seconds.
   */
  internal fun buildDoneMap(metric: String, heart: Int, hrv: Int, stress: Int, temp: Int, bloodOxygen: Int = 0): Map<String, Any?> {
    val value = when (metric) {
      "bloodOxygen" -> bloodOxygen
      "temperature" -> temp
      else -> heart
    }
    // 温度以 0.01℃ 为单位上报
    return mapOf(
      "type" to "done:$metric",
      "value" to if (metric == "temperature") value / 100.0 else value.toDouble(),
      "extra" to hrv.toDouble(),
      "progress" to 100,
      "heartRate" to heart.toDouble(),
      "hrv" to hrv.toDouble(),
      "stress" to stress.toDouble(),
      "bloodOxygen" to bloodOxygen.toDouble(),
      "temperature" to temp / 100.0,
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * Maps SDK error codes to reason strings. Code 4 is split by a substring check on message, and
   * any unlisted code becomes UNKNOWN.
   */
  internal fun buildErrorMap(metric: String, code: Int, message: String?): Map<String, Any?> {
    val reason = when (code) {
      0 -> "NOT_WORN"
      2 -> "CHARGING"
      4 -> if (message != null && message.contains("\u8d85\u65f6")) "TIMEOUT" else "BUSY"
      5 -> "TIMEOUT"
      else -> "UNKNOWN"
    }
    return mapOf(
      "type" to "error:$metric",
      "value" to code.toDouble(),
      "extra" to 0.0,
      "progress" to 0,
      "reason" to reason,
      "message" to (message ?: ""),
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  internal fun buildProgressMap(type: String, value: Number, extra: Number, progress: Int): Map<String, Any?> {
    return mapOf(
      "type" to type,
      "value" to value.toDouble(),
      "extra" to extra.toDouble(),
      "progress" to progress,
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * Uses a separate code table from buildErrorMap. Here code 2 means NOT_WORN and code 4 means
   * CHARGING, whereas buildErrorMap maps 2 to CHARGING.
   */
  internal fun buildTemperatureErrorMap(code: Int): Map<String, Any?> {
    val reason = when (code) {
      2 -> "NOT_WORN"
      3 -> "BUSY"
      4 -> "CHARGING"
      5 -> "TIMEOUT"
      else -> "UNKNOWN"
    }
    return mapOf(
      "type" to "error:temperature",
      "value" to code.toDouble(),
      "extra" to 0.0,
      "progress" to 0,
      "reason" to reason,
      "message" to "",
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * Null, blank or non-numeric input gives 0; for example, " 42 " gives 42 and "4x" gives 0.
   */
  private fun parseIntSafe(raw: String?): Int {
    return raw?.trim()?.toIntOrNull() ?: 0
  }

  /**
   * Ignored when no request is pending, such as after the capabilities timeout has already fired.
   * Each nonzero SDK field becomes true, bloodPressure is true if either of its two fields is
   * nonzero, and battery and collectionInterval are passed through raw.
   */
  internal fun onCapabilities(bean: SystemControlLiteBean?) {
    if (capabilitiesPromise == null) return
    capabilitiesTimeout?.let { mainHandler.removeCallbacks(it) }
    capabilitiesTimeout = null
    if (bean == null) {
      capabilitiesPromise?.reject("ERR_RING_CAPS", "\u8bbe\u5907\u672a\u8fd4\u56de\u80fd\u529b\u4fe1\u606f", null)
      capabilitiesPromise = null
      return
    }
    capabilitiesPromise?.resolve(mapOf(
      "heartRate" to (bean.heartRate != 0),
      "bloodOxygen" to (bean.blood != 0),
      "hrv" to (bean.variability != 0),
      "stress" to (bean.pressure != 0),
      "temperature" to (bean.temperature != 0),
      "ecg" to (bean.electrocardiogram != 0),
      "sport" to (bean.sport != 0),
      "stepCounting" to (bean.stepCounting != 0),
      "womenHealth" to (bean.womenHealth != 0),
      "bloodPressure" to (bean.bloodPressure != 0 || bean.bloodPressureSupport != 0),
      "bloodSugar" to (bean.bloodSugar != 0),
      "gomoreSleep" to (bean.gomoreSleep != 0),
      "gomoreAuthorized" to (bean.gomoreAuthorization != 0),
      "battery" to bean.battery,
      "charging" to (bean.chargingStatus != 0),
      "collectionInterval" to bean.collectionInterval,
    ))
    capabilitiesPromise = null
  }

  /**
   * Failures are logged and not rethrown, so flashLed and its follow-up task cannot fail because
   * of this call.
   */
  internal fun tryFindRingFeedback(enabled: Boolean) {
    try {
      if (enabled) {
        LmAPILite.START_FIND_RING()
        return
      }
      LmAPILite.STOP_FIND_RING()
    } catch (t: Throwable) {
      Log.w(TAG, "tryFindRingFeedback(enabled=$enabled) failed: ${t.javaClass.simpleName}: ${t.message}")
    }
  }

  /**
   * Throws IllegalStateException once the React context is gone. OnCreate, OnDestroy, stopScan and
   * disconnect's teardown catch it; elsewhere it escapes the calling function.
   */
  private fun getReactContext(): Context {
    return appContext.reactContext ?: throw IllegalStateException("React context unavailable")
  }

  /**
   * Runs once per module: it initialises the SDK with whichever application context exists,
   * builds the three listeners and installs the bind-refresh listener that getBindInfo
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
   * Any bind, connect or refresh callback lands here; the last bind info is kept for getBindInfo
   * and sent as onBindInfoChanged.
   */
  private fun handleCapabilitiesFor(bean: SystemControlLiteBean?) {
    bean ?: return
    bindInfo = bean
    emitEventFor("onBindInfoChanged", buildCapabilitiesMap(bean))
  }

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
     * give 100. Each run has its own instance, so ticks starts from 0.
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
}
