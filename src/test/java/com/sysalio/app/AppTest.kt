/*
 * Starts the app under Robolectric and checks its wiring: the manifest's application is
 * MainApplication, the activity's delegate uses that application's React host, and the host's
 * AppContext holds SsgPrinter with the application as its context. A second test checks back
 * presses at API 30 and above it.
 */
package com.sysalio.app

import android.os.Build
import expo.modules.ssgprinter.SsgPrinterModule
import expo.modules.ssgprinter.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsUnderTheManifestsApplicationWithTheModuleRegistered() {
    val activity = startApp()
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val delegate = activity.reactActivityDelegate
    assertEquals("main", delegate.mainComponentName)
    assertSame((app as MainApplication).reactHost, delegate.reactHost)
    val module = delegate.reactHost.appContext.modules["SsgPrinter"]
    assertTrue(module is SsgPrinterModule)
    assertSame(app, module!!.appContext.reactContext)
  }

  @Test
  fun backMovesTheTaskToTheBackUpToApi30AndFinishesAbove() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // SDK_INT is set by reflection before the activity starts. The finally block restores it, so
      // later activities see the runner's real level even if an assertion fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
      val old = startApp()
      old.onBackPressed()
      assertFalse(old.isFinishing)
      assertTrue(shadowOf(old).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // This activity starts at the runner's own level, which must be above 30 for the finishing
    // assertion to hold.
    val current = startApp()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
