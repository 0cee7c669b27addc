/*
 * Runs the React Native UI inside one activity. onCreate registers the splash screen before the
 * superclass runs. The default React delegate is wrapped in Expo's delegate wrapper. On older
 * Android versions, pressing back moves the task to the background instead of finishing the
 * activity.
 */
package com.sysalio.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set up the splash screen
    SplashScreenManager.registerOnActivity(this)
    // Call onCreate with null instead of the saved state
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
   * wrapped by Expo.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ){})
  }

  override fun invokeDefaultOnBackPressed() {
  // On API 30 and below, back first tries to send the whole task to the background; only if
  // moveTaskToBack returns false does it fall back to the default behaviour.
  if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
  if (!moveTaskToBack(false)) {
  super.invokeDefaultOnBackPressed()
  }
  return
  }
  super.invokeDefaultOnBackPressed()
  }
}
