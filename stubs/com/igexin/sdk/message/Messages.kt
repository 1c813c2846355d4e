// Stand-ins for the Getui push SDK's messages (see ../Getui.kt), with the fields the app reads.
package com.igexin.sdk.message

import java.io.Serializable

class GTTransmitMessage(val taskId: String?, val messageId: String?, val clientId: String?, val payload: ByteArray?) : Serializable

class GTNotificationMessage(
  val taskId: String?,
  val messageId: String?,
  val clientId: String?,
  val title: String?,
  val content: String?,
  val payload: String?,
) : Serializable

/**
 * Empty, unlike Getui's, which carries the command's action.
 */
class GTCmdMessage : Serializable
