/*
 * Drives WechatPayModule the way JavaScript would, through the host's callAsync and addListener,
 * against the WeChat open SDK with WeChat installed as a package the SDK accepts. Requests are
 * read back from the activity intents the SDK starts, and WeChat's answers are fed in by launching
 * WXEntryActivity and WXPayEntryActivity with extras built like WeChat's own. The module keeps its
 * SDK handle and app id in static fields, which outlive Robolectric's fresh application for each
 * test, so they are cleared before every test and each test calls registerApp itself when it needs
 * a registered module.
 */
package com.zenvenix.gankidict.wechat

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper
import androidx.core.os.bundleOf
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zenvenix.gankidict.startedHost
import com.zenvenix.gankidict.wxapi.WXEntryActivity
import com.zenvenix.gankidict.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets Bitmap compress and decode real pixels, which the thumbnail size
 * checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WechatPayModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = startedHost()
  /**
   * Every value is a string; payHandsTheOrderToWeChat swaps in a numeric timeStamp to see pay
   * answer false.
   */
  private val order = mapOf(
    "appId" to "wx123", "partnerId" to "1900000109", "prepayId" to "wx201410272009395522657a690389285100",
    "nonceStr" to "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "timeStamp" to "1412000000", "packageValue" to "Sign=WXPay",
    "sign" to "C380BEC2BFD727A4B6845133519F3AD6", "extData" to "order 1",
  )

  @Before
  fun forgetEarlierRegistration() {
    // Both fields are static, so setting them to null by reflection puts the module back to
    // unregistered for this test.
    listOf("wxApi", "appId").forEach { name ->
      WechatPayModule::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
  }

  /** Installs a WeChat that the SDK accepts, with the certificate that the SDK itself expects. */
  private fun installWeChat() {
    // Reads the signature the SDK checks for out of the SDK's own class, so the installed package
    // matches it without the test spelling it out.
    val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
      .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature(certificate))
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        // The same version number is stamped on the answers that answerFromWeChat builds.
        metaData = bundleOf(
          "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION" to 0x28000000,
          "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME" to "com.tencent.mm.plugin.wallet.PayUI",
        )
      }
    })
  }

  /**
   * Returns the HostPromise; an error the module throws or rejects with comes back as its code,
   * and an uncoded throw as ERR_UNEXPECTED.
   */
  private fun callAsync(function: String, vararg args: Any?) = host.callAsync("WechatPayModule", function, *args)

  /**
   * Gives the resolved value, so a rejection reads as null.
   */
  private fun registerApp() = callAsync("registerApp", "wx123").value

  /**
   * Takes the next started activity off Robolectric's queue, checks it is aimed at WeChat's
   * package and returns the extras in which the SDK wrote the request.
   */
  private fun sentToWeChat(): Bundle {
    val intent = shadowOf(app).nextStartedActivity
    assertEquals("com.tencent.mm", intent.component?.packageName)
    return intent.extras!!
  }

  /**
   * Counts every registration broadcast sent so far in this test; reading broadcastIntents does
   * not empty it.
   */
  private fun registrations() =
    shadowOf(app).broadcastIntents.count { it.action == ConstantsAPI.ACTION_HANDLE_APP_REGISTER }

  /**
   * Writes a blank PNG of the given size to the cache directory and returns the file.
   */
  private fun image(name: String, width: Int, height: Int) = File(app.cacheDir, name).apply {
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  @Test
  fun registerAppResolvesTheSdkAnswer() {
    // Without WeChat installed the SDK's registration answers false, and the promise resolves with
    // it rather than rejecting.
    assertEquals(false, registerApp())
    installWeChat()
    assertEquals(true, registerApp())
    // Only the successful registration broadcast to WeChat; the failed one sent nothing.
    assertEquals(1, registrations())
    // Without a React context registerApp rejects with E_NO_CONTEXT instead of reaching the SDK.
    host.modules.getValue("WechatPayModule").appContext.reactContext = null
    assertEquals("E_NO_CONTEXT", callAsync("registerApp", "wx123").code)
  }

  @Test
  fun isWXAppInstalledAsksTheRegisteredSdk() {
    installWeChat()
    // WeChat is installed but the module is not yet registered, so the answer stays false until
    // registerApp runs.
    assertEquals(false, callAsync("isWXAppInstalled").value)
    registerApp()
    assertEquals(true, callAsync("isWXAppInstalled").value)
  }

  @Test
  fun requestsNeedARegisteredAppAndWeChat() {
    // Arguments good enough to get past the argument checks, so only registration and installation
    // decide the error; the same map serves both passes.
    val requests = mapOf("sendAuthRequest" to listOf("snsapi_userinfo", "s"), "pay" to listOf(order), "shareImage" to listOf(order))
    // The first pass runs before any registerApp and expects NOT_REGISTERED; registerApp then runs
    // with WeChat still missing, and the second pass expects to get past registration and fail on
    // NOT_INSTALLED.
    for (expected in listOf("NOT_REGISTERED", "NOT_INSTALLED")) {
      requests.forEach { (function, args) -> assertEquals(expected, callAsync(function, *args.toTypedArray()).code) }
      registerApp()
    }
  }

  @Test
  fun sendAuthRequestStartsWeChatWithScopeAndState() {
    installWeChat()
    registerApp()
    assertEquals(true, callAsync("sendAuthRequest", "snsapi_userinfo", "state-1").value)
    // SendAuth.Req rebuilds the request from the extras the SDK wrote, so scope and state are read
    // back as WeChat would read them.
    val request = SendAuth.Req(sentToWeChat())
    assertEquals("snsapi_userinfo", request.scope)
    assertEquals("state-1", request.state)
  }

  @Test
  fun payHandsTheOrderToWeChat() {
    installWeChat()
    registerApp()
    assertEquals(true, callAsync("pay", order).value)
    val request = PayReq().apply { fromBundle(sentToWeChat()) }
    assertEquals("wx201410272009395522657a690389285100", request.prepayId)
    assertEquals("order 1", request.extData)
    // A numeric timeStamp makes pay resolve false rather than reject.
    assertEquals(false, callAsync("pay", order + ("timeStamp" to 1412000000)).value)
  }

  @Test
  fun shareImageSendsAContentUriAndAThumbnail() {
    installWeChat()
    registerApp()
    val large = image("large.png", 400, 200)
    // A 400x200 image is expected to give a 120x60 thumbnail, shrunk with its 2:1 ratio kept, and
    // the scene timeline maps to WXSceneTimeline.
    assertEquals(true, callAsync("shareImage", mapOf("uri" to "file://${large.path}", "title" to "t", "scene" to "timeline")).value)
    var request = SendMessageToWX.Req(sentToWeChat())
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.scene)
    // The image reaches WeChat as a content URI under the app's file provider, not as the file
    // path it was given.
    assertTrue((request.message.mediaObject as WXImageObject).imagePath.startsWith("content://com.zenvenix.gankidict.wechatpay.fileprovider/"))
    var thumb = BitmapFactory.decodeByteArray(request.message.thumbData, 0, request.message.thumbData.size)
    assertEquals(listOf(120, 60), listOf(thumb.width, thumb.height))

    val small = image("small.png", 40, 30)
    assertEquals(true, callAsync("shareImage", mapOf("uri" to small.path)).value)
    request = SendMessageToWX.Req(sentToWeChat())
    assertEquals(SendMessageToWX.Req.WXSceneSession, request.scene)
    thumb = BitmapFactory.decodeByteArray(request.message.thumbData, 0, request.message.thumbData.size)
    assertEquals(listOf(40, 30), listOf(thumb.width, thumb.height))

    val text = File(app.filesDir, "note.txt").apply { writeText("not an image") }
    // A blank uri, a file that does not exist and a file that is not an image all reject with
    // INVALID_IMAGE.
    for (uri in listOf(" ", File(app.cacheDir, "missing.png").path, text.path)) {
      assertEquals("INVALID_IMAGE", callAsync("shareImage", mapOf("uri" to uri)).code)
    }
  }

  /**
   * Builds the extras that WeChat's answer intent carries: the response itself plus the message
   * envelope, with a checksum made by the SDK's own code over the same content, version and
   * package, so the entry activities accept it.
   */
  private fun answerFromWeChat(response: BaseResp) = Bundle().apply {
    response.toBundle(this)
    val content = "weixin://sendresp?appid=wx123"
    val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.b")
      .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
      .invoke(null, content, 0x28000000, "com.tencent.mm") as ByteArray
    putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    putString("_mmessage_appPackage", "com.tencent.mm")
    putString("_mmessage_content", content)
    putInt("_mmessage_sdkVersion", 0x28000000)
    putByteArray("_mmessage_checksum", checksum)
  }

  @Test
  fun weChatAnswersReachJavaScript() {
    val events = mutableListOf<Pair<String, Map<*, *>>>()
    host.addListener("WechatPayModule", "WechatLoginResponse") { events += "login" to it as Map<*, *> }
    host.addListener("WechatPayModule", "WechatPayResponse") { events += "pay" to it as Map<*, *> }
    val login = SendAuth.Resp().apply { errCode = 0; code = "auth-code"; state = "state-1" }
    // Before registerApp the entry activity still finishes but sends nothing to JavaScript.
    val unregistered = Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(answerFromWeChat(login))).setup().get()
    assertTrue(unregistered.isFinishing)
    assertTrue(events.isEmpty())

    registerApp()
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(answerFromWeChat(login))).setup().get()
    // No errStr is set, and it reaches JavaScript as an empty string.
    val pay = PayResp().apply { errCode = -2; returnKey = "key" }
    Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent().putExtras(answerFromWeChat(pay))).setup()
    assertTrue(entry.isFinishing)
    // Events arrive in the order the activities ran, and every field a response left unset arrives
    // as an empty string, not null.
    assertEquals(
      listOf(
        "login" to mapOf("errCode" to 0, "errStr" to "", "code" to "auth-code", "state" to "state-1", "lang" to "", "country" to ""),
        "pay" to mapOf("errCode" to -2, "errStr" to "", "returnKey" to "key"),
      ),
      events,
    )
  }

  @Test
  fun refreshBroadcastRegistersTheAppAgain() {
    val refresh = Intent(ConstantsAPI.ACTION_REFRESH_WXAPP)
    installWeChat()
    app.sendBroadcast(refresh)
    // Broadcasts are delivered on the main looper, so it is run before counting.
    shadowOf(Looper.getMainLooper()).idle()
    // Before registerApp the refresh broadcast registers nothing.
    assertEquals(0, registrations())

    registerApp()
    app.sendBroadcast(refresh)
    shadowOf(Looper.getMainLooper()).idle()
    // registerApp made one registration and the refresh a second.
    assertEquals(2, registrations())

    // Destroying the host clears the module's instance and unregisters its refresh receiver.
    host.destroy()
    assertNull(WechatPayModule.moduleInstance)
    assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ConstantsAPI.ACTION_REFRESH_WXAPP) })
  }
}
