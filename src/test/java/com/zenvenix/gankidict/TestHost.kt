/*
 * Test helpers: reach the host that MainApplication built, run a block at a chosen SDK level, and
 * run each service the app started through create and one start command.
 */
package com.zenvenix.gankidict

import android.app.Service
import android.os.Build
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The started app's host, as JavaScript reaches it. */
fun startedHost() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost

fun <T> withSdk(sdk: Int, block: () -> T): T {
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  try {
    return block()
  } finally {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
  }
}

/** Runs the services that the app started, as Android would. */
fun runStartedServices() {
  // Loops until none are left, so a service that starts another, as PushService starts the app's
  // GTIntentService, has that one run too.
  while (true) {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Service>
    Robolectric.buildService(type, intent).create().startCommand(0, 1)
  }
}
