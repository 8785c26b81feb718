// Stand-in for Expo's modules core: the host that calls modules by name as JavaScript does and sends
// them the activity lifecycle; and the promise that a call settles.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext(private val application: Application) : Application.ActivityLifecycleCallbacks {
  val reactContext: Context? = application
  private val modules = mutableMapOf<String, ModuleDefinitionBuilder>()
  val activityProvider: AppContext? = this
  var currentActivity: Activity? = null

  init {
    application.registerActivityLifecycleCallbacks(this)
  }

  fun registerModule(module: Module) {
    module.appContext = this
    module.definition().let { modules[it.name] = it }
  }

  fun callFunction(module: String, function: String, vararg args: Any?) = Promise().also {
    try {
      // Runs at once on the caller's thread, and only a CodedException becomes a rejection, where
      // Expo also turns other throwables into a coded rejection.
      modules.getValue(module).functions.getValue(function)(args, it)
    } catch (error: CodedException) {
      it.reject(error)
    }
  }

  fun onDestroy() {
    application.unregisterActivityLifecycleCallbacks(this)
    modules.values.forEach { it.onDestroy() }
    modules.clear()
  }

  override fun onActivityResumed(activity: Activity) {
    currentActivity = activity
    modules.values.forEach { it.onActivityEntersForeground() }
  }

  override fun onActivityDestroyed(activity: Activity) {
    if (currentActivity !== activity) return
    currentActivity = null
    modules.values.forEach { it.onActivityDestroys() }
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** Keeps every value and CodedException that the call settles it with, in order. */
class Promise {
  val outcomes = mutableListOf<Any?>()

  fun resolve(value: Any?) {
    outcomes += value
  }

  fun reject(exception: CodedException) {
    outcomes += exception
  }
}
