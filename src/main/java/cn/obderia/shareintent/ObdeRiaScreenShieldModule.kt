/*
 * Exposes one async function that sets or clears FLAG_SECURE on the current activity's window,
 * which keeps its content out of screenshots while set.
 */
package cn.obderia.shareintent

import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObdeRiaScreenShieldModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObdeRiaScreenShield")

    AsyncFunction("setSecureScreen") { secure: Boolean, promise: Promise ->
      val activity = appContext.throwingActivity
      // Window flags have to be changed on the UI thread, so the promise settles inside this
      // block, after the flag change has run or thrown.
      activity.runOnUiThread {
        try {
          if (secure) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
          } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
          }
          promise.resolve()
        } catch (error: Throwable) {
          promise.reject(
            "ERR_OBDERIA_SCREEN_SHIELD",
            "Unable to update Android screen security",
            error,
          )
        }
      }
    }
  }
}
