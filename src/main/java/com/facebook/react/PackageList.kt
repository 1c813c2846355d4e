/*
 * Its one package makes a new GankiPushModule and WechatPayModule on every createModules call, so
 * each host gets its own instances.
 */
package com.facebook.react

import android.app.Application
import com.zenvenix.gankidict.wechat.WechatPayModule
import com.zenvenix.gankipush.GankiPushModule

/**
 * The packages that autolinking would list: they hand the host this app's native modules.
 */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(ReactPackage { listOf(GankiPushModule(), WechatPayModule()) })
}
