/*
 * Returns the reflected non-nullable Kotlin type Int on every invocation.
 */
package expo.modules.ssgprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncArgType21 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
