/*
 * Drives the Bluetooth LE functions of SsgPrinter against Robolectric's shadow adapter and GATT
 * objects. It covers scanning, printing over a writable characteristic, and the failure paths.
 * Each test gets a fresh activity with Bluetooth turned on. Shadow printers record every written
 * chunk, and each print's answer is awaited through answer(). After a print, the tests check that
 * every GATT the app opened was closed.
 */
package expo.modules.ssgprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleTest {
  private val adapter get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * The adapter is turned on only after startApp, so each test begins with a started app and an
   * enabled adapter.
   */
  private val activity = startApp().also { shadowOf(adapter).setEnabled(true) }

  /**
   * Expands a four-hex-digit short form into a full UUID by a fixed pattern. For example, "2af1"
   * gives 00002af1-0000-1000-8000-00805f9b34fb.
   */
  private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

  private fun service(short: String, characteristic: String, properties: Int) =
    BluetoothGattService(uuid(short), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
      addCharacteristic(BluetoothGattCharacteristic(uuid(characteristic), properties, 0))
    }

  /** A printer that connects, offers [services], and keeps every chunk written to it. */
  private fun printer(address: String, vararg services: BluetoothGattService): MutableList<ByteArray> {
    val received = mutableListOf<ByteArray>()
    // The interceptor runs when the app connects. It keeps the app's own callback and installs a
    // wrapper that forwards every event to it, so the app sees a normal connection while the test
    // sees each write.
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
      val shadow = shadowOf(gatt)
      val app = shadow.gattCallback
      shadow.setGattCallback(object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) =
          app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
          // The value is copied into the list before the write is forwarded to the app.
          received += c.value
          app.onCharacteristicWrite(g, c, status)
        }
      })
      // Services are added before the connection is reported, so the app's discovery can find
      // them.
      services.forEach(shadow::addDiscoverableService)
      shadow.notifyConnection(address)
    }
    return received
  }

  /**
   * This is also true when the device never opened a GATT, because all on an empty list is true.
   */
  private fun allGattsClosed(address: String) =
    shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.all { shadowOf(it).isClosed }

  private fun printBle(address: String, name: String, data: ByteArray) =
    activity.call("printBle", address, name, Base64.encodeToString(data, Base64.DEFAULT), 512, 0, 0).answer()

  @Test
  fun bleScanListsNamedDevicesOncePrintersFirst() {
    val answer = activity.call("bleScan", 3)
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    // Results are fed only after the app's scan callback is registered. Results sent earlier would
    // reach no one.
    waitUntil { scanner.scanCallbacks.isNotEmpty() }
    fun heard(address: String, name: String?) {
      // Builds one advertising field: a length byte that counts the type byte plus the name, then
      // the type byte and the name. For example, "Band" gives a length of 5. A null name gives an
      // empty record.
      val field = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: byteArrayOf()
      val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(field), -50, 0)
      scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
    }
    heard("00:00:00:00:01:01", "Band")
    heard("00:00:00:00:01:02", null)
    heard("00:00:00:00:01:03", "MTP-II")
    // A repeat of the first device. The expected list holds it once, drops the unnamed device, and
    // puts the printer first.
    heard("00:00:00:00:01:01", "Band")
    val list = answer.answer() as List<*>
    assertEquals(listOf("MTP-II" to true, "Band" to false), list.map { (it as Map<*, *>).let { d -> d["name"] to d["printer"] } })
    // The scan callback is gone once the answer arrives.
    assertTrue(scanner.scanCallbacks.isEmpty())
  }

  @Test
  fun printBleWritesMtuSizedChunksToAKnownVendorChannel() {
    val received = printer("00:00:00:00:01:04", service("18f0", "2af1", PROPERTY_WRITE_NO_RESPONSE))
    val data = ByteArray(600) { it.toByte() }
    assertEquals(mapOf("bytes" to 600, "via" to "ble:2af1", "chunk" to 512, "name" to "P1"), printBle("00:00:00:00:01:04", "P1", data))
    // 600 bytes come back in chunks of at most 244 bytes, and joined in order they equal the
    // input.
    assertTrue(received.all { it.size <= 247 - 3 })
    assertArrayEquals(data, received.reduce(ByteArray::plus))
    assertTrue(allGattsClosed("00:00:00:00:01:04"))
  }

  @Test
  fun printBleFallsBackToAWritableCharacteristicOutsideTheSystemServices() {
    val received = printer("00:00:00:00:01:05",
      service("1800", "2a00", PROPERTY_WRITE), service("abc0", "abc1", PROPERTY_WRITE))
    val answer = printBle("00:00:00:00:01:05", "P2", "Hi".toByteArray()) as Map<*, *>
    assertEquals("ble:0000abc1", answer["via"])
    assertArrayEquals("Hi".toByteArray(), received.single())
  }

  @Test
  fun printBleFailures() {
    // The only characteristic can be read but not written, so no channel qualifies.
    printer("00:00:00:00:01:06", service("18f0", "2af1", PROPERTY_READ))
    assertFails("No print channel found on this printer.") { printBle("00:00:00:00:01:06", "P3", byteArrayOf(1)) }
    assertTrue(allGattsClosed("00:00:00:00:01:06"))

    val silent = adapter.getRemoteDevice("00:00:00:00:01:07")
    // The connection attempt is reported as a failed disconnect.
    shadowOf(silent).setGattConnectionInterceptor {
      shadowOf(silent).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
    }
    assertFails("The printer did not answer in Bluetooth LE.") { printBle(silent.address, " ", byteArrayOf(1)) }
    assertTrue(allGattsClosed(silent.address))
  }
}
