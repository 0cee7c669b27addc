/*
 * Stand-in for Expo's Module: a native module that the AppContext creates and that describes its
 * functions in definition().
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
