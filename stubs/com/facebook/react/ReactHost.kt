// Stand-in for React Native's host (its engine is native code that can't load on this JVM): it
// creates the modules that the packages hand it and lets a caller do what the JavaScript side does.
package com.facebook.react

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module

interface ReactApplication {
  val reactHost: ReactHost
}

/**
 * Takes no context and returns Expo modules, unlike React Native's, whose packages build native
 * modules and view managers from a React context.
 */
fun interface ReactPackage {
  fun createModules(): List<Module>
}

object ReactNativeApplicationEntryPoint {
  /**
   * Loads no native libraries in this stub, unlike React Native's entry point.
   */
  fun loadReactNative(context: Context) {
    // The new architecture turns on when a release level was chosen before loading.
    DefaultNewArchitectureEntryPoint.fabricEnabled = DefaultNewArchitectureEntryPoint.releaseLevel != null
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { (activity.application as ReactApplication).reactHost.runApplication(it) }
  }
}

/** What JavaScript would receive from an AsyncFunction. */
class HostPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
  }
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val appContext = AppContext(context.applicationContext, object : Permissions {
    // Never prompts in this stub: it reports whether every permission is already granted, unlike
    // Expo's permissions, which ask the user.
    override fun askForPermissions(vararg permissions: String): Map<String, Any> {
      val granted = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
      return mapOf("granted" to granted, "status" to if (granted) "granted" else "denied")
    }
  })
  val modules: Map<String, Module> = packages.flatMap { it.createModules() }
    .onEach { it.appContext = appContext }
    .associateBy { it.definitionData.name }
  var appKey: String? = null
    private set

  init {
    modules.values.forEach { it.definitionData.onCreate?.invoke() }
  }

  /** Loads a component; this project holds no JavaScript bundle, so nothing is drawn. */
  fun runApplication(appKey: String) {
    this.appKey = appKey
  }

  fun call(module: String, function: String): Any? =
    modules.getValue(module).definitionData.functions.getValue(function)()

  fun callAsync(module: String, function: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    try {
      modules.getValue(module).definitionData.asyncFunctions.getValue(function)(args.toList(), promise)
    } catch (e: Throwable) {
      promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  fun addListener(module: String, event: String, listener: (Any?) -> Unit) {
    val target = modules.getValue(module)
    require(event in target.definitionData.events) { "$module sends no $event" }
    target.listeners += event to listener
    if (target.listeners.size == 1) target.definitionData.onStartObserving?.invoke()
  }

  fun removeListener(module: String, event: String, listener: (Any?) -> Unit) {
    val target = modules.getValue(module)
    if (target.listeners.remove(event to listener) && target.listeners.isEmpty()) {
      target.definitionData.onStopObserving?.invoke()
    }
  }

  fun destroy() {
    modules.values.forEach { it.definitionData.onDestroy?.invoke() }
  }
}
