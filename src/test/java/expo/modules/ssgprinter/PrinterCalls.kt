/*
 * Starts the app as Robolectric starts it, and calls SsgPrinter's functions as JavaScript does:
 * by module name and function name, through the React host.
 */
package expo.modules.ssgprinter

import android.os.Looper
import com.sysalio.app.MainActivity
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A Function's answer, or the Future of an AsyncFunction. */
fun MainActivity.call(function: String, vararg args: Any?): Any? =
  reactActivityDelegate.reactHost.appContext.call("SsgPrinter", function, *args)

/** Waits for an AsyncFunction's answer. Broadcasts reach the app on the main looper meanwhile. */
fun Any?.answer(): Any? {
  val future = this as Future<*>
  while (!future.isDone) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return try { future.get() } catch (e: ExecutionException) { throw e.cause!! }
}

/** Waits, up to 10 s, until the async call has done what [done] looks for. */
fun waitUntil(done: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < deadline) { "Timed out" }
    Thread.sleep(5)
  }
}

fun hasReceiver(action: String) =
  shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.intentFilter.hasAction(action) }

fun assertFails(message: String, answer: () -> Any?) {
  val e = assertThrows(CodedException::class.java) { answer() }
  assertEquals("ERR_PRINTER", e.code)
  assertEquals(message, e.message)
}
