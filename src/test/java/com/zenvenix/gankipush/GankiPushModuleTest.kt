/*
 * Drives the GankiPush module through the host the way JavaScript would, with the Getui SDK's
 * services as the push channel. Work the module hands to services, such as starting the SDK or
 * delivering a push to GankiGetuiPushService, runs only when a test drains them with
 * runStartedServices, so promises and events that wait on registration settle at that point.
 * GankiPushState holds static state that outlives each test's fresh application, so it is emptied
 * by reflection before every test, and once more inside a test to drop a cached client id.
 */
package com.zenvenix.gankipush

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import com.facebook.react.HostPromise
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.zenvenix.gankidict.runStartedServices
import com.zenvenix.gankidict.startedHost
import com.zenvenix.gankidict.withSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GankiPushModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = startedHost()
  /**
   * The host shares one AppContext among its modules; tests null its reactContext or permissions
   * to reach the module's failure paths.
   */
  private val appContext = host.modules.getValue("GankiPush").appContext

  @Before
  fun forgetEarlierTests() {
    // Clears each static collection and nulls each String field; fields of other types keep their
    // values.
    GankiPushState::class.java.declaredFields.forEach { field ->
      field.isAccessible = true
      when (val value = field.get(null)) {
        is MutableCollection<*> -> value.clear()
        is String -> field.set(null, null)
      }
    }
  }

  private fun call(function: String) = host.call("GankiPush", function)

  private fun callAsync(function: String, vararg args: Any?) = host.callAsync("GankiPush", function, *args)

  /**
   * Starts the app's push service with one message as an extra and runs it at once, as the Getui
   * SDK would deliver a push.
   */
  private fun push(extra: String, message: java.io.Serializable) {
    app.startService(Intent(app, GankiGetuiPushService::class.java).putExtra(extra, message))
    runStartedServices()
  }

  /**
   * Only the title varies, so tests tell notifications apart by it.
   */
  private fun notification(title: String) = GTNotificationMessage("task", "msg", "cid", title, "body", "data")

  @Test
  fun isGooglePlayServicesAvailableGivesTheRealAnswer() {
    // Robolectric offers no Google Play services, so the answer is false, and it stays false
    // without a React context.
    assertEquals(false, call("isGooglePlayServicesAvailable"))
    appContext.reactContext = null
    assertEquals(false, call("isGooglePlayServicesAvailable"))
  }

  @Test
  fun getCachedGetuiClientIdIsNullUntilRegistration() {
    // Null until the SDK's services have run; getGetuiClientIdAsync only starts them.
    assertNull(call("getCachedGetuiClientId"))
    callAsync("getGetuiClientIdAsync")
    runStartedServices()
    assertEquals(PushManager.getInstance().getClientid(app), call("getCachedGetuiClientId"))
    assertNotNull(call("getCachedGetuiClientId"))
  }

  @Test
  fun getNotificationPermissionStatusFollowsTheGrant() {
    // At the default SDK level notifications need a runtime grant, so the status starts as denied.
    assertEquals(mapOf("granted" to false, "status" to "denied"), call("getNotificationPermissionStatus"))
    // At S_V2, below Android 13, notifications need no runtime grant, so granted is true.
    assertEquals(true, withSdk(Build.VERSION_CODES.S_V2) { call("getNotificationPermissionStatus") as Map<*, *> }["granted"])
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(mapOf("granted" to true, "status" to "granted"), call("getNotificationPermissionStatus"))
    appContext.reactContext = null
    // Without a React context the status is undetermined with granted false.
    assertEquals(mapOf("granted" to false, "status" to "undetermined"), call("getNotificationPermissionStatus"))
  }

  @Test
  fun requestNotificationPermissionsAsyncAsksThePermissionsManager() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The host's permissions service reports the grant already made, so the answer is granted.
    assertEquals(mapOf("granted" to true, "status" to "granted"), callAsync("requestNotificationPermissionsAsync").value)
    appContext.permissions = null
    // With no permissions service the promise rejects with ERR_PERMISSIONS_MODULE_NOT_FOUND.
    assertEquals("ERR_PERMISSIONS_MODULE_NOT_FOUND", callAsync("requestNotificationPermissionsAsync").code)
  }

  @Test
  fun getGetuiClientIdAsyncResolvesWithTheRegisteredId() {
    val promise = callAsync("getGetuiClientIdAsync")
    // Pending until the started services run and deliver the client id.
    assertFalse(promise.settled)
    runStartedServices()
    assertNotNull(promise.value)
    assertEquals(PushManager.getInstance().getClientid(app), promise.value)

    // Asking for the id also creates the getui_default channel with these settings.
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("getui_default")
    assertEquals("GankiDict Notifications", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertNotNull(channel.sound)
    assertTrue(channel.shouldVibrate())
    assertFalse(channel.canShowBadge())

    // The SDK already has an id: it resolves at once.
    forgetEarlierTests()
    assertEquals(promise.value, callAsync("getGetuiClientIdAsync").value)
  }

  @Test
  fun getGetuiClientIdAsyncFailureBranches() {
    val manager = app.getSystemService(NotificationManager::class.java)
    // A getui_default channel that already exists is not replaced: its name stays Mine.
    manager.createNotificationChannel(NotificationChannel("getui_default", "Mine", NotificationManager.IMPORTANCE_LOW))
    val unanswered = callAsync("getGetuiClientIdAsync")
    // No services run, so no id arrives; within 15 seconds of main-looper time the promise has
    // settled with no value.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    assertTrue(unanswered.settled)
    assertNull(unanswered.value)
    assertEquals("Mine", manager.getNotificationChannel("getui_default").name)

    // With GankiGetuiPushService gone from the package, the call rejects at once with
    // E_GETUI_CLIENT_ID.
    shadowOf(app.packageManager).removeService(ComponentName(app, GankiGetuiPushService::class.java))
    assertEquals("E_GETUI_CLIENT_ID", callAsync("getGetuiClientIdAsync").code)
    appContext.reactContext = null
    assertEquals("E_NO_CONTEXT", callAsync("getGetuiClientIdAsync").code)
  }

  @Test
  fun sendGetuiFeedbackAsyncResolvesTheSdkAnswer() {
    // The SDK takes feedback only once this install has a client id, so it answers false until
    // initialize and its services have run.
    assertEquals(false, callAsync("sendGetuiFeedbackAsync", "task", "90001", 1).value)
    PushManager.getInstance().initialize(app)
    runStartedServices()
    assertEquals(true, callAsync("sendGetuiFeedbackAsync", "task", "90001", 1).value)
    // An empty task id is refused, and the promise resolves false rather than rejecting.
    assertEquals(false, callAsync("sendGetuiFeedbackAsync", "", "90001", 1).value)
    appContext.reactContext = null
    assertEquals("E_NO_CONTEXT", callAsync("sendGetuiFeedbackAsync", "task", "90001", 1).code)
  }

  @Test
  fun pushEventsReachJavaScriptWhileItListens() {
    val events = mutableListOf<Pair<String, Bundle>>()
    // Makes a listener that records each event's name with its Bundle body.
    val listener = { name: String -> { body: Any? -> events += name to body as Bundle } }
    val clicked = listener("onGetuiNotificationClicked")
    // Sent before JavaScript listens: only the clicked notification reaches JavaScript, once the
    // clicked listener is added.
    push(GTIntentService.NOTIFICATION_CLICKED, notification("queued"))
    push(GTIntentService.NOTIFICATION_ARRIVED, notification("dropped"))
    host.addListener("GankiPush", "onGetuiNotificationClicked", clicked)
    assertEquals(listOf("queued"), events.map { it.second.getString("title") })

    listOf("onGetuiClientId", "onGetuiOnlineState", "onGetuiTransmitMessage", "onGetuiNotificationArrived")
      .forEach { host.addListener("GankiPush", it, listener(it)) }
    callAsync("getGetuiClientIdAsync")
    runStartedServices()
    // UTF-8 payload bytes arrive as text, and a null payload arrives as an empty string.
    push(GTIntentService.TRANSMIT_MESSAGE, GTTransmitMessage("task", "msg", "cid", "你好".toByteArray()))
    push(GTIntentService.TRANSMIT_MESSAGE, GTTransmitMessage("task", "msg", "cid", null))
    push(GTIntentService.NOTIFICATION_ARRIVED, notification("arrived"))
    push(GTIntentService.NOTIFICATION_CLICKED, notification("clicked"))
    // The first event is the queued click, dropped so that the later click is the one kept;
    // associate keeps the last body for each name, so the two transmit messages are checked from
    // the full list.
    val sent = events.drop(1).associate { it.first to it.second }
    assertEquals(PushManager.getInstance().getClientid(app), sent.getValue("onGetuiClientId").getString("clientId"))
    assertTrue(sent.getValue("onGetuiOnlineState").getBoolean("online"))
    assertEquals(listOf("你好", ""), events.filter { it.first == "onGetuiTransmitMessage" }.map { it.second.getString("payload") })
    assertEquals("arrived", sent.getValue("onGetuiNotificationArrived").getString("title"))
    assertEquals("clicked", sent.getValue("onGetuiNotificationClicked").getString("title"))
  }
}
