/*
 * Exposes Getui push to JavaScript as the Expo module "GankiPush": it checks Google Play Services,
 * reports and requests the notification permission, fetches the Getui client ID, and sends Getui
 * feedback. The client ID is cached in GankiPushState, so later lookups skip SDK initialization.
 * While JavaScript is listening, the module registers itself as an observer in GankiPushState.
 * emitClientId forwards an ID to JavaScript as the onGetuiClientId event.
 */
package com.zenvenix.gankipush

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.igexin.sdk.PushManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

internal class GankiPushModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GankiPush")

    Events(
      "onGetuiClientId",
      "onGetuiOnlineState",
      "onGetuiTransmitMessage",
      "onGetuiNotificationArrived",
      "onGetuiNotificationClicked"
    )

    Function("isGooglePlayServicesAvailable") {
      // Without a React context the check reports false instead of failing.
      val context = appContext.reactContext ?: return@Function false
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    Function("getCachedGetuiClientId") {
      GankiPushState.clientId
    }

    // Below Android 13 (TIRAMISU) notifications need no runtime permission, so "granted" is
    // reported. A missing context yields "undetermined", not "denied".
    Function("getNotificationPermissionStatus") {
      val context = appContext.reactContext
      if (context == null) {
        mapOf(
          "granted" to false,
          "status" to "undetermined"
        )
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        mapOf(
          "granted" to true,
          "status" to "granted"
        )
      } else {
        val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        mapOf(
          "granted" to granted,
          "status" to if (granted) "granted" else "denied"
        )
      }
    }

    AsyncFunction("requestNotificationPermissionsAsync") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(
          mapOf(
            "granted" to true,
            "status" to "granted"
          )
        )
      } else {
        // permissionsManager throws PermissionsModuleNotFound when the permissions module is
        // absent, so the request fails rather than hanging.
        Permissions.askForPermissionsWithPermissionsManager(
          permissionsManager,
          promise,
          Manifest.permission.POST_NOTIFICATIONS
        )
      }
    }

    AsyncFunction("getGetuiClientIdAsync") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_NO_CONTEXT", "React context is not available.", null)
        return@AsyncFunction
      }

      // A cached ID resolves at once without touching the Getui SDK.
      GankiPushState.clientId?.let {
        promise.resolve(it)
        return@AsyncFunction
      }

      try {
        // The channel helper returns early if "getui_default" already exists, so repeated calls
        // leave the existing channel unchanged.
        createGetuiDefaultNotificationChannel(context.applicationContext)
        PushManager.getInstance().initialize(context.applicationContext)
        // A null or blank ID from the SDK counts as "not yet known" and falls through to waiting.
        PushManager.getInstance().getClientid(context.applicationContext)?.takeIf { it.isNotBlank() }?.let {
          GankiPushState.setClientId(it)
          promise.resolve(it)
          return@AsyncFunction
        }

        // Resolve with null if no client ID arrives within 15 seconds.
        val handler = Handler(Looper.getMainLooper())
        // Both the timeout and the awaitClientId callback can fire, and the promise must settle
        // only once. Whichever runs first sets this flag, and the other returns early.
        var isResolved = false
        val timeoutRunnable = Runnable {
          if (isResolved) return@Runnable
          isResolved = true
          promise.resolve(null)
        }
        handler.postDelayed(timeoutRunnable, 15_000L)

        // On arrival the pending timeout is removed so the runnable does not linger on the main
        // looper.
        GankiPushState.awaitClientId { clientId ->
          if (isResolved) return@awaitClientId
          isResolved = true
          handler.removeCallbacks(timeoutRunnable)
          promise.resolve(clientId)
        }
      } catch (error: Throwable) {
        // Any throwable from channel creation or SDK calls rejects with E_GETUI_CLIENT_ID.
        promise.reject("E_GETUI_CLIENT_ID", "Failed to initialize Getui push.", error)
      }
    }

    AsyncFunction("sendGetuiFeedbackAsync") { taskId: String, actionId: String, messageId: Int, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_NO_CONTEXT", "React context is not available.", null)
        return@AsyncFunction
      }

      try {
        // The promise resolves with whatever sendFeedbackMessage returns; the module does not
        // interpret it.
        promise.resolve(PushManager.getInstance().sendFeedbackMessage(context, taskId, actionId, messageId))
      } catch (error: Throwable) {
        promise.reject("E_GETUI_FEEDBACK", "Failed to send Getui feedback.", error)
      }
    }

    OnStartObserving {
      // Observers are held only between start and stop of observation, so events reach this module
      // only while JavaScript has listeners.
      GankiPushState.addObserver(this@GankiPushModule)
    }

    OnStopObserving {
      GankiPushState.removeObserver(this@GankiPushModule)
    }
  }

  /**
   * Sends the ID under the key "clientId" in the event payload.
   */
  fun emitClientId(clientId: String) {
    sendEvent(
      "onGetuiClientId",
      bundleOf("clientId" to clientId)
    )
  }

  private val permissionsManager
    get() = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()

  private fun createGetuiDefaultNotificationChannel(context: Context) {
    // Notification channels exist only from Android 8.0 (API 26); older devices need none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    if (notificationManager.getNotificationChannel(GETUI_DEFAULT_CHANNEL_ID) != null) {
      return
    }

    // High importance plus the default notification sound and vibration make notifications on this
    // channel intrusive. Badges are turned off.
    val notificationChannel =
      NotificationChannel(
        GETUI_DEFAULT_CHANNEL_ID,
        "GankiDict Notifications",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        enableVibration(true)
        setShowBadge(false)
      }

    notificationManager.createNotificationChannel(notificationChannel)
  }

  private companion object {
    const val GETUI_DEFAULT_CHANNEL_ID = "getui_default"
  }
}
