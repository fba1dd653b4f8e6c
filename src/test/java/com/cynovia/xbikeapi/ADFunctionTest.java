/*
 * Drives the ADFunction singleton against BikeConsole, which writes console frames into the
 * Bluetooth socket's shadow and reads back what the app wrote. Each test checks the frames sent,
 * the listener events in order, or the static data classes. A listener installed before each test
 * records every callback as a short string in events. connect() runs the full handshake and then
 * discards its frames and events, so a test sees only its own. ADFunction's state outlives a test,
 * so the @After step calls leave() to end stopped and disconnected.
 */
package com.cynovia.xbikeapi;

import static com.cynovia.xbikeapi.BikeConsole.SPORT_FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADFunctionTest {

	/**
	 * A text sport-data frame. sportDataFramesFillSportData expects it to read as distance 12.5,
	 * rpm 80, speed 25.3, bpm 120, resistance 5, calories 33, watt 150, sensors 512 and 498, and
	 * direction 1.
	 */
	static final String ADA = "<ADA_012.5_080_25.3_120_05_033_150_000_512_498_000_1_000000>";

	/**
	 * The same instance serves every test, so listen() installs a fresh listener each time.
	 */
	private final ADFunction function = ADFunction.getInstance();
	/**
	 * Callbacks in arrival order; several assertions compare the whole list, so an extra or
	 * reordered event fails them.
	 */
	private final List<String> events = new ArrayList<>();
	private final BikeConsole console = new BikeConsole("00:11:22:33:44:55");

	@Before
	public void listen() {
		// Each callback adds its name and argument, so a list such as "sport 1", "data" shows both
		// the events and their order.
		function.setListener(new ADXBikeListener() {
			public void onXBikeConnectionStatusChanged(int status) { events.add("status " + status); }
			public void onXBikeSportDataChanged(ADSportData data) { events.add("data"); }
			public void onXBikeSportStatusChanged(int status) { events.add("sport " + status); }
			public void onXBikeNoResistance() { events.add("noResistance"); }
			public void onXBikeError(int errorCode) { events.add("error " + errorCode); }
			public void onXBikeKEY01StatePressed(boolean pressed) { events.add("key01 " + pressed); }
			public void onXBikeKEY02StatePressed(boolean pressed) { events.add("key02 " + pressed); }
			public void onXBikeUpButtonStatePressed(boolean pressed) { events.add("up " + pressed); }
			public void onXBikeDownButtonStatePressed(boolean pressed) { events.add("down " + pressed); }
			public void onXBikeLeftButtonPressed(boolean pressed) { events.add("left " + pressed); }
			public void onXBikeRightButtonPressed(boolean pressed) { events.add("right " + pressed); }
		});
	}

	@After
	public void disconnect() throws Exception {
		// Runs even after a failed assertion, so a half-connected or riding state cannot leak into
		// the next test.
		console.leave();
	}

	/**
	 * Clearing here drops the "status 1" and "status 2" events and the handshake acknowledgements,
	 * leaving a connected, stopped console.
	 */
	private void connect() throws Exception {
		console.connect(BikeConsole.HANDSHAKE);
		console.take();
		events.clear();
	}

	@Test
	public void handshakeConnectsAndReportsTheConsoleDetails() throws Exception {
		// Measured on the looper's clock, which the handshake advances while it runs delayed
		// tasks.
		long start = SystemClock.uptimeMillis();
		console.connect(BikeConsole.HANDSHAKE);
		// The two seconds before "<AEB>" pass on the main looper, not in a blocked receiver.
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);

		// Each handshake frame the console sent is acknowledged with its own _OK in the same
		// order, between the opening <AEB> and a closing <ACC>.
		assertEquals("<AEB><AEP_OK><AET_OK><AEM_OK><AER_OK><AEV_OK><AED_OK><AEC_OK><AEZ_OK><AMV_OK><AMS_OK><ACC>",
				console.take());
		assertEquals(List.of("status 1", "status 2"), events);
		// A new ADInitialData is expected to expose what HANDSHAKE carried; for example,
		// <AER_01_16> gives minimum 1 and maximum 16.
		ADInitialData data = new ADInitialData();
		assertEquals("XBike", data.getConsoleName());
		assertEquals("KM", data.getConsoleUnit());
		assertEquals("X-100", data.getModelName());
		assertEquals("ABC", data.getConsoleSoftwareName());
		assertEquals("1.02", data.getConsoleSoftwareFW());
		assertEquals(1234.5, data.getTotalDistance(), 0);
		assertEquals("10:20", data.getTotalTime());
		assertEquals(1, data.getMinResistance());
		assertEquals(16, data.getMaxResistance());
		assertEquals("BTM-001", data.getModuleName());
		assertEquals("2.10", data.getModuleFW());
		assertEquals("SN0042", data.getModuleSN());
	}

	@Test
	public void handshakeWithoutResistanceReportsNoResistance() throws Exception {
		console.connect("<AEB_OK><AEP_XBike><AEZ><AMS_SN0042>");

		// Without <AER_..> the listener hears noResistance, before the status turns to connected.
		assertEquals(List.of("status 1", "noResistance", "status 2"), events);
		// The maximum keeps its default of 1 when no range arrives.
		assertEquals(1, new ADInitialData().getMaxResistance());
	}

	@Test
	public void malformedHandshakeFramesKeepTheDefaultsAndAreAcknowledged() throws Exception {
		// Each frame is malformed: a non-numeric maximum, a missing second field, a non-numeric
		// distance and a missing firmware field.
		console.connect("<AEB_OK><AER_05_x><AEV_1><AED_x><AMV_1><AMS_SN0042>");

		// Malformed frames are still acknowledged, and only frames actually received get an _OK.
		assertEquals("<AEB><AER_OK><AEV_OK><AED_OK><AMV_OK><AMS_OK><ACC>", console.take());
		assertEquals(List.of("status 1", "noResistance", "status 2"), events);
		// The bad <AER_05_x> leaves the minimum at its default instead of taking 05.
		assertEquals(1, new ADInitialData().getMinResistance());
	}

	@Test
	public void sportControlFollowsTheConsole() throws Exception {
		connect();

		// Resistance is sent as two digits, and the status changes only when the console answers
		// with a sport frame.
		function.startSport(5);
		assertEquals("<ADB_05>", console.take());
		console.write(ADA);
		BikeConsole.until(() -> function.getSportStatus() == ADFunction.XBikeSportStatusStart);
		function.setResistance(7);
		assertEquals("<ADB_07>", console.take());
		function.pauseSport();
		assertEquals("<ACP>", console.take());
		console.write("<ACP_OK>");
		BikeConsole.until(() -> function.getSportStatus() == ADFunction.XBikeSportStatusPause);
		// Resume is expected to send the 05 given to startSport, not the 07 set afterwards.
		function.resumeSport();
		assertEquals("<ADB_05>", console.take());
		// The checksummed frame form also moves the status back to start.
		console.write(SPORT_FRAME);
		BikeConsole.until(() -> function.getSportStatus() == ADFunction.XBikeSportStatusStart);
		function.stopSport();
		assertEquals("<ACC>", console.take());
		console.write("<ACC_OK>");
		BikeConsole.until(() -> function.getSportStatus() == ADFunction.XBikeSportStatusStop);

		// One frame split across two writes, with a console-side <ADP> in the same chunk as its
		// tail. The joined frame still counts, and the console's own pause is acknowledged.
		console.write("<ADA_");
		console.write(ADA.substring(5) + "<ADP>");
		BikeConsole.until(() -> function.getSportStatus() == ADFunction.XBikeSportStatusPause);
		assertEquals("<ADP_OK>", console.take());
		// <ADS> is acknowledged, yet the status stays at pause.
		console.write("<ADS>");
		BikeConsole.until(() -> console.sent().contains("<ADS_OK>"));
		assertEquals(ADFunction.XBikeSportStatusPause, function.getSportStatus());
		// Each "sport 1" comes just before the "data" of the frame that started the ride.
		assertEquals(List.of("sport 1", "data", "sport 2", "sport 1", "data", "sport 0", "sport 1", "data", "sport 2"),
				events);
	}

	@Test
	public void sportDataFramesFillSportData() throws Exception {
		connect();

		console.write(ADA);
		BikeConsole.until(() -> events.contains("data"));
		ADSportData data = new ADSportData();
		assertEquals(12.5, data.getDistance(), 0);
		assertEquals(80, data.getRPM());
		assertEquals(25.3, data.getSpeed(), 0);
		assertEquals(120, data.getBPM());
		assertEquals(5, data.getResistance());
		assertEquals(33, data.getCalories());
		assertEquals(150, data.getWatt());
		assertEquals(512, data.getLeftRightSensor());
		assertEquals(498, data.getUpDownSensor());
		assertEquals(1, data.getRPMDirection());

		// Same layout as SPORT_FRAME. The four distance digits 0250 give 2.5, speed 153 gives
		// 15.3, and the last two characters, read as hex 0B, give 11 rounds.
		console.write(BikeConsole.xFrame("0250080153120050331505124981" + "0B"));
		// Three events: the second frame reports data only, since the status is already start.
		BikeConsole.until(() -> events.size() == 3);
		assertEquals(2.5, data.getDistance(), 0);
		assertEquals(15.3, data.getSpeed(), 0);
		assertEquals(11, data.getRoundsPerQuarterSecond());
		assertEquals(List.of("sport 1", "data", "data"), events);
	}

	@Test
	public void framesAreSplitJoinedOrDroppedByTheirRules() throws Exception {
		connect();
		// receiveData is called on the test thread, so events are checked at once without until.
		function.receiveData(SPORT_FRAME.substring(0, 10).getBytes());
		function.receiveData((SPORT_FRAME.substring(10) + "<KEY11><KEY21>").getBytes());
		assertEquals(List.of("sport 1", "data", "key01 true", "key02 true"), events);

		events.clear();
		// Characters 32 and 33 of the 35-character frame are its checksum; swapping them for
		// another value makes the frame fail the check.
		String badChecksum = SPORT_FRAME.substring(0, 32)
				+ (SPORT_FRAME.substring(32, 34).equals("00") ? "01" : "00") + ">";
		function.receiveData(badChecksum.getBytes());
		// An extra distance digit makes the frame too long.
		function.receiveData(SPORT_FRAME.replace("0125", "01250").getBytes());
		// A three-character distance instead of five breaks the text frame's fixed widths.
		function.receiveData(ADA.replace("012.5", "12.5").getBytes());
		assertEquals(List.of(), events);
		// All three frames were dropped, so the distance is still the 1.25 of the first frame.
		assertEquals(1.25, new ADSportData().getDistance(), 0);
	}

	@Test
	public void sportCommandsAreSentOnlyInTheirStatesAndRange() throws Exception {
		function.startSport(1);
		function.setUserWeight(70);
		connect();

		// While connected but stopped, control commands send nothing, and startSport rejects 0 and
		// 17, outside 1 to 16.
		function.setResistance(5);
		function.pauseSport();
		function.resumeSport();
		function.stopSport();
		function.startSport(0);
		function.startSport(17);
		assertEquals("", console.take());
		// 16 is accepted. Once the data frame sets the status to start, a second startSport and an
		// out-of-range resistance send nothing.
		function.startSport(16);
		function.receiveData(ADA.getBytes());
		function.startSport(3);
		function.setResistance(17);
		assertEquals("<ADB_16>", console.take());
	}

	@Test
	public void keysUpdateButtonsAndReachTheListenerOnceConnected() throws Exception {
		// A key updates ADButtonData even while disconnected, but the listener hears it only once
		// connected, and connecting resets the buttons.
		function.receiveData("<KEY31>".getBytes());
		assertTrue(ADButtonData.UpButton);
		assertEquals(List.of(), events);
		connect();
		assertFalse(ADButtonData.UpButton);

		// In <KEYnb>, n from 1 to 6 selects key01, key02, up, down, left or right, and b gives
		// pressed (1) or released (0).
		console.write("<KEY11><KEY21><KEY31><KEY41><KEY51><KEY61><KEY10><KEY60>");
		BikeConsole.until(() -> events.size() == 8);
		assertEquals(List.of("key01 true", "key02 true", "up true", "down true", "left true", "right true",
				"key01 false", "right false"), events);
		assertTrue(ADButtonData.Key02 && ADButtonData.UpButton && ADButtonData.DownButton && ADButtonData.LeftButton);
		assertFalse(ADButtonData.Key01 || ADButtonData.RightButton);
	}

	@Test
	public void consoleErrorReachesTheListener() throws Exception {
		connect();
		console.write("<AEE_1>");
		// The console's <AEE_1> is expected to reach the listener as error 0.
		BikeConsole.until(() -> events.contains("error 0"));
	}

	@Test
	public void userWeightIsSentWhenNotRiding() throws Exception {
		connect();
		function.setUserWeight(72);
		// The weight is sent as three digits while stopped; after the data frame starts the ride,
		// it is not sent.
		assertEquals("<AEW_072>", console.take());
		function.receiveData(ADA.getBytes());
		function.setUserWeight(80);
		assertEquals("", console.take());
	}

	@Test
	public void cancelDisconnectsWhenTheConsoleAcknowledges() throws Exception {
		connect();
		// Cancel only sends <AEX>; the link stays up until the console's <AEX_OK>.
		function.cancelConnectXBike();
		assertEquals("<AEX>", console.take());
		console.write("<AEX_OK>");
		BikeConsole.until(() -> function.getXBikeConnectionStatus() == ADFunction.XBikeConnectionStatusDisconnect);
		// After the acknowledgement the library has unbound its service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		console.destroyService();
		// Destroying the service closes the link without a second status, so only ADFunction's
		// "status 0" is heard.
		assertEquals(List.of("status 0"), events);
	}

	@Test
	public void cancelWhileConnectingDisconnectsAtOnce() throws Exception {
		// No service is created here, so the library is still in the connecting state when cancel
		// arrives.
		function.connectDeviceXBike(console.device, RuntimeEnvironment.getApplication());
		function.cancelConnectXBike();
		assertEquals(ADFunction.XBikeConnectionStatusDisconnect, function.getXBikeConnectionStatus());
		// Cancelling before the link is up disconnects at once, without waiting for <AEX_OK>.
		assertEquals(List.of("status 1", "status 0"), events);
	}

	@Test
	public void consoleDisconnectIsAcknowledgedAndTheDroppedLinkUnbinds() throws Exception {
		connect();
		// A console-side <AEX> is acknowledged but does not by itself end the connection.
		console.write("<AEX>");
		BikeConsole.until(() -> console.sent().contains("<AEX_OK>"));
		assertEquals(ADFunction.XBikeConnectionStatusConnected, function.getXBikeConnectionStatus());
		// Closing the feeder ends the link's read loop, which reports the drop as status 0, and
		// the library then unbinds.
		console.drop();
		BikeConsole.until(() -> function.getXBikeConnectionStatus() == ADFunction.XBikeConnectionStatusDisconnect);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(List.of("status 0"), events);
	}
}
