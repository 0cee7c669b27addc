/*
 * Stand-in for Expo's AppContext. It creates each named module, hands it this context, and keeps
 * its definition under its name. call is the way in that JavaScript's
 * requireNativeModule(module)[function](...args) takes: a Function answers at once, and an
 * AsyncFunction runs on the async queue, off the main thread, and answers with a Future (the
 * Promise).
 */
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?, moduleClassNames: List<String>) {
  val modules = LinkedHashMap<String, Module>()
  val definitions = LinkedHashMap<String, ModuleDefinitionData>()
  private val asyncQueue = Executors.newSingleThreadExecutor { task ->
    Thread(task, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true }
  }

  init {
    for (className in moduleClassNames) {
      val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module
      definitions[definition.name] = definition
    }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = definitions[module] ?: throw IllegalArgumentException("Cannot find native module '$module'")
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("Module '$module' has no function '$function'")
    return if (function in definition.asyncFunctions) asyncQueue.submit(Callable { body(args) }) else body(args)
  }
}
