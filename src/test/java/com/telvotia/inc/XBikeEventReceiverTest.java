/*
 * Drives XBikeEventReceiver from the game's side and BikeConsole from the Bluetooth side. Every
 * message that reaches Unity is read back from the "Unity" log tag as Object.Method(argument).
 * Before each test the game is launched from the package's launch intent and a receiver registers
 * the object "Bike". Tests cover broadcasts, bonded-device JSON, enabling Bluetooth, the picker,
 * activity results, the sport and connection flow over the console, the explicit service start and
 * the dialogs.
 */
package com.telvotia.inc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cynovia.xbikeapi.BikeConsole;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XBikeEventReceiverTest {

	/**
	 * Matches the device BikeConsole creates, which is bonded and named XBike.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BikeConsole console = new BikeConsole(ADDRESS);
	/**
	 * The package's launcher entry; the first test checks it resolves to JumpRunActivity.
	 */
	private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	private JumpRunActivity game;
	private XBikeEventReceiver xbike;

	/** Android launches the game; the Unity script creates the receiver and registers "Bike". */
	@Before
	public void launch() {
		// Bluetooth starts enabled, so connect() opens the picker unless a test turns the adapter
		// off.
		shadowOf(adapter).setEnabled(true);
		game = Robolectric.buildActivity(JumpRunActivity.class, launch).setup().get();
		xbike = new XBikeEventReceiver();
		xbike.addGameObject("Bike");
		// Runs tasks posted during launch before any test step.
		idle();
	}

	@After
	public void disconnect() throws Exception {
		console.leave();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages Unity received, in order. */
	private static List<String> heard() {
		// Unity messages are read from the log, so each entry reads like "Bike.OnXBikeError(0)".
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private void hears(String message) throws Exception {
		// Waits up to BikeConsole's timeout, since console frames arrive on the link's thread.
		BikeConsole.until(() -> heard().contains(message));
	}

	@Test
	public void theLauncherStartsTheGameAndEachObjectHearsBluetoothEvents() {
		assertEquals(JumpRunActivity.class.getName(), launch.getComponent().getClassName());
		// The receiver built without arguments is expected to attach to the running game.
		assertSame(xbike, game.m_XBikeEventReceiver);
		// Adding Menu twice and removing it once still leaves Menu hearing the broadcast exactly
		// once, after Bike.
		xbike.addGameObject("Menu");
		xbike.addGameObject("Menu");
		xbike.removeGameObject("Menu");

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		idle();
		assertEquals(List.of("Bike.OnBluetoothEvent(" + BluetoothDevice.ACTION_ACL_CONNECTED + ")",
				"Menu.OnBluetoothEvent(" + BluetoothDevice.ACTION_ACL_CONNECTED + ")"), heard());
	}

	@Test
	public void bondedDevicesAreListedAsAJsonArray() {
		assertEquals("[]", xbike.getBluetoothDevice());
		shadowOf(adapter).setBondedDevices(Set.of(console.device));
		// bondState 12 is BluetoothDevice.BOND_BONDED.
		assertEquals("[{\"address\":\"" + ADDRESS + "\",\"bondState\":12,\"name\":\"XBike\"}]", xbike.getBluetoothDevice());
	}

	@Test
	public void connectAsksToEnableBluetoothOrOpensThePicker() {
		// A disabled adapter makes connect() ask to enable Bluetooth instead of opening the
		// picker.
		shadowOf(adapter).setEnabled(false);
		xbike.connect();
		IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(XBikeEventReceiver.REQUEST_ENABLE_BT, request.requestCode);

		shadowOf(adapter).setEnabled(true);
		xbike.connect();
		request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(ADDeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(XBikeEventReceiver.REQUEST_CONNECT_DEVICE, request.requestCode);

		// With Bluetooth unsupported, the list is empty and connect() goes straight to the picker.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		XBikeEventReceiver noBluetooth = new XBikeEventReceiver(game);
		assertEquals("[]", noBluetooth.getBluetoothDevice());
		noBluetooth.connect();
		assertEquals(XBikeEventReceiver.REQUEST_CONNECT_DEVICE, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void activityResultsBecomeTheConnectionOrUnityMessages() throws Exception {
		// A cancelled picker and a refused enable both report status 0, and an accepted enable
		// reports 1. Each result is followed by OnPressFlatbedBack.
		game.onActivityResult(XBikeEventReceiver.REQUEST_CONNECT_DEVICE, Activity.RESULT_CANCELED, null);
		game.onActivityResult(XBikeEventReceiver.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
		game.onActivityResult(XBikeEventReceiver.REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Bike.OnXBikeBluetoothStatusChange(0)", "Bike.OnPressFlatbedBack()",
				"Bike.OnXBikeBluetoothStatusChange(1)", "Bike.OnPressFlatbedBack()",
				"Bike.OnXBikeBluetoothStatusChange(0)", "Bike.OnPressFlatbedBack()"), heard());

		// A picked address leads to a connect message and connection status 1.
		game.onActivityResult(XBikeEventReceiver.REQUEST_CONNECT_DEVICE, Activity.RESULT_OK,
				new Intent().putExtra(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
		hears("Bike.OnXBikeConnectionStatusChange(1)");
		assertTrue(heard().contains("Bike.OnXBikeMessage(connect(" + ADDRESS + "))"));
	}

	@Test
	public void connectByAddressReachesTheConsoleAndDrivesTheSport() throws Exception {
		xbike.connect(ADDRESS);
		idle();
		// The console creates the service the receiver bound and answers the handshake.
		console.link(BikeConsole.boundIntent(), true, BikeConsole.HANDSHAKE);
		hears("Bike.OnXBikeConnectionStatusChange(2)");
		assertEquals("XBike", xbike.getConnectedDeviceName());
		console.take();
		// Clears the handshake frames and log, so the list below starts with the sport.
		ShadowLog.clear();

		xbike.start();
		// start() with no resistance set sends 01.
		assertEquals("<ADB_01>", console.take());
		// The keys report only changes: releasing an unpressed left, a repeated press and a
		// repeated release add nothing.
		console.write(BikeConsole.SPORT_FRAME
				+ "<KEY50><KEY51><KEY51><KEY61><KEY60><KEY60><KEY31><AEE_1>");
		hears("Bike.OnXBikeError(0)");
		xbike.setResistance(5);
		xbike.pause();
		assertEquals("<ADB_05><ACP>", console.take());
		console.write("<ACP_OK>");
		hears("Bike.OnXBikeSportStatusChange(2)");
		xbike.start();
		// start() from pause sends the current 05, and Unity hears resumsport.
		assertEquals("<ADB_05>", console.take());
		xbike.stop();
		assertEquals("<ACC>", console.take());
		console.write("<ACC_OK>");
		hears("Bike.OnXBikeSportStatusChange(0)");
		xbike.disconnect();
		// The connected name is cleared at once, before the console acknowledges <AEX>.
		assertEquals("", xbike.getConnectedDeviceName());
		assertEquals("<AEX>", console.take());
		console.write("<AEX_OK>");
		hears("Bike.OnXBikeConnectionStatusChange(0)");
		assertEquals(List.of("Bike.OnXBikeMessage(startsport)", "Bike.OnXBikeSportStatusChange(1)",
				"Bike.OnXBikeDataChange({\"bpm\":120,\"calories\":33,\"distance\":1.25,\"leftRightSensor\":512,"
						+ "\"resistance\":5,\"rpm\":80,\"rpmDirection\":1,\"speed\":15.3,\"upDownSensor\":498,"
						+ "\"watt\":150,\"RoundsPerQuarterSecond\":10})",
				"Bike.OnXBikeLeftPressed(true)", "Bike.OnXBikeRightPressed(true)", "Bike.OnXBikeRightPressed(false)",
				"Bike.OnXBikeUpPressed(true)", "Bike.OnXBikeError(0)", "Bike.OnXBikeMessage(50)",
				"Bike.OnXBikeMessage(51)", "Bike.OnXBikeMessage(52)", "Bike.OnXBikeSportStatusChange(2)",
				"Bike.OnXBikeMessage(resumsport)", "Bike.OnXBikeSportStatusChange(0)",
				"Bike.OnXBikeConnectionStatusChange(0)"), heard());
	}

	@Test
	public void theReflectionPathStartsTheServiceItselfAndConnects() throws Exception {
		// This path starts the service itself through an explicit intent for this package, which
		// the console then creates with a start command instead of a bind.
		xbike.connect(ADDRESS, true);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName(), started.getPackage());
		console.link(started, false, BikeConsole.HANDSHAKE);
		hears("Bike.OnXBikeConnectionStatusChange(2)");
		assertTrue(heard().contains("Bike.OnXBikeMessage(Service Start Successful !!)"));

		xbike.disconnect();
		// Disconnect still ends with <AEX> on this path.
		assertTrue(console.sent().endsWith("<AEX>"));
	}

	@Test
	public void aBondedDeviceChosenInTheDialogConnects() throws Exception {
		shadowOf(adapter).setBondedDevices(Set.of(console.device));
		xbike.showBluetoothDeviceDialog();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog lists bonded devices by name, and choosing one connects to that address.
		assertArrayEquals(new CharSequence[] { "XBike" }, dialog.getItems());
		dialog.clickOnItem(0);
		hears("Bike.OnXBikeConnectionStatusChange(1)");
		assertTrue(heard().contains("Bike.OnXBikeMessage(connect(" + ADDRESS + "))"));

		xbike.showMessageDialog("Ride on");
		assertEquals("Ride on", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
