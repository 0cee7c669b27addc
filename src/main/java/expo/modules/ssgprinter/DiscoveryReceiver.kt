/*
 * Collects Bluetooth devices reported during discovery into a shared map ordered by first sighting
 * and keyed by address. It releases a latch when discovery finishes, so a waiting caller can then
 * read the map.
 */
package expo.modules.ssgprinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.concurrent.CountDownLatch

class DiscoveryReceiver(
  private val found: LinkedHashMap<String, Map<String, Any?>>,
  private val module: SsgPrinterModule,
  private val done: CountDownLatch
) : BroadcastReceiver() {
  @SuppressLint("MissingPermission")
  override fun onReceive(context: Context?, intent: Intent?) {
    when (intent?.action) {
      BluetoothDevice.ACTION_FOUND -> {
        // API 33 and later use the typed extra getter, and older releases fall back to the
        // deprecated untyped one.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
        // Bonded devices are skipped. A repeat sighting overwrites the entry but keeps its
        // original position.
        if (device != null && device.bondState != BluetoothDevice.BOND_BONDED) {
          found[device.address] = module.describe(device, false)
        }
      }
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> done.countDown()
    }
  }
}
