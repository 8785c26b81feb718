// Stand-in for Expo's modules core: a native module and what it declares.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val functions = mutableMapOf<String, (Array<out Any?>, Promise) -> Unit>()
  internal var onActivityDestroys = {}
  internal var onActivityEntersForeground = {}
  internal var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    // Runs body at once on the calling thread, where Expo runs async functions on a background
    // queue.
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun OnActivityDestroys(body: () -> Unit) {
    onActivityDestroys = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

class AsyncFunctionBuilder(internal val definition: ModuleDefinitionBuilder, internal val name: String)
