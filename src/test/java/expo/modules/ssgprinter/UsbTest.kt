/*
 * Tests SsgPrinter's USB printing through Robolectric's UsbManager shadow: listing printers,
 * asking for permission, and bulk transfers. Devices are built by attach with one interface and
 * one bulk endpoint. The allowed flag decides whether the app already has permission.
 * RecordingUsbDeviceConnection replaces the shadow connection for this class through @Config, so
 * every bulk transfer lands in its shared list.
 */
package expo.modules.ssgprinter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Keeps every bulk transfer that the app makes, as the printer receives it. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {
  /**
   * Stores a copy of the transferred slice and returns its length, so each transfer reports that
   * every byte was sent.
   */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    transfers += buffer.copyOfRange(offset, offset + length)
    return length
  }

  companion object {
    /**
     * The list lives in the companion object, so it outlives a test and is shared by all of them.
     * Tests that read it clear it first.
     */
    val transfers = mutableListOf<ByteArray>()
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbDeviceConnection::class])
class UsbTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = startApp()
  private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
  /**
   * Uses the same action and package as the app's permission request, so the PendingIntent lookup
   * below finds the one the app made.
   */
  private val permissionRequest = Intent("com.sysalio.app.USB_PRINTER_PERMISSION").setPackage(app.packageName)

  private fun attach(name: String, interfaceClass: Int, endpointAddress: Int, allowed: Boolean): UsbDevice {
    val iface = UsbInterface(0, 0, null, interfaceClass, 0, 0)
    // The endpoint address's top bit gives the direction. 0x01 and 0x02 are OUT endpoints and 0x81
    // is an IN endpoint.
    iface.setEndpoints(arrayOf(UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
    val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" }
    val device = UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Acme", "POS-58", "1.0",
      arrayOf(configuration), "1", false, false, false, false, false).build(serial)
    // allowed decides whether the manager already grants this app permission for the device.
    shadowOf(usb).addOrUpdateUsbDevice(device, allowed)
    return device
  }

  private fun permissionIntent() =
    PendingIntent.getBroadcast(app, 0, permissionRequest, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

  @Test
  fun usbPrintersListsDevicesWithABulkOutEndpoint() {
    attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, 0x01, true)
    attach("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VENDOR_SPEC, 0x02, false)
    attach("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_PRINTER, 0x81, true)
    // The test sorts by address because the app's order is not asserted. The IN-only device at
    // 001/004 is left out. The vendor-class device is listed as not a printer, and its paired flag
    // follows the missing permission.
    val list = (activity.call("usbPrinters").answer() as List<*>).sortedBy { (it as Map<*, *>)["address"] as String }
    assertEquals(listOf(
      mapOf("name" to "Acme POS-58", "address" to "/dev/bus/usb/001/002", "printer" to true, "paired" to true),
      mapOf("name" to "Acme POS-58", "address" to "/dev/bus/usb/001/003", "printer" to false, "paired" to false),
    ), list)
  }

  @Test
  fun usbPermissionAsksAndWaitsForTheAnswer() {
    attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, 0x01, true)
    assertEquals(true, activity.call("usbPermission", "/dev/bus/usb/001/002").answer())
    // Permission was already granted, so the app made no request.
    assertNull(permissionIntent())

    attach("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, 0x01, false)
    val answer = activity.call("usbPermission", "/dev/bus/usb/001/003")
    // Waits until the app has made its request, then answers it with the granted extra, as the
    // system dialog would.
    waitUntil { permissionIntent() != null }
    permissionIntent()!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    assertEquals(true, answer.answer())

    assertFails("The USB printer is not connected any more.") {
      // No device is attached at this path.
      activity.call("usbPermission", "/dev/bus/usb/001/009").answer()
    }
  }

  @Test
  fun printUsbSendsTheBytesInBulkTransfers() {
    // Clears transfers left in the shared list by earlier tests.
    RecordingUsbDeviceConnection.transfers.clear()
    attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, 0x01, true)
    val data = ByteArray(40) { it.toByte() }
    val answer = activity.call("printUsb", "/dev/bus/usb/001/002", Base64.encodeToString(data, Base64.DEFAULT), 4, 0, 0)
    assertEquals(mapOf("bytes" to 40, "via" to "usb", "chunk" to 16, "name" to "/dev/bus/usb/001/002"), answer.answer())
    val transfers = RecordingUsbDeviceConnection.transfers
    // 40 bytes are sent as 16, 16 and 8. The answer reports a chunk of 16 even though 4 was
    // passed.
    assertEquals(listOf(16, 16, 8), transfers.map { it.size })
    assertArrayEquals(data, transfers.reduce(ByteArray::plus))
  }

  @Test
  fun printUsbNeedsAConnectedDeviceWithPermission() {
    attach("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, 0x01, false)
    // The device is attached without permission, so printing fails before any transfer.
    assertFails("Allow SysaLio to use the USB printer, then try again.") {
      activity.call("printUsb", "/dev/bus/usb/001/003", "QQ==", 16, 0, 0).answer()
    }
    assertFails("The USB printer is not connected.") {
      activity.call("printUsb", "/dev/bus/usb/001/009", "QQ==", 16, 0, 0).answer()
    }
  }
}
