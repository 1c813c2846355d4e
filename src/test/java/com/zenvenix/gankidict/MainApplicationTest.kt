/*
 * Starts MainActivity under Robolectric, which brings up MainApplication and its host, then checks
 * what start-up left behind. Log checks read Robolectric's captured log by tag, the host is
 * reached through startedHost, and back presses are tried at the default SDK level and, through
 * withSdk, at Android 11.
 */
package com.zenvenix.gankidict

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.zenvenix.gankidict.wechat.WechatPayModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /**
   * True when any message logged under the tag contains the text, so lines that carry extra detail
   * still match.
   */
  private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

  @Test
  fun startsTheAppInItsHost() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = startedHost()

    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // fabricEnabled turns true only when the release level was set before React Native loaded, so
    // this also checks that order in start-up.
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertTrue(logged("ApplicationLifecycle", "onApplicationCreate"))
    assertTrue(logged("SplashScreen", "MainActivity"))
    assertEquals("main", host.appKey)
    assertEquals(setOf("GankiPush", "WechatPayModule"), host.modules.keys)
    assertNotNull(WechatPayModule.moduleInstance)
    println("Host started component ${host.appKey} with modules ${host.modules.keys}")
  }

  @Test
  fun configurationChangeReachesTheLifecycleDispatcher() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Called on the application itself, so the log line shows that the application hands
    // configuration changes on to the lifecycle dispatcher.
    activity.application.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    assertTrue(logged("ApplicationLifecycle", "onConfigurationChanged"))
  }

  @Test
  fun backMovesARootTaskToTheBackUpToAndroid11() {
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    // At Android 11 a back press on the task root moves the task back instead of finishing, while
    // an activity that is not the root still finishes.
    withSdk(Build.VERSION_CODES.R) {
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      assertFalse(root.isFinishing)
      assertTrue(shadowOf(root).isTaskMovedToBack)

      val nonRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(nonRoot).setIsTaskRoot(false)
      nonRoot.onBackPressed()
      assertTrue(nonRoot.isFinishing)
    }
  }
}
