/*
 * Supplies the reflected type of Map<String, Any> as a zero-argument function.
 */
package expo.modules.veepooring

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapStringAnyType : Function0<KType> {
    override fun invoke() = typeOf<Map<String, Any>>()
}
