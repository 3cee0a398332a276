// Stand-in for the Expo host (expo-modules-core), written from the modules' calls alone: it holds
// the activity, installs modules, calls their functions by name, hands them new intents and passes
// their events to a listener. The real host runs in React Native and does not load on a JVM.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module

/**
 * Only resolve and a reject taking a code are declared here. Expo's Promise also offers a reject
 * overload that takes a CodedException.
 */
interface Promise {
  fun resolve(value: Any? = null)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's end of a promise: what JavaScript would receive once it settles. */
class HostPromise : Promise {
  var settled = false
  var value: Any? = null
  var errorCode: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    errorCode = code
  }
}

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  private val modules = mutableMapOf<String, Module>()
  var eventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null

  val throwingActivity: Activity
    get() = currentActivity ?: throw IllegalStateException("The current activity is no longer available")

  fun install(module: Module) {
    module.appContext = this
    modules[module.moduleDefinition.name] = module
  }

  fun callFunction(moduleName: String, functionName: String, vararg args: Any?): HostPromise {
    val function = modules.getValue(moduleName).moduleDefinition.functions.getValue(functionName)
    val promise = HostPromise()
    try {
      function(args.toList(), promise)
    } catch (error: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", error.message, error)
    }
    return promise
  }

  fun onNewIntent(intent: Intent) {
    modules.values.forEach { it.moduleDefinition.onNewIntent?.invoke(intent) }
  }
}
