// Stand-in for the bike console at the far end of the Bluetooth link: it plays the console's side
// of the RFCOMM socket's shadow, writing the console's frames and reading what the app sent. It
// also plays the host's part that Robolectric leaves out, creating the service the code bound.
package com.cynovia.xbikeapi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BikeConsole {

	/** The handshake of a console with resistance 1 to 16. */
	public static final String HANDSHAKE = "<AEB_OK><AEP_XBike><AET_KM><AEM_X-100><AER_01_16>"
			+ "<AEV_ABC_1.02><AED_1234.5><AEC_10:20><AEZ><AMV_BTM-001_2.10><AMS_SN0042>";

	/**
	 * A sport-data frame: distance 1.25, rpm 80, speed 15.3, bpm 120, resistance 5, calories 33,
	 * watt 150, sensors 512 and 498, forward, 10 rounds a quarter second.
	 */
	public static final String SPORT_FRAME = xFrame("0125080153120050331505124981" + "0A");

	public interface Condition {
		boolean met() throws Exception;
	}

	public final BluetoothDevice device;
	private final StringBuilder sent = new StringBuilder();
	private ServiceController<ADBluetoothService> service;

	public BikeConsole(String address) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("XBike");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
	}

	/** A sport-data frame with checksum: "<X", 30 data characters, the checksum, ">". */
	public static String xFrame(String data) {
		int sum = 'X';
		for (char c : data.toCharArray())
			sum += c;
		return String.format("<X%s%02X>", data, sum & 255);
	}

	/** Connects ADFunction to this console: its bind, the link, then the console's handshake. */
	public void connect(String handshake) throws Exception {
		ADFunction.getInstance().connectDeviceXBike(device, RuntimeEnvironment.getApplication());
		link(boundIntent(), true, handshake);
	}

	/** The intent ADFunction bound, which Robolectric records without creating the service. */
	public static Intent boundIntent() throws Exception {
		Field boundIntent = ADFunction.class.getDeclaredField("mServiceIntent");
		boundIntent.setAccessible(true);
		return (Intent) boundIntent.get(ADFunction.getInstance());
	}

	/**
	 * Creates the service for an intent the code bound or started, as Android would, then answers
	 * the app's handshake until connected.
	 */
	public void link(Intent intent, boolean bind, String handshake) throws Exception {
		service = Robolectric.buildService(ADBluetoothService.class, intent).create();
		if (bind)
			service.bind();
		else
			service.startCommand(0, 1);
		// The app sends "<AEB>" two seconds after the link is up, on the main looper's clock.
		until(() -> {
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			return sent().contains("<AEB>");
		});
		write(handshake);
		until(() -> ADFunction.getInstance().getXBikeConnectionStatus() == ADFunction.XBikeConnectionStatusConnected);
	}

	public void write(String frames) throws IOException {
		socket().getInputStreamFeeder().write(frames.getBytes());
		socket().getInputStreamFeeder().flush();
	}

	/** Everything the app has sent to the console so far. */
	public String sent() throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		PipedInputStream sink = socket().getOutputStreamSink();
		while (sink.available() > 0)
			sent.append((char) sink.read());
		return sent.toString();
	}

	/** What the app has sent since the last call. */
	public String take() throws IOException {
		String frames = sent();
		sent.setLength(0);
		return frames;
	}

	/** Ends the link from the console's side, as when it goes out of range. */
	public void drop() throws IOException {
		socket().getInputStreamFeeder().close();
	}

	/** Android destroys a service that nothing binds any more. */
	public void destroyService() {
		service.unbind().destroy();
		service = null;
	}

	/**
	 * ADFunction's state is static: leaves it stopped and disconnected, and ends the link without
	 * a status broadcast that could reach the next test.
	 */
	public void leave() throws IOException {
		ADFunction.getInstance().receiveData("<ACC_OK><AEX_OK>".getBytes());
		if (service != null)
			destroyService();
		drop();
	}

	private ShadowBluetoothSocket socket() throws IOException {
		return shadowOf(device.createRfcommSocketToServiceRecord(null));
	}

	/** Runs the main looper until the condition holds, while the link's thread delivers. */
	public static void until(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}
}
