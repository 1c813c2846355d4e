// Stand-in for Expo's module runtime: a module and the definition builder that names its functions,
// events and lifecycle blocks for the host (com.facebook.react.ReactHost) to run.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal val definitionData by lazy { definition() }
  internal val listeners = mutableListOf<Pair<String, (Any?) -> Unit>>()

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Bundle?) = emit(name, body)

  fun sendEvent(name: String, body: Map<String, Any?>?) = emit(name, body)

  /**
   * This only calls, synchronously, the local listeners registered under that name; unlike Expo's
   * sendEvent, nothing reaches JavaScript.
   */
  private fun emit(name: String, body: Any?) = listeners.filter { it.first == name }.forEach { it.second(body) }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, () -> Any?>()
  internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  internal var onCreate: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null
  internal var onStartObserving: (() -> Unit)? = null
  internal var onStopObserving: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // Arguments are cast unchecked, without Expo's value conversion, so a type mismatch surfaces
    // only where the value is used.
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, promise) }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }
}
