// Stand-ins for Expo's host pieces: its lifecycle dispatcher (no package here adds listeners, so it
// logs what it is told), its React host factory and its activity delegate wrapper.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ApplicationLifecycleDispatcher {
  private const val TAG = "ApplicationLifecycle"

  fun onApplicationCreate(application: Application) {
    Log.i(TAG, "onApplicationCreate ${application.packageName}")
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    Log.i(TAG, "onConfigurationChanged $newConfig")
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  /**
   * Forwards only onCreate and ignores isNewArchitectureEnabled, unlike Expo's wrapper, which
   * forwards every lifecycle call.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
