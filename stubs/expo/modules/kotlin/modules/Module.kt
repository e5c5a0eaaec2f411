/*
 * Stand-in for expo-modules-core (the Expo host API): the module base class, its definition and
 * the definition builder (Name, Events, OnCreate, OnDestroy, Function, AsyncFunction with zero to
 * three typed arguments, with or without a trailing Promise). ModuleHost drives it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }
}

/**
 * A registered function: its argument types (a trailing Promise included) and its body, which
 * takes the converted arguments.
 */
class FunctionDefinition(val name: String, val isAsync: Boolean, val argTypes: List<KType>, val body: (Array<Any?>) -> Any?) {
  val takesPromise: Boolean
    get() = argTypes.lastOrNull()?.classifier == Promise::class
}

class ModuleDefinitionData(
  val name: String?,
  val eventNames: List<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val functions: List<FunctionDefinition>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = ArrayList<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  @PublishedApi internal val functions = ArrayList<FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate.add(body)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy.add(body)
  }

  @PublishedApi internal fun add(name: String, isAsync: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions.add(FunctionDefinition(name, isAsync, types, body))
  }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) = add(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  /**
   * This stub's AsyncFunction takes at most three typed arguments and its Function at most one,
   * while the Expo builder has overloads for more, so a module that declares more arguments does
   * not compile against this stub.
   */
  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun build() = ModuleDefinitionData(name, events.toList(), onCreate.toList(), onDestroy.toList(), functions.toList())
}

@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
