// Stand-in for Expo's permissions interface; the host's manager answers from the app's current grant.
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  /**
   * Expo's version instead delivers the results through a listener.
   */
  fun askForPermissions(vararg permissions: String): Map<String, Any>

  companion object {
    fun askForPermissionsWithPermissionsManager(permissionsManager: Permissions, promise: Promise, vararg permissions: String) =
      promise.resolve(permissionsManager.askForPermissions(*permissions))
  }
}
