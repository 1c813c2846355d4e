/*
 * Holds push state shared between Getui callbacks and GankiPushModule instances. It caches the
 * client id and runs one-shot waiters when the id arrives. Events go to modules held by weak
 * references, and cleared references are pruned before each broadcast. Clicks that arrive while no
 * observer is live are queued and replayed to the next module that registers.
 */
package com.zenvenix.gankipush

import androidx.core.os.bundleOf
import java.lang.ref.WeakReference

internal object GankiPushState {
  private var currentClientId: String? = null
  private val observers = mutableSetOf<WeakReference<GankiPushModule>>()
  private val clientIdWaiters = mutableListOf<(String) -> Unit>()
  // 在没有观察者时暂存点击事件，待观察者注册后再发送。
  private val pendingNotificationClicks = mutableListOf<Map<String, Any?>>()

  val clientId: String?
    get() = currentClientId

  fun addObserver(module: GankiPushModule) {
    observers.add(WeakReference(module))
    // A new module gets the cached client id at once, then any queued clicks. The queue is then
    // emptied, so only the first module to register receives those clicks.
    currentClientId?.let(module::emitClientId)
    pendingNotificationClicks.forEach { event ->
      module.sendEvent("onGetuiNotificationClicked", bundleOf(*event.map { it.key to it.value }.toTypedArray()))
    }
    pendingNotificationClicks.clear()
  }

  fun removeObserver(module: GankiPushModule) {
    observers.removeAll { it.get() == null || it.get() == module }
  }

  fun setClientId(value: String) {
    currentClientId = value
    // Waiters are copied and cleared before they run, so each one fires exactly once for this id.
    val pending = clientIdWaiters.toList()
    clientIdWaiters.clear()
    pending.forEach { callback -> callback(value) }
    emitToObservers { it.emitClientId(value) }
  }

  fun awaitClientId(callback: (String) -> Unit) {
    val cid = currentClientId
    if (cid != null) {
      callback(cid)
      return
    }
    clientIdWaiters.add(callback)
  }

  fun emitOnlineState(online: Boolean) {
    emitToObservers { module ->
      module.sendEvent("onGetuiOnlineState", bundleOf("online" to online))
    }
  }

  fun emitTransmitMessage(data: Map<String, Any?>) {
    emitToObservers { module ->
      module.sendEvent("onGetuiTransmitMessage", bundleOf(*data.map { it.key to it.value }.toTypedArray()))
    }
  }

  fun emitNotification(eventName: String, data: Map<String, Any?>) {
    observers.removeAll { it.get() == null }
    if (eventName == "onGetuiNotificationClicked" && observers.isEmpty()) {
      pendingNotificationClicks.add(data)
    }
    emitToObservers { module ->
      module.sendEvent(eventName, bundleOf(*data.map { it.key to it.value }.toTypedArray()))
    }
  }

  private fun emitToObservers(block: (GankiPushModule) -> Unit) {
    observers.removeAll { it.get() == null }
    observers.forEach { ref -> ref.get()?.let(block) }
  }
}
