/*
 * Stand-in for React Native's entry point. No React Native runtime runs on the JVM, so there is
 * nothing to load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}
