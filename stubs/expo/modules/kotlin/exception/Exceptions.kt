// Stand-in for Expo's module exceptions: a promise that one rejects carries its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
  class PermissionsModuleNotFound : CodedException("ERR_PERMISSIONS_MODULE_NOT_FOUND", "Permissions module not found")
}
