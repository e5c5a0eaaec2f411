/*
 * Stand-in for expo-modules-core (the Expo host API, served only for a Gradle/React Native build):
 * the promise that an AsyncFunction settles.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
