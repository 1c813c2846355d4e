/*
 * Receives Getui push SDK events and relays them to GankiPushState, which sends them out to
 * registered modules. The client id, online state, transmitted messages, and notification arrival
 * or click each map to one state call. Command results and the service process id are ignored.
 */
package com.zenvenix.gankipush

import android.content.Context
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class GankiGetuiIntentService : GTIntentService() {

  override fun onReceiveClientId(context: Context, clientid: String) {
    GankiPushState.setClientId(clientid)
  }

  override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
    // A null payload becomes an empty array, so the emitted payload string is empty and the call
    // does not fail.
    val payload = msg.payload ?: byteArrayOf()
    GankiPushState.emitTransmitMessage(
      mapOf(
        "payload" to String(payload, Charsets.UTF_8),
        "taskId" to msg.taskId,
        "messageId" to msg.messageId,
        "clientId" to msg.clientId,
      ),
    )
  }

  override fun onReceiveOnlineState(context: Context, online: Boolean) {
    GankiPushState.emitOnlineState(online)
  }

  override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage) = Unit

  override fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage) {
    // Arrival and click send the same six fields under different event names. Only the click event
    // is held back for later when no module is listening.
    GankiPushState.emitNotification(
      "onGetuiNotificationArrived",
      mapOf(
        "taskId" to msg.taskId,
        "messageId" to msg.messageId,
        "clientId" to msg.clientId,
        "title" to msg.title,
        "content" to msg.content,
        "payload" to msg.payload,
      ),
    )
  }

  override fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage) {
    GankiPushState.emitNotification(
      "onGetuiNotificationClicked",
      mapOf(
        "taskId" to msg.taskId,
        "messageId" to msg.messageId,
        "clientId" to msg.clientId,
        "title" to msg.title,
        "content" to msg.content,
        "payload" to msg.payload,
      ),
    )
  }

  override fun onReceiveServicePid(context: Context, pid: Int) = Unit
}
