/*
 * Exposes Bluetooth Classic, BLE, network and USB receipt printing to JavaScript as an Expo
 * module. Each Bluetooth call resolves the adapter and checks that it exists and is on, except
 * pair, which checks only that it exists. It then stops any running discovery and does one of
 * three things: reads bonded devices, waits on a broadcast receiver and CountDownLatch for
 * discovery or pairing, or streams Base64-decoded bytes to a printer. Classic printing opens its
 * socket through connect, which tries RFCOMM strategies in turn. BLE, network and USB work is
 * handed to BlePrinter and PrinterTransports. Failures reach JavaScript as PrinterException
 * messages meant for the user.
 */
package expo.modules.ssgprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Bluetooth Serial Port Profile UUID
internal val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

// Device names that look like printers
internal val PRINTER_NAME = Regex("print|pos|bx58|58|80|xp-|mtp|rpp|pt-?2|gprinter|goojprt|thermal|receipt|inner|mpt|zj|hoin|munbyn", RegexOption.IGNORE_CASE)

class SsgPrinterModule : Module() {

  /**
   * Resolved on every access, so a call made while the React context is gone fails with
   * IllegalArgumentException at the first use.
   */
  private val context get() = appContext.reactContext ?: throw IllegalArgumentException("React context is null")

  /**
   * Looked up fresh each time; it is null when the system has no BluetoothManager or the manager
   * has no adapter, which isAvailable reports as false.
   */
  private val adapter: BluetoothAdapter?
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Builds the map sent to JavaScript for one device. A name hidden by SecurityException becomes
   * empty, and the shown name then falls back to the address. A device is flagged as a printer if
   * its major class is IMAGING or its name matches PRINTER_NAME; an unnamed IMAGING device
   * therefore shows its address with printer true.
   */
  internal fun describe(d: BluetoothDevice, bonded: Boolean): Map<String, Any?> {
    val name = try { d.name } catch (_: SecurityException) { null } ?: ""
    val major = try { d.bluetoothClass?.majorDeviceClass } catch (_: Exception) { null }
    val looksLikePrinter = major == BluetoothClass.Device.Major.IMAGING ||
      PRINTER_NAME.containsMatchIn(name)
    return mapOf(
      "name" to name.ifEmpty { d.address },
      "address" to d.address,
      "printer" to looksLikePrinter,
      "paired" to bonded,
    )
  }

  override fun definition() = ModuleDefinition {
    Name("SsgPrinter")

    /** True when this phone has Bluetooth hardware at all. */
    Function("isAvailable") { -> adapter != null }

    /** True when Bluetooth is switched on right now. */
    Function("isEnabled") { -> adapter?.isEnabled == true }

    /** Opens the Bluetooth settings screen. */
    Function("openBluetoothSettings") { ->
      context.startActivity(
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    /** Devices this phone already paired with, printers first. */
    AsyncFunction("pairedDevices") { ->
      val a = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      if (!a.isEnabled) throw PrinterException("Bluetooth is off.")
      // Sorting by the Boolean puts true before false, so printers lead, and the stable sort keeps
      // the bonded-set order within each group.
      a.bondedDevices.map { describe(it, true) }.sortedByDescending { it["printer"] as Boolean }
    }

    /**
     * Scans for Bluetooth Classic devices in range for [seconds] seconds (clamped to 4..20),
     * or until discovery finishes. Discovery is cancelled afterwards.
     */
    AsyncFunction("discover") { seconds: Int ->
      val bt = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      if (!bt.isEnabled) throw PrinterException("Bluetooth is off.")

      val found = LinkedHashMap<String, Map<String, Any?>>() // address -> device, keeps order, de-dupes
      val done = CountDownLatch(1)

      val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
          when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
              @Suppress("DEPRECATION")
              val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
              // putIfAbsent keeps the first report for an address, so repeated ACTION_FOUND
              // broadcasts add nothing; the paired flag reflects the bond state at the moment the
              // device was first seen.
              synchronized(found) {
                found.putIfAbsent(device.address, describe(device, device.bondState == BluetoothDevice.BOND_BONDED))
              }
            }
            // Counting down releases the await below before the time limit.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> done.countDown()
          }
        }
      }

      val filter = IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_FOUND)
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      }
      // 'registerReceiver' needs an explicit export flag on Android 13+.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
      }
      // The await result is ignored, so both an early finish and a timeout return what was found;
      // seconds 2 waits up to 4 s, 60 up to 20 s.
      try {
        // A discovery already running is cancelled first, so the wait measures this call's own
        // scan.
        stopSearch(bt)
        if (!bt.startDiscovery()) {
          throw PrinterException("Could not search for printers. Check that Bluetooth and location are on.")
        }
        // Waits for FINISHED or the time limit.
        done.await(seconds.coerceIn(4, 20).toLong(), TimeUnit.SECONDS)
      } finally {
        // Runs even when startDiscovery fails, so the receiver is always unregistered; cleanup
        // errors are swallowed so they cannot replace the original exception.
        try { bt.cancelDiscovery() } catch (_: Exception) {}
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
      }
      synchronized(found) { found.values.sortedByDescending { it["printer"] as Boolean } }
    }

    /**
     * Pairs with a device found in a scan. Blocks until the bond state changes or
     * 60 seconds pass, then tells whether the device is paired.
     */
    AsyncFunction("pair") { address: String ->
      val bt = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      val device = bt.getRemoteDevice(address)
      // An already bonded device returns at once, before any receiver is registered.
      if (device.bondState == BluetoothDevice.BOND_BONDED) return@AsyncFunction true

      val done = CountDownLatch(1)
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
          // Bond changes of other devices are ignored.
          @Suppress("DEPRECATION")
          val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
          if (changed?.address != device.address) return
          val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
          // Any state of this device other than BONDING, whether BONDED, NONE or the ERROR default,
          // ends the wait; the outcome is read from the device afterwards.
          if (state != BluetoothDevice.BOND_BONDING) done.countDown()
        }
      }
      val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
      }
      try {
        stopSearch(bt)
        val started = device.createBond()
        if (!started) throw PrinterException("Pairing could not start.")
        done.await(60, TimeUnit.SECONDS)
      } finally {
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
      }
      // Gives false when pairing was refused, failed or was still pending after 60 seconds.
      device.bondState == BluetoothDevice.BOND_BONDED
    }

    /**
     * Sends [base64] receipt bytes to the Bluetooth printer at [address] over an RFCOMM socket.
     * [link] picks the connect strategy. Throws [PrinterException] on any failure.
     */
    AsyncFunction("print") { address: String, base64: String, chunkSize: Int, interDelayMs: Int,
                             openDelayMs: Int, postDelayMs: Int, link: String ->
      val chunk = chunkSize.coerceIn(16, 4096)
      val interMs = interDelayMs.coerceIn(0, 1000)
      val openMs = openDelayMs.coerceIn(0, 5000)
      // Out-of-range values are pulled to the nearest limit: chunkSize 10000 becomes 4096 and
      // postDelayMs 0 becomes 200.
      val postMs = postDelayMs.coerceIn(200, 20000)

      val bt = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      if (!bt.isEnabled) throw PrinterException("Bluetooth is off.")

      // The decode sits outside the try, so malformed Base64 is not turned into the printer
      // message below.
      val bytes = Base64.decode(base64, Base64.DEFAULT)
      val device = bt.getRemoteDevice(address)
      stopSearch(bt)

      var socket: BluetoothSocket? = null
      try {
        // A PrinterException from connect passes through the first catch unchanged and keeps its
        // connection detail.
        val (sock, transport) = connect(device, link)
        socket = sock
        val out = sock.outputStream

        // ESC @ resets the printer.
        out.write(byteArrayOf(0x1B, 0x40))
        out.flush()
        // Gives the printer openMs to settle after the reset before receipt data arrives.
        Thread.sleep(openMs.toLong())

        // Stream the data in chunks.
        var off = 0
        while (off < bytes.size) {
          // With 10000 bytes and chunk 4096 the loop writes 4096, 4096, then 1808, sleeping
          // interMs after every write including the last.
          val n = minOf(chunk, bytes.size - off)
          out.write(bytes, off, n)
          out.flush()
          off += n
          Thread.sleep(interMs.toLong())
        }
        // Wait before the socket closes.
        Thread.sleep(postMs.toLong())

        // The chunk reported back is the clamped size that was actually used.
        mapOf("bytes" to bytes.size, "via" to transport, "chunk" to chunk,
              "name" to (try { device.name } catch (_: SecurityException) { null } ?: device.address))
      } catch (e: PrinterException) {
        throw e
      } catch (e: Exception) {
        // Every other failure, such as an I/O error or an interrupted sleep, is replaced by this
        // fixed message, and the original cause is not kept.
        throw PrinterException("The printer did not answer. Check that it is on, has paper, and is not used by another phone.")
      } finally {
        // The socket is closed on success too, only after the postMs wait.
        try { socket?.close() } catch (_: Exception) {}
      }
    }

    /** Scans for BLE printers in range for [seconds] seconds. */
    AsyncFunction("bleScan") { seconds: Int ->
      val bt = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      if (!bt.isEnabled) throw PrinterException("Bluetooth is off.")
      stopSearch(bt)
      // The seconds value is passed to BlePrinter.scan without clamping here.
      BlePrinter.scan(bt, seconds)
    }

    /** Sends [base64] receipt bytes to the BLE printer at [address] in [chunk]-byte writes. */
    AsyncFunction("printBle") { address: String, name: String, base64: String,
                                chunk: Int, interMs: Int, postMs: Int ->
      val bt = adapter ?: throw PrinterException("This phone has no Bluetooth.")
      if (!bt.isEnabled) throw PrinterException("Bluetooth is off.")
      stopSearch(bt)

      val bytes = Base64.decode(base64, Base64.DEFAULT)
      // BLE writes are clamped to 20..512 bytes per chunk, interMs to 0..1000 and postMs to
      // 200..20000.
      val size = chunk.coerceIn(20, 512)
      val via = BlePrinter.print(context, bt, address, name, bytes,
        size, interMs.coerceIn(0, 1000), postMs.coerceIn(200, 20000))
      mapOf("bytes" to bytes.size, "via" to via, "chunk" to size, "name" to name)
    }

    /** This phone's local IP address, or an empty string. */
    Function("localIp") { -> PrinterTransports.localIp(context) ?: "" }

    /** Scans the local network for hosts answering on TCP port 9100. */
    AsyncFunction("networkPrinters") { timeoutMs: Int ->
      PrinterTransports.scanNetwork(context, 9100, timeoutMs.coerceIn(150, 2000))
    }

    /** Sends [b64] receipt bytes to the network printer at [address]. */
    AsyncFunction("printNetwork") { address: String, b64: String,
                                    chunk: Int, interMs: Int, postMs: Int ->
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      val size = chunk.coerceIn(16, 16384)
      val via = PrinterTransports.printNetwork(
        address, bytes,
        size, interMs.coerceIn(0, 1000), postMs.coerceIn(100, 20000))
      mapOf("bytes" to bytes.size, "via" to via, "chunk" to size, "name" to address)
    }

    /** USB printers attached to this phone. */
    AsyncFunction("usbPrinters") { ->
      PrinterTransports.usbPrinters(context)
    }

    /** Asks for permission to use the USB printer [name]. */
    AsyncFunction("usbPermission") { name: String ->
      PrinterTransports.usbPermission(context, name)
    }

    /** Send [b64] receipt bytes to a USB printer chosen by [name]. */
    AsyncFunction("printUsb") { name: String, b64: String,
                                chunk: Int, interMs: Int, postMs: Int ->
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      val size = chunk.coerceIn(16, 16384)
      val via = PrinterTransports.printUsb(
        context, name, bytes,
        size, interMs.coerceIn(0, 1000), postMs.coerceIn(100, 20000))
      mapOf("bytes" to bytes.size, "via" to via, "chunk" to size, "name" to name)
    }
  }

  /**
   * Only SecurityException is swallowed, so a missing scan permission never blocks the caller's
   * next step.
   */
  private fun stopSearch(a: BluetoothAdapter) {
    try { if (a.isDiscovering) a.cancelDiscovery() } catch (_: SecurityException) {}
  }

  /**
   * Opens an SPP channel to [d], trying each strategy until one connects.
   * Returns the connected socket and the name of the strategy that worked.
   */
  private fun connect(d: BluetoothDevice, link: String): Pair<BluetoothSocket, String> {
    // Each strategy is a lambda, so no socket is created until that strategy is tried.
    val strategies: List<Pair<String, () -> BluetoothSocket>> = listOf(
      "secure" to { d.createRfcommSocketToServiceRecord(SPP) },
      "insecure" to { d.createInsecureRfcommSocketToServiceRecord(SPP) },
      // Opens RFCOMM channel 1 directly through the hidden createRfcommSocket method.
      "channel1" to { d.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        .invoke(d, 1) as BluetoothSocket },
    )
    // "auto" or blank tries every strategy; any other value keeps only the strategy with that name.
    val ordered = strategies.filter { link == "auto" || link.isBlank() || it.first == link }
    var lastError: Exception? = null
    for ((name, open) in ordered) {
      // A socket that cannot be created is recorded as the last error and the next strategy is
      // tried.
      val sock = try { open() } catch (e: Exception) { lastError = e; continue }
      try {
        // connect blocks until the link is up or it throws; the first success returns with its
        // strategy name.
        sock.connect()
        return sock to name
      } catch (e: Exception) {
        lastError = e
        // A socket that failed to connect is closed before the next strategy opens another.
        try { sock.close() } catch (_: Exception) {}
      }
    }
    // Only the last error's message is shown. A link value that names no strategy leaves the list
    // empty, giving just "Could not connect to the printer."
    throw PrinterException(
      "Could not connect to the printer" +
        (lastError?.message?.let { ": $it" } ?: ".")
    )
  }
}
