// Stand-in for the Getui push SDK, which no registry serves: a push channel on this device.
// PushService registers this install once and hands its client id, its online state and every
// message pushed to it on to the app's GTIntentService; the app's manifest declares both services.
package com.igexin.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import java.io.Serializable
import java.util.UUID

private const val PREFS = "getui"
private const val KEY_CLIENT_ID = "clientid"

private fun Context.declaredService(type: Class<*>): ComponentName {
  val services = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services.orEmpty()
  return ComponentName(this, services.first { type.isAssignableFrom(Class.forName(it.name)) }.name)
}

class PushManager private constructor() {
  fun initialize(context: Context) {
    context.startService(Intent().setComponent(context.declaredService(PushService::class.java)))
  }

  fun getClientid(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null)

  /** Takes the feedback only once this install is registered with the channel. */
  fun sendFeedbackMessage(context: Context, taskId: String, actionId: String, messageId: Int): Boolean {
    if (getClientid(context) == null || taskId.isEmpty() || actionId.isEmpty()) return false
    // Only logs in this stub, unlike Getui's SDK, which sends the feedback to its servers.
    Log.i("PushManager", "feedback taskId=$taskId actionId=$actionId messageId=$messageId")
    return true
  }

  companion object {
    private val instance = PushManager()

    @JvmStatic
    fun getInstance() = instance
  }
}

open class PushService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /** Started without extras, it registers; started with a message's extras, it pushes that message. */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val message = intent?.extras ?: Bundle().apply {
      val clientId = PushManager.getInstance().getClientid(this@PushService)
        ?: UUID.randomUUID().toString().replace("-", "").also {
          getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_CLIENT_ID, it).apply()
        }
      putString(GTIntentService.CLIENT_ID, clientId)
      putBoolean(GTIntentService.ONLINE_STATE, true)
      putInt(GTIntentService.SERVICE_PID, Process.myPid())
    }
    startService(Intent().setComponent(declaredService(GTIntentService::class.java)).putExtras(message))
    return START_STICKY
  }
}

abstract class GTIntentService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val extras = intent?.extras ?: Bundle.EMPTY
    extras.getString(CLIENT_ID)?.let { onReceiveClientId(this, it) }
    if (extras.containsKey(ONLINE_STATE)) onReceiveOnlineState(this, extras.getBoolean(ONLINE_STATE))
    if (extras.containsKey(SERVICE_PID)) onReceiveServicePid(this, extras.getInt(SERVICE_PID))
    extras.message<GTTransmitMessage>(TRANSMIT_MESSAGE)?.let { onReceiveMessageData(this, it) }
    extras.message<GTNotificationMessage>(NOTIFICATION_ARRIVED)?.let { onNotificationMessageArrived(this, it) }
    extras.message<GTNotificationMessage>(NOTIFICATION_CLICKED)?.let { onNotificationMessageClicked(this, it) }
    extras.message<GTCmdMessage>(COMMAND_RESULT)?.let { onReceiveCommandResult(this, it) }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  @Suppress("DEPRECATION")
  private inline fun <reified T : Serializable> Bundle.message(key: String) = getSerializable(key) as? T

  abstract fun onReceiveServicePid(context: Context, pid: Int)
  abstract fun onReceiveClientId(context: Context, clientid: String)
  abstract fun onReceiveMessageData(context: Context, msg: GTTransmitMessage)
  abstract fun onReceiveOnlineState(context: Context, online: Boolean)
  abstract fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage)
  abstract fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage)
  abstract fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage)

  /** The extras that the push channel's intents carry. */
  companion object {
    const val CLIENT_ID = "clientid"
    const val ONLINE_STATE = "onlineState"
    const val SERVICE_PID = "servicePid"
    const val TRANSMIT_MESSAGE = "transmitMessage"
    const val NOTIFICATION_ARRIVED = "notificationArrived"
    const val NOTIFICATION_CLICKED = "notificationClicked"
    const val COMMAND_RESULT = "commandResult"
  }
}
