/*
 * Bridges the WeChat Open SDK to the Expo JS layer, covering app registration, the install check,
 * auth login, payment and image sharing, and it turns WeChat callbacks into JS events. The SDK
 * handle and app id live in the companion object, so every instance shares them, and public
 * getters let code outside the class read wxApi and moduleInstance. registerApp must run first:
 * the auth, pay and share functions reject with NOT_REGISTERED while wxApi is null. OnCreate
 * publishes the instance and starts a receiver that re-registers the stored id when the refresh
 * broadcast arrives, and OnDestroy undoes both. handleResp later emits the login and pay results.
 */
package com.zenvenix.gankidict.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * WechatPayModule - 微信 SDK 封装
 *
 * 核心能力：
 * 1. 注册微信 App（registerApp）— 所有微信 API 前必须调用
 * 2. 检测微信是否安装（isWXAppInstalled）
 * 3. 发起授权登录（sendAuthRequest）
 * 4. 发起微信支付（pay）
 * 5. 分享图片到微信（shareImage）
 * 6. 将微信回调（SendAuth.Resp / PayResp）通过事件传递给 JS 层
 */
class WechatPayModule : Module() {

    // 微信安装状态变化时重新注册
    private val wxAppInstallReceiver = object : BroadcastReceiver() {
        // Does nothing until registerApp has stored an app id, then repeats registration with that
        // id on the current wxApi.
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = appId ?: return
            wxApi?.registerApp(id)
        }
    }
    /**
     * Stops the receiver from being registered twice or unregistered when it was never registered;
     * only unregisterWXAppInstallReceiver clears it.
     */
    private var isWXAppInstallStateRegistered = false

    private fun registerWXAppInstallReceiver() {
        val context = appContext.reactContext ?: return
        // The context is checked before the flag, so with no React context nothing is registered
        // and the flag stays false.
        if (isWXAppInstallStateRegistered) return

        val filter = IntentFilter().apply {
            addAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        }

        // From API 33 (TIRAMISU) the export flag is passed explicitly; RECEIVER_EXPORTED lets a
        // broadcast sent by another package reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(wxAppInstallReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(wxAppInstallReceiver, filter)
        }

        isWXAppInstallStateRegistered = true
    }

    private fun unregisterWXAppInstallReceiver() {
        val context = appContext.reactContext ?: return
        if (!isWXAppInstallStateRegistered) return

        // unregisterReceiver throws if the receiver is not registered with this context; the error
        // is logged and the flag is still cleared.
        try {
            context.unregisterReceiver(wxAppInstallReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister WX receiver", e)
        }

        isWXAppInstallStateRegistered = false
    }

    /**
     * The authority is the package name plus a fixed suffix, and getUriForFile throws
     * IllegalArgumentException when no FileProvider with that authority covers the file.
     */
    private fun getShareImageUri(context: Context, imageFile: File): Uri {
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.wechatpay.fileprovider",
            imageFile
        )
    }

    /**
     * Scales so the longer edge is at most 120 px and never upscales, because of the 1f cap. For
     * example, 1080x1920 gives scale min(0.111, 0.0625, 1) = 0.0625, so the thumbnail is 67x120.
     * coerceAtLeast(1) keeps a very thin image, such as 2000x10 whose height becomes 0.6, from
     * reaching zero.
     */
    private fun createThumbData(bitmap: Bitmap): ByteArray {
        val maxEdge = 120f
        val scale = minOf(maxEdge / bitmap.width, maxEdge / bitmap.height, 1f)
        val thumbWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val thumbHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true)
        val output = ByteArrayOutputStream()
        // Quality steps through 85, 75, 65, 55 and 45 while the JPEG is over 32 KB. After the 45
        // pass quality becomes 35 and the loop stops, so there are at most five encodes and the
        // result can still exceed 32 KB.
        var quality = 85
        do {
            output.reset()
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 10
        } while (output.size() > 32 * 1024 && quality >= 40)
        return output.toByteArray()
    }

    override fun definition() = ModuleDefinition {
        Name("WechatPayModule")

        // These are the only two event names that handleResp sends.
        Events(EVENT_LOGIN_RESPONSE, EVENT_PAY_RESPONSE)

        // ── 注册微信 App ──
        AsyncFunction("registerApp") { appId: String, promise: Promise ->
            try {
                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_NO_CONTEXT", "React context is not available.", null)
                    return@AsyncFunction
                }

                // The id is stored before the SDK is created and registered, so it stays set even
                // if the steps below throw or return false. Each call replaces any earlier wxApi.
                WechatPayModule.appId = appId
                Log.d(TAG, "Register WeChat App start: appId=$appId, packageName=${context.packageName}")

                // 创建微信 API 实例
                wxApi = WXAPIFactory.createWXAPI(context, appId, true, ConstantsAPI.LaunchApplication.LAUNCH_MODE_USING_START_ACTIVITY)
                Log.d(TAG, "Create WeChat API result: ${wxApi != null}")
                Log.d(
                    TAG,
                    "WeChat state before register: installed=${wxApi?.isWXAppInstalled}, supportApi=${wxApi?.wxAppSupportAPI}"
                )

                // 注册到微信
                val result = wxApi?.registerApp(appId) ?: false
                Log.d(TAG, "Register WeChat App: $appId, success: $result")
                Log.d(
                    TAG,
                    "WeChat state after register: installed=${wxApi?.isWXAppInstalled}, supportApi=${wxApi?.wxAppSupportAPI}"
                )

                // Resolves false when wxApi is null, because of the elvis fallback on the
                // registerApp call.
                promise.resolve(result)
            } catch (e: Exception) {
                Log.e(TAG, "Register WeChat App failed", e)
                promise.reject("REGISTER_ERROR", e.message, e)
            }
        }

        // ── 检测微信是否安装 ──
        AsyncFunction("isWXAppInstalled") { promise: Promise ->
            promise.resolve(wxApi?.isWXAppInstalled ?: false)
        }

        // ── 发起授权登录 ──
        AsyncFunction("sendAuthRequest") { scope: String, state: String?, promise: Promise ->
            try {
                // Reading wxApi into a local val lets the null check smart-cast and pins one
                // instance for the rest of the call.
                val api = wxApi
                if (api == null) {
                    promise.reject("NOT_REGISTERED", "WeChat SDK not registered", null)
                    return@AsyncFunction
                }

                if (!api.isWXAppInstalled) {
                    promise.reject("NOT_INSTALLED", "WeChat is not installed", null)
                    return@AsyncFunction
                }

                val request = SendAuth.Req().apply {
                    this.scope = scope
                    this.state = state
                }

                // The boolean only says whether the request was handed to WeChat. The login result
                // arrives later through handleResp as a WechatLoginResponse event.
                promise.resolve(api.sendReq(request))
            } catch (e: Exception) {
                Log.e(TAG, "Send auth request failed", e)
                promise.reject("AUTH_ERROR", e.message, e)
            }
        }

        // ── 发起微信支付 ──
        AsyncFunction("pay") { params: Map<String, Any>, promise: Promise ->
            try {
                val api = wxApi
                if (api == null) {
                    promise.reject("NOT_REGISTERED", "WeChat SDK not registered", null)
                    return@AsyncFunction
                }

                if (!api.isWXAppInstalled) {
                    promise.reject("NOT_INSTALLED", "WeChat is not installed", null)
                    return@AsyncFunction
                }

                // Each field uses as? String, so a missing key or a non-string value (for example
                // a numeric timeStamp) becomes null instead of throwing. Inside apply, appId
                // resolves to PayReq's own field, not the companion's.
                val request = PayReq().apply {
                    appId = params["appId"] as? String
                    partnerId = params["partnerId"] as? String
                    prepayId = params["prepayId"] as? String
                    nonceStr = params["nonceStr"] as? String
                    timeStamp = params["timeStamp"] as? String
                    packageValue = params["packageValue"] as? String
                    sign = params["sign"] as? String
                    extData = params["extData"] as? String
                }

                // The payment outcome comes later as a WechatPayResponse event, not through this
                // promise.
                promise.resolve(api.sendReq(request))
            } catch (e: Exception) {
                Log.e(TAG, "Pay failed", e)
                promise.reject("PAY_ERROR", e.message, e)
            }
        }

        // ── 分享图片到微信 ──
        AsyncFunction("shareImage") { params: Map<String, Any>, promise: Promise ->
            try {
                val api = wxApi
                if (api == null) {
                    promise.reject("NOT_REGISTERED", "WeChat SDK not registered", null)
                    return@AsyncFunction
                }

                if (!api.isWXAppInstalled) {
                    promise.reject("NOT_INSTALLED", "WeChat is not installed", null)
                    return@AsyncFunction
                }

                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_NO_CONTEXT", "React context is not available.", null)
                    return@AsyncFunction
                }

                val imageUri = params["uri"] as? String
                if (imageUri.isNullOrBlank()) {
                    promise.reject("INVALID_IMAGE", "Image uri is required", null)
                    return@AsyncFunction
                }

                val localPath = imageUri.removePrefix("file://")
                val imageFile = File(localPath)
                if (!imageFile.exists()) {
                    promise.reject("INVALID_IMAGE", "Image file does not exist", null)
                    return@AsyncFunction
                }

                // The full bitmap is decoded only to build the thumbnail; WeChat receives the
                // image itself through the content URI. decodeFile returns null for data it cannot
                // decode.
                val bitmap = BitmapFactory.decodeFile(localPath)
                if (bitmap == null) {
                    promise.reject("INVALID_IMAGE", "Unable to decode image", null)
                    return@AsyncFunction
                }

                val imageContentUri = getShareImageUri(context, imageFile)
                // Lets the WeChat package read this content URI from the app's FileProvider.
                context.grantUriPermission("com.tencent.mm", imageContentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                val imageObject = WXImageObject().apply {
                    imagePath = imageContentUri.toString()
                }

                val message = WXMediaMessage(imageObject).apply {
                    // as? binds tighter than ?:, so a missing or non-string title becomes an empty
                    // string.
                    title = params["title"] as? String ?: ""
                    description = params["description"] as? String ?: ""
                    thumbData = createThumbData(bitmap)
                }

                val request = SendMessageToWX.Req().apply {
                    // A millisecond timestamp tags the request; two shares in the same millisecond
                    // would get the same tag.
                    transaction = "img_${System.currentTimeMillis()}"
                    this.message = message
                    // Any value other than "timeline", including a missing scene, shares to a chat
                    // session.
                    scene = when (params["scene"] as? String) {
                        "timeline" -> SendMessageToWX.Req.WXSceneTimeline
                        else -> SendMessageToWX.Req.WXSceneSession
                    }
                }

                val success = api.sendReq(request)
                Log.d(
                    TAG,
                    "Share image request, scene=${params["scene"]}, success=$success, imageBytes=${imageFile.length()}, imageUri=$imageContentUri"
                )
                promise.resolve(success)
            } catch (e: Exception) {
                Log.e(TAG, "Share image failed", e)
                promise.reject("SHARE_IMAGE_ERROR", e.message, e)
            }
        }

        OnCreate {
            // Exposes this instance through the companion getter, so code outside the module can
            // reach handleResp.
            moduleInstance = this@WechatPayModule
            registerWXAppInstallReceiver()
        }

        OnDestroy {
            // The receiver is unregistered before the instance reference is cleared.
            unregisterWXAppInstallReceiver()
            moduleInstance = null
        }
    }

    // ── 处理微信回调事件 ──
    fun handleReq(req: BaseReq?) {
        // Requests coming from WeChat are only logged.
        Log.d(TAG, "onReq: type=${req?.type}")
    }

    fun handleResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: type=${resp?.type}, errCode=${resp?.errCode}, errStr=${resp?.errStr}")

        // Only auth and pay responses become events; other response types, such as share results,
        // are only logged above. Null strings are sent as empty strings.
        if (resp is SendAuth.Resp) {
            sendEvent(EVENT_LOGIN_RESPONSE, mapOf(
                "errCode" to resp.errCode,
                "errStr" to (resp.errStr ?: ""),
                "code" to (resp.code ?: ""),
                "state" to (resp.state ?: ""),
                "lang" to (resp.lang ?: ""),
                "country" to (resp.country ?: "")
            ))
        } else if (resp is PayResp) {
            sendEvent(EVENT_PAY_RESPONSE, mapOf(
                "errCode" to resp.errCode,
                "errStr" to (resp.errStr ?: ""),
                "returnKey" to (resp.returnKey ?: "")
            ))
        }
    }

    companion object {
        private const val TAG = "WechatPayModule"

        private const val EVENT_LOGIN_RESPONSE = "WechatLoginResponse"
        private const val EVENT_PAY_RESPONSE = "WechatPayResponse"

        /**
         * Only this class can assign these fields; other code can only read them.
         */
        var wxApi: IWXAPI? = null
            private set
        private var appId: String? = null

        var moduleInstance: WechatPayModule? = null
            private set
    }
}
