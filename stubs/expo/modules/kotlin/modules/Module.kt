// Stand-in for the Expo host's module API (expo-modules-core): the definition DSL that the modules
// use, kept as plain data for the stand-in's AppContext to call.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  internal val moduleDefinition by lazy { definition() }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener?.invoke(name, body)
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onNewIntent: ((Intent) -> Unit)? = null

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  // The stand-in passes every sent event to its listener, so the declared names are not kept.
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
    // Casts the first argument unchecked. Expo instead converts each argument to the declared type
    // and rejects a wrong count or type.
    functions[name] = { args, promise -> body(args[0] as A, promise) }
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }
}
