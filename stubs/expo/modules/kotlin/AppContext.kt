/*
 * Stand-in for expo-modules-core (the Expo host API): the app context that the host hands a
 * module, and the React context, an Android Context that also answers the foreground activity.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import expo.modules.interfaces.permissions.Permissions

class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
}

class AppContext(val reactContext: ReactContext?, val permissions: Permissions?) {
  val currentActivity: Activity?
    get() = reactContext?.currentActivity
}
