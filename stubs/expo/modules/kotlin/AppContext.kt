// Stand-ins for Expo's module runtime: the context a module runs in and the promise of an AsyncFunction.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(var reactContext: Context?, var permissions: Permissions?)

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
