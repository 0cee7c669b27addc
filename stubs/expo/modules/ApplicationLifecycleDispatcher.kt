/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo package listens to the application's
 * lifecycle here, so there is no one to tell.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
