/*
 * Stand-in for Expo's module definition DSL: a module's name, and its functions by name. Each
 * function takes the arguments that JavaScript passes, in order.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

typealias NativeFunction = (Array<out Any?>) -> Any?

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, NativeFunction>,
  val asyncFunctions: Set<String>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, NativeFunction>()
  private val asyncFunctions = HashSet<String>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = async(name) { body() }

  // Arguments are only cast here, not converted from JavaScript values as in Expo, so a wrong type
  // surfaces as a ClassCastException when body is called, and too few arguments throw
  // ArrayIndexOutOfBoundsException rather than Expo's argument-count error.
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) = async(name) { body(it[0] as P0) }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) =
    async(name) { body(it[0] as P0, it[1] as P1) }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun <P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> Any?) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  fun <P0, P1, P2, P3, P4, P5> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5) -> Any?) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun <P0, P1, P2, P3, P4, P5, P6> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5, P6) -> Any?) =
    async(name) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
    }

  private fun async(name: String, body: NativeFunction) {
    functions[name] = body
    asyncFunctions += name
  }

  fun build() = ModuleDefinitionData(name, functions, asyncFunctions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
