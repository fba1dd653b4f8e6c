// A short session of the game, run by Robolectric (the Android host):
//   mvn -q test -Dtest=JumpRunExample -Dmaven.test.redirectTestOutputToFile=false 2>/dev/null
// It plays only the host's part (Android's, the Unity script's) and leaves the work to the
// project's classes. The bike console is BikeConsole, a stand-in that writes the console's frames
// into the Bluetooth socket's shadow. It prints each message that reaches Unity (the Unity
// stand-in's log) and each frame the app sent to the console.
package com.telvotia.inc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.cynovia.xbikeapi.BikeConsole;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class JumpRunExample {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BikeConsole console = new BikeConsole("00:11:22:33:44:55");
	private int shown;

	@Test
	public void session() throws Exception {
		// Android: Bluetooth on with two bonded devices, the permission granted, the game launched.
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(console.device, phone)));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		JumpRunActivity game = Robolectric.buildActivity(JumpRunActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

		// The Unity script.
		XBikeEventReceiver xbike = new XBikeEventReceiver();
		xbike.addGameObject("Bike");
		show("getBluetoothDevice() = " + xbike.getBluetoothDevice());
		xbike.connect();
		show("connect()");

		// Android: the picker the game asked for, a click on the first paired device, its result.
		IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		ADDeviceListActivity picker = Robolectric.buildActivity(ADDeviceListActivity.class, request.intent).setup().get();
		((ListView) picker.findViewById(app.getResources().getIdentifier("paired_devices", "id", app.getPackageName())))
				.performItemClick(null, 0, 0);
		shadowOf(game).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		show("picker: " + shadowOf(picker).getResultIntent().getExtras());

		// Android creates the service the library bound; the console answers the handshake.
		console.link(BikeConsole.boundIntent(), true, BikeConsole.HANDSHAKE);
		show("console: " + BikeConsole.HANDSHAKE);
		show("getConnectedDeviceName() = " + xbike.getConnectedDeviceName());

		xbike.start();
		show("start()");
		console(BikeConsole.SPORT_FRAME, "OnXBikeDataChange");
		xbike.setResistance(5);
		show("setResistance(5)");
		xbike.pause();
		show("pause()");
		console("<ACP_OK>", "OnXBikeSportStatusChange(2)");
		xbike.start();
		show("start()");
		console("<KEY51>", "OnXBikeLeftPressed");
		xbike.stop();
		show("stop()");
		console("<ACC_OK>", "OnXBikeSportStatusChange(0)");
		xbike.disconnect();
		show("disconnect()");
		console("<AEX_OK>", "OnXBikeConnectionStatusChange(0)");
		// Android destroys the service once nothing binds it.
		console.destroyService();
	}

	/** The console writes its frames; the session goes on once Unity has the expected message. */
	private void console(String frames, String unity) throws Exception {
		console.write(frames);
		BikeConsole.until(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.contains(unity)));
		show("console: " + frames);
	}

	/** Prints the step, the frames the app has sent since the last step and what reached Unity. */
	private void show(String step) throws Exception {
		System.out.println(step);
		String frames = console.take();
		if (!frames.isEmpty())
			System.out.println("    app -> console: " + frames);
		List<LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (; shown < unity.size(); shown++)
			System.out.println("    Unity: " + unity.get(shown).msg);
	}
}
