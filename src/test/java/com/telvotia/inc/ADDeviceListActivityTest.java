/*
 * Checks the device picker by filling the Bluetooth adapter's shadow and sending the discovery
 * broadcasts by hand. It reads the picker's views by their resource names and its result from the
 * activity shadow. It covers listing, scanning, duplicate filtering, the empty message, and the OK
 * or cancelled result.
 */
package com.telvotia.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ADDeviceListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	private Activity picker;

	@Before
	public void bluetooth() {
		// Both permissions are granted before the picker reads bonded devices or scans.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(paired).setName("XBike");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
	}

	/**
	 * Looks views up by resource name at run time, so the test needs no generated ids.
	 */
	private View view(String name) {
		return picker.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	/**
	 * Idling the main looper lets the picker's receiver handle the broadcast before the next
	 * assertion.
	 */
	private void broadcast(String action, BluetoothDevice device) {
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanListsFoundDevicesOnceAndAClickReturnsTheAddress() {
		// Bonded devices must be set before setup, since the paired list is filled when the picker
		// is created.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(paired));
		picker = Robolectric.setupActivity(ADDeviceListActivity.class);
		ListView pairedList = (ListView) view("paired_devices");
		ListView newList = (ListView) view("new_devices");
		assertEquals(View.VISIBLE, view("title_paired_devices").getVisibility());
		// A paired row shows the name and address on two lines.
		assertEquals("XBike\n00:11:22:33:44:55",
				((TextView) pairedList.getAdapter().getView(0, null, pairedList)).getText().toString());

		view("button_scan").performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, view("relative_layout_new_devices").getVisibility());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertEquals(View.GONE, view("button_scan").getVisibility());
		assertEquals(View.VISIBLE, view("progressBarScan").getVisibility());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		// A second ACTION_FOUND for the same device and one for the bonded device add no rows,
		// leaving a count of 1.
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		broadcast(BluetoothDevice.ACTION_FOUND, paired);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(1, newList.getAdapter().getCount());
		assertEquals(View.VISIBLE, view("button_scan").getVisibility());
		// When discovery finishes, the progress bar becomes INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, view("progressBarScan").getVisibility());
		assertEquals(View.GONE, view("message_none_found").getVisibility());

		// Tapping a row finishes the picker with RESULT_OK and that row's address.
		newList.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("66:77:88:99:AA:BB",
				shadowOf(picker).getResultIntent().getStringExtra(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void withNothingFoundTheTextShowsAndBackCancels() {
		picker = Robolectric.setupActivity(ADDeviceListActivity.class);
		// With no bonded devices the paired title is hidden and the empty message shows.
		assertEquals(View.GONE, view("title_paired_devices").getVisibility());
		assertEquals(View.VISIBLE, view("message_none_found").getVisibility());

		view("button_scan").performClick();
		// A found bonded device hides the message during the scan but adds no row, so the message
		// returns when discovery finishes.
		broadcast(BluetoothDevice.ACTION_FOUND, paired);
		assertEquals(View.GONE, view("message_none_found").getVisibility());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(View.VISIBLE, view("message_none_found").getVisibility());

		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void withoutBluetoothThePickerShowsNoneFound() {
		// With no adapter, a scan still ends showing the empty message.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		picker = Robolectric.setupActivity(ADDeviceListActivity.class);
		view("button_scan").performClick();
		assertEquals(View.VISIBLE, view("message_none_found").getVisibility());
	}
}
