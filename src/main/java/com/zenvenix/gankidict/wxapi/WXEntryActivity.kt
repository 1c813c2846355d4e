/*
 * Receives WeChat SDK callbacks and hands them to the current WechatPayModule instance. In
 * onCreate the intent goes to the shared wxApi, which calls back onReq or onResp. The activity
 * then finishes at once. A missing wxApi or a thrown exception is only logged.
 */
package com.zenvenix.gankidict.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zenvenix.gankidict.wechat.WechatPayModule
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            WechatPayModule.wxApi?.handleIntent(intent, this) ?: Log.e(TAG, "WXAPI is null")
        } catch (e: Exception) {
            Log.e(TAG, "Error handling WeChat callback", e)
        }
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the intent that was just
        // handled.
        setIntent(intent)
        try {
            WechatPayModule.wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling WeChat callback", e)
        }
    }

    override fun onReq(req: BaseReq?) {
        WechatPayModule.moduleInstance?.handleReq(req)
    }

    override fun onResp(resp: BaseResp?) {
        WechatPayModule.moduleInstance?.handleResp(resp)
    }
}
