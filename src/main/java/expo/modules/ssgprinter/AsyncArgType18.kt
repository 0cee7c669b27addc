/*
 * Returns the reflected non-nullable Kotlin type String on every invocation.
 */
package expo.modules.ssgprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncArgType18 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
