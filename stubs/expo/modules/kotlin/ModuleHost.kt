/*
 * Stand-in for the Expo host (the React Native app that loads a module): it creates the module
 * with its app context, runs OnCreate/OnDestroy, calls a function by name with the host's
 * arguments converted to the declared types, settles the promise as Expo does (a returned value or
 * Unit resolves it, a throw rejects it, a function that takes the Promise settles it itself) and
 * hands each sendEvent to a listener. Its permissions service answers each asked permission with
 * the state that the Android context reports for it.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.KClass
import kotlin.reflect.KType

class ModuleHost(private val module: Module, context: Context, activity: Activity? = null) {
  val reactContext = ReactContext(context).also { it.currentActivity = activity }
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null
  val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(reactContext, ContextPermissions(reactContext))
    module.eventSink = { name, body -> eventListener?.invoke(name, body) }
    definition = module.definition()
  }

  fun create() = definition.onCreate.forEach { it() }

  fun destroy() = definition.onDestroy.forEach { it() }

  fun call(name: String, vararg args: Any?): HostPromise {
    val function = definition.functions.firstOrNull { it.name == name } ?: throw IllegalArgumentException("no function $name")
    val promise = HostPromise()
    val declared = if (function.takesPromise) function.argTypes.dropLast(1) else function.argTypes
    try {
      val converted = declared.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
      val result = function.body((if (function.takesPromise) converted + promise else converted).toTypedArray())
      if (!function.takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (t: Throwable) {
      promise.reject("ERR_UNEXPECTED", t.message, t)
    }
    return promise
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "argument of type $type cannot be null" }
      return null
    }
    return when (type.classifier as KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Boolean::class -> value as Boolean
      String::class -> value as String
      else -> value
    }
  }

  private class ContextPermissions(private val context: Context) : Permissions {
    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
      responseListener.onResult(permissions.associateWith {
        val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      })
    }
  }
}

/**
 * The promise the host hands a function; the first settlement counts, as a JS promise's does.
 */
class HostPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    settled = true
    this.code = code
    this.message = message
  }

  override fun toString() = if (!settled) "pending" else code?.let { "rejected $it: $message" } ?: "resolved $value"
}
