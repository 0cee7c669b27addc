/*
 * Stand-in for Expo's ExpoReactHostFactory: builds the React host, whose AppContext creates the
 * modules that the package list names.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost =
    ReactHost(AppContext(context, packageList))
}
