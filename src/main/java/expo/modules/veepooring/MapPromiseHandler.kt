/*
 * Takes call arguments and a promise, reads the first argument as a map, and always resolves the
 * promise with false.
 */
package expo.modules.veepooring

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

class MapPromiseHandler : Function2<Array<out Any?>, Promise, Unit> {
    override fun invoke(args: Array<out Any?>, promise: Promise) {
        // Throws if args is empty or its first element is not a Map.
        val map = args[0] as Map<String, Any?>
        promise.resolve(false)
    }
}
