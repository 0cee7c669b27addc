/*
 * The app's start, doing the host's part: Robolectric creates MainApplication from the manifest
 * and launches MainActivity. Then it prints the native modules that the host registered, and calls
 * SsgPrinter.isAvailable and isEnabled as JavaScript would. Run it with the README's command.
 */
package com.sysalio.app

import expo.modules.ssgprinter.call
import expo.modules.ssgprinter.startApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = startApp()
    println("${activity.application.javaClass.simpleName} started ${activity.javaClass.simpleName}")
    for ((name, definition) in activity.reactActivityDelegate.reactHost.appContext.definitions) {
      println("Native module $name: ${definition.functions.keys.joinToString()}")
    }
    println("SsgPrinter.isAvailable() = ${activity.call("isAvailable")}")
    println("SsgPrinter.isEnabled() = ${activity.call("isEnabled")}")
  }
}
