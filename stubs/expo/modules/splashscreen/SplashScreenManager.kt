// Stand-in for Expo's splash screen: nothing is drawn here, so registering only logs.
package expo.modules.splashscreen

import android.app.Activity
import android.util.Log

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    Log.i("SplashScreen", "registered on ${activity.localClassName}")
  }
}
