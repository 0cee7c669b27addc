/*
 * Tests the classic Bluetooth side of SsgPrinter through Robolectric's shadow adapter, devices and
 * sockets. It covers availability, the settings screen, paired devices, discovery, pairing and
 * printing. Device events reach the app as broadcasts on the main looper. Each test waits with
 * waitUntil until the app has registered its receiver, sends the broadcasts, and then awaits the
 * answer. The tests also check that every receiver is gone afterwards.
 */
package expo.modules.ssgprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BluetoothClassicTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

  /**
   * Sets the device's name and class on the shadow device that getRemoteDevice returns for this
   * address.
   */
  private fun device(address: String, name: String?, deviceClass: Int = 0x0200): BluetoothDevice =
    adapter.getRemoteDevice(address).also {
      shadowOf(it).setName(name)
      shadowOf(it).setBluetoothClass(BluetoothClass(deviceClass))
    }

  private fun found(d: BluetoothDevice) =
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d))

  @Test
  fun availableAndEnabled() {
    val activity = startApp()
    assertEquals(true, activity.call("isAvailable"))
    // The shadow adapter starts disabled, so isEnabled is false until the test turns it on.
    assertEquals(false, activity.call("isEnabled"))
    shadowOf(adapter).setEnabled(true)
    assertEquals(true, activity.call("isEnabled"))
  }

  @Test
  fun withoutBluetoothNothingIsAvailable() {
    // Bluetooth support is switched off before the app starts.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    val activity = startApp()
    assertEquals(false, activity.call("isAvailable"))
    assertFails("This phone has no Bluetooth.") { activity.call("pairedDevices").answer() }
  }

  @Test
  fun opensBluetoothSettings() {
    startApp().call("openBluetoothSettings")
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun pairedDevicesListPrintersFirst() {
    val activity = startApp()
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(linkedSetOf(
      device("00:00:00:00:00:01", "Pixel"), device("00:00:00:00:00:02", null, 0x0680)))
    val list = activity.call("pairedDevices").answer() as List<*>
    assertEquals(listOf(
      mapOf("name" to "00:00:00:00:00:02", "address" to "00:00:00:00:00:02", "printer" to true, "paired" to true),
      mapOf("name" to "Pixel", "address" to "00:00:00:00:00:01", "printer" to false, "paired" to true),
    ), list)

    // Once the adapter is off, the same call fails with a printer error.
    shadowOf(adapter).setEnabled(false)
    assertFails("Bluetooth is off.") { activity.call("pairedDevices").answer() }
  }

  @Test
  fun discoverCollectsEachDeviceOnceUntilDiscoveryFinishes() {
    val activity = startApp()
    shadowOf(adapter).setEnabled(true)
    val headset = device("00:00:00:00:00:03", "Headset")
    val printer = device("00:00:00:00:00:04", "XP-58")
    val started = System.currentTimeMillis()
    val answer = activity.call("discover", 20)
    waitUntil { hasReceiver(BluetoothDevice.ACTION_FOUND) }
    found(headset)
    found(printer)
    // A repeat of the headset. The expected list holds each device once, with the printer first.
    found(headset)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    val list = answer.answer() as List<*>
    assertEquals(listOf("XP-58", "Headset"), list.map { (it as Map<*, *>)["name"] })
    // The answer comes in under 10 s, so the discovery-finished broadcast ends the call.
    assertTrue(System.currentTimeMillis() - started < 10_000)
    assertFalse(hasReceiver(BluetoothDevice.ACTION_FOUND))
  }

  @Test
  fun pairWaitsForTheBond() {
    val activity = startApp()
    val bonding = device("00:00:00:00:00:05", "XP-58")
    // Lets the shadow device's createBond succeed. The bond itself completes only with the
    // broadcast below.
    shadowOf(bonding).setCreatedBond(true)
    val answer = activity.call("pair", bonding.address)
    waitUntil { hasReceiver(BluetoothDevice.ACTION_BOND_STATE_CHANGED) }
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, bonding)
      .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
    assertEquals(true, answer.answer())

    assertEquals(true, activity.call("pair", bonding.address).answer())
    // This device was never set up to create a bond, so pairing cannot start.
    assertFails("Pairing could not start.") { activity.call("pair", "00:00:00:00:00:06").answer() }
    assertFalse(hasReceiver(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
  }

  @Test
  fun printSendsResetThenTheData() {
    val activity = startApp()
    shadowOf(adapter).setEnabled(true)
    val printer = device("00:00:00:00:00:07", "XP-58")
    // The test takes the sink of the secure socket that the app will use. The comment further down
    // calls this socket shared.
    val sink = shadowOf(printer.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
    val data = "Total 4.20\n".toByteArray()
    // The answer reports a chunk of 16 even though 8 was passed.
    val answer = activity.call("print", printer.address, Base64.encodeToString(data, Base64.DEFAULT), 8, 0, 0, 0, "auto")
    assertEquals(mapOf("bytes" to data.size, "via" to "secure", "chunk" to 16, "name" to "XP-58"), answer.answer())
    val sent = ByteArray(sink.available()).also { sink.read(it) }
    // The stream holds two bytes ahead of the data and nothing else.
    assertArrayEquals(byteArrayOf(0x1B, 0x40) + data, sent)
  }

  @Test
  fun printFailuresReachJavaScriptAsPrinterMessages() {
    val activity = startApp()
    shadowOf(adapter).setEnabled(true)
    val printer = device("00:00:00:00:00:08", "XP-58")
    val secure = shadowOf(printer.createRfcommSocketToServiceRecord(SPP))
    // With its sink closed, writing to the secure socket fails, and the app reports the printer as
    // not answering.
    secure.outputStreamSink.close()
    assertFails("The printer did not answer. Check that it is on, has paper, and is not used by another phone.") {
      activity.call("print", printer.address, "QQ==", 64, 0, 0, 0, "secure").answer()
    }
    // The shared secure socket is closed now, and connecting it throws this error.
    secure.setConnectException(IOException("refused"))
    // In auto mode, the failed secure connection falls back to an insecure one.
    val answer = activity.call("print", printer.address, "QQ==", 64, 0, 0, 0, "auto").answer() as Map<*, *>
    assertEquals("insecure", answer["via"])
    // In secure mode there is no fallback, and the exception's message is appended to the error.
    assertFails("Could not connect to the printer: refused") {
      activity.call("print", printer.address, "QQ==", 64, 0, 0, 0, "secure").answer()
    }
  }
}
