/*
 * Stand-in for expo-modules-core (the Expo host API): the permissions service, its result
 * listener and the answer for each asked permission.
 */
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
