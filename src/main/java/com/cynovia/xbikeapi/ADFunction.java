/*
 * Talks to an exercise-bike console over a Bluetooth link run by a bound service, exchanging ASCII
 * frames of the form <...> through local broadcasts. connectDeviceXBike registers two receivers
 * and binds the service. The status receiver reacts to link state by scheduling the <AEB>
 * handshake, and the receive receiver feeds bytes to receiveData, which buffers them, cuts out
 * whole frames and dispatches each by its prefix. Console info frames fill ADInitialData and are
 * answered with an _OK echo, and the module serial frame moves the connection to connected. Sport
 * frames fill ADSportData and drive the stop/start/pause state, which, with the connection state,
 * guards every public command.
 */
package com.cynovia.xbikeapi;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.apache.http.util.EncodingUtils;

/**
 * Connection, sport and Bluetooth states are static and so shared by every instance, while the
 * frame buffer, receivers and service connection belong to the instance that getInstance creates.
 */
public class ADFunction {

	private String TAG = ADFunction.class.getSimpleName();
	
	private static ADFunction mInstance = null;
	
	private static ADXBikeListener mListener = null;
	
	public static final int XBikeConnectionStatusDisconnect = 0;
	public static final int XBikeConnectionStatusConnecting = 1;
	public static final int XBikeConnectionStatusConnected = 2;
	public static final int XBikeSportStatusStop = 0;
	public static final int XBikeSportStatusStart = 1;
	public static final int XBikeSportStatusPause = 2;
	public static final int XBikeConsoleErrorE1 = 0;
	public static final int XBikeButtonKEY01 = 0;
	public static final int XBikeButtonKEY02 = 1;
	public static final int XBikeButtonKEY03 = 2;
	public static final int XBikeButtonKEY04 = 3;
	public static final int XBikeButtonKEY05 = 4;
	public static final int XBikeButtonKEY06 = 5;

	/**
	 * Last link state from the status receiver: 0 means not connected and 2 connected.
	 */
	private static int mBluetoothConnectionStatus;
	private static int mXBikeConnectionStatus;
	private static int mXBikeSportStatus;

	/**
	 * The object handed to onXBikeSportDataChanged; receiveData writes values through
	 * ADSportData.Distance and the like rather than through this reference.
	 */
	private ADSportData mSportData = new ADSportData();

	/**
	 * Set by connectDeviceXBike; sendCommand and the unbind calls use it, so commands need a prior
	 * connect.
	 */
	private static Context mApplicationContext = null;

	/**
	 * Resistance that resumeSport sends; set by start, setResistance and pausing, and put back to
	 * 1 when the sport stops or a new connection begins.
	 */
	private static int mDefaultResistance = 1;

	/**
	 * True once an AER frame parses; checked when the module serial frame arrives.
	 */
	private boolean mHaveResistance = false;
	
	/**
	 * A frame split across broadcasts stays in the buffer until its '>' arrives, and several
	 * frames in one chunk are handled in order by the loop.
	 */
	protected synchronized void receiveData(byte[] data) {
		if (data == null || data.length <= 0)
			return;
		
		// Data Receiving
		String newString = EncodingUtils.getAsciiString(data);
		mStringBuilder.append(newString);
		ADLog.d(TAG, String.format("RCV %s", newString));

		// Data Analysis
		while (mStringBuilder.length() > 3) {
			// With no '<', or no '>' after it, the method returns and keeps the whole buffer for
			// the next call.
			int start = mStringBuilder.indexOf(StartSymbol);
			if (start < 0)
				return;
			int stop = mStringBuilder.indexOf(StopSymbol, start);
			if (stop < 0)
				return;
			String response = mStringBuilder.substring(start, stop + 1);
			String elseString = null;
			// When '>' is the last character, elseString is empty and the buffer ends up empty.
			if (stop != mStringBuilder.length()) {
				elseString = mStringBuilder.substring(stop + 1);
			}
			// Any text before the frame's '<' is dropped here together with the frame.
			mStringBuilder.setLength(0);
			if (elseString != null)
				mStringBuilder.append(elseString);

			// Check Message
			if (response.equalsIgnoreCase("<AEB_OK>")) { // Receive XBike Connection Response
				
			} else if (response.startsWith("<AEP_")) { // Console Name
				// Cutting from 5 to length-1 strips the five-character prefix and the closing '>',
				// so "<AEP_Name>" gives "Name"; the same cut is used for the other text frames.
				ADInitialData.ConsoleName = response.substring(5, response.length() - 1);
				didReceiveConsoleName();
				
			} else if (response.startsWith("<AET_")) { // Console Unit
				ADInitialData.ConsoleUnit = response.substring(5, response.length() - 1);
				didReceiveConsoleUnit();
				
			} else if (response.startsWith("<AEM_")) { // Model Name
				ADInitialData.ModelName = response.substring(5, response.length() - 1);
				didReceiveModelName();
				
			} else if (response.startsWith("<AER_")) { // Resistance Level
				// Assumes a two-digit minimum, one separator and a maximum up to ">", e.g.
				// "<AER_01_16>" gives 1 and 16; a shorter frame or non-digits keep the default
				// range, and the frame is still acknowledged.
				try {
					int min = Integer.parseInt(response.substring(5, 7));
					int max = Integer.parseInt(response.substring(8, response.length() - 1));
					ADInitialData.MinResistance = min;
					ADInitialData.MaxResistance = max;
					mHaveResistance = true;
				} catch (Exception e) {
				}
				didReceiveResistanceRange();
				
			} else if (response.startsWith("<AEV_")) { // Version
				// Fixed layout: three characters of software name, one separator, then the
				// firmware text up to ">"; the firmware is cut first, so a shorter frame sets
				// neither.
				try {
					ADInitialData.ConsoleSoftwareFW = response.substring(9, response.length() - 1);
					ADInitialData.ConsoleSoftwareName = response.substring(5, 8);
				} catch (Exception e) {
				}
				didReceiveConsoleSoftwareInfo();
				
			} else if (response.startsWith("<AED_")) { // Total Distance
				try {
					// A value that fails to parse keeps the previous total, which is 0 after a new
					// connect, and the frame is still acknowledged.
					ADInitialData.TotalDistance = Double.parseDouble(response.substring(5, response.length() - 1));
				} catch (Exception e) {
				}
				didReceiveTotalDistance();
				
			} else if (response.startsWith("<AEC_")) { // Total Time
				ADInitialData.TotalTime = response.substring(5, response.length() - 1);
				didReceiveTotalTime();
				
			} else if (response.startsWith("<AEZ")) {
				
				// End for Receive Console Data
				didReceiveConsoleDataFinish();
				
			} else if (response.startsWith("<AMV_")) { // Module Name & FW Version
				// Fixed layout: seven characters of module name, one separator, then the firmware
				// text; the firmware is cut first, so a shorter frame sets neither.
				try {
					ADInitialData.ModuleFW = response.substring(13, response.length() - 1);
					ADInitialData.ModuleName = response.substring(5, 12);
				} catch (Exception e) {
				}
				didReciveModuleNameAndFirmwareVersion();
				
			} else if (response.startsWith("<AMS_")) { // Module S/N
				ADInitialData.ModuleSN = response.substring(5, response.length() - 1);
				didReceiveModuleSN();
				// The serial frame ends the info exchange. If no valid resistance frame came
				// before it, the listener is told. Moving to connected then also sends <ACC>
				// through resetData.
				if (!mHaveResistance && mListener != null) {
					mListener.onXBikeNoResistance();
				}
				setXBikeConnectionStatus(XBikeConnectionStatusConnected);
				
			} else if (response.startsWith("<ADA_")) { // Xbike Sport Data
				
				// Sport data means the sport is running
				if (mXBikeSportStatus != XBikeSportStatusStart) {
					setSportStatus(XBikeSportStatusStart);
				}
				
				// Only a 60-character frame is parsed, with fields at fixed offsets. A parse error
				// stops at the failing field, leaving the fields before it updated and skipping
				// the notification.
				if (mXBikeSportStatus == XBikeSportStatusStart
						&& response.length() == 60) {
					try {
						ADSportData.Distance = Double.parseDouble(response.substring(5, 10));
						ADSportData.RPM = Integer.parseInt(response.substring(11, 14));
						ADSportData.Speed = Double.parseDouble(response.substring(15, 19));
						ADSportData.BPM = Integer.parseInt(response.substring(20, 23));
						ADSportData.Resistance = Integer.parseInt(response.substring(24, 26));
						ADSportData.Calories = Integer.parseInt(response.substring(27, 30));
						ADSportData.Watt = Integer.parseInt(response.substring(31, 34));
						ADSportData.LR = Integer.parseInt(response.substring(39, 42));
						ADSportData.UD = Integer.parseInt(response.substring(43, 46));
						ADSportData.RPMDirection = Integer.parseInt(response.substring(51, 52));
						
						setXBikeSportDataChanged();
						
					} catch (Exception e) {
					}
				}
				
			} else if (response.startsWith("<X")) { // Xbike Sport Data With Checksum
				
				// Sport data means the sport is running
				if (mXBikeSportStatus != XBikeSportStatusStart) {
					setSportStatus(XBikeSportStatusStart);
				}
				
				if (mXBikeSportStatus == XBikeSportStatusStart) {
					// Layout: '<' at 0, 'X' at 1, fields from 2 to 31, two hex checksum characters
					// at 32 and 33, and '>' at 34.
					if (response.length() == 35) {
						
						try {
							String baseData = response.substring(1, 32);
							int baseDataLength = baseData.length();
							// The checksum sums the character codes from index 1 through 31 and
							// keeps the low 8 bits; a sum of 2781 gives 2781 & 255 = 221, which
							// must match "DD".
							int localCheckSum  = 0;
							for(int j = 0; j < baseDataLength; j++){
								int ascii = baseData.charAt(j);
								localCheckSum = localCheckSum + ascii;
							}
							
							localCheckSum = localCheckSum & 255;
							
							String remoteCheckSumString = response.substring(32, 34);
							
							// Radix 16 accepts upper or lower-case hex digits; a non-hex pair
							// throws and drops the frame.
							int remoteCheckSum = Integer.parseInt(remoteCheckSumString, 16);
							
							if (localCheckSum == remoteCheckSum) {
								// Scaled values: four distance digits are divided by 100 and three
								// speed digits by 10, so "1234" gives 12.34 and "255" gives 25.5.
								ADSportData.Distance = Double.parseDouble(response.substring(2, 6)) / 100;
								ADSportData.RPM = Integer.parseInt(response.substring(6, 9));
								ADSportData.Speed = Double.parseDouble(response.substring(9, 12)) / 10;
								ADSportData.BPM = Integer.parseInt(response.substring(12, 15));
								ADSportData.Resistance = Integer.parseInt(response.substring(15, 17));
								ADSportData.Calories = Integer.parseInt(response.substring(17, 20));
								ADSportData.Watt = Integer.parseInt(response.substring(20, 23));
								ADSportData.LR = Integer.parseInt(response.substring(23, 26));
								ADSportData.UD = Integer.parseInt(response.substring(26, 29));
								ADSportData.RPMDirection = Integer.parseInt(response.substring(29, 30));
								
								String roundsPerQuarterSecondString = response.substring(30, 32);
								
								// Two hex digits, so "1A" gives 26.
								int roundsPerQuarterSecond = Integer.parseInt(roundsPerQuarterSecondString, 16);
								
								ADSportData.RoundsPerQuarterSecond = roundsPerQuarterSecond;
								
								setXBikeSportDataChanged();
							}
						} catch (Exception e) {
						}
					}
				}
			} else if (response.equalsIgnoreCase("<KEY10>")) { // Key01 0
				// In each KEY frame the last digit is the new state, 1 setting true and 0 false.
				// ADButtonData updates in any state, but the listener hears only while connected;
				// the same holds for all the key frames below.
				ADButtonData.Key01 = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeKEY01StatePressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY11>")) { // Key01 1
				ADButtonData.Key01 = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeKEY01StatePressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<KEY20>")) { // Key02 0
				ADButtonData.Key02 = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeKEY02StatePressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY21>")) { // Key02 1
				ADButtonData.Key02 = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeKEY02StatePressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<KEY30>")) { // Up Button 0
				ADButtonData.UpButton = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeUpButtonStatePressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY31>")) { // Up Button 1
				ADButtonData.UpButton = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeUpButtonStatePressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<KEY40>")) { // Down Button 0
				ADButtonData.DownButton = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeDownButtonStatePressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY41>")) { // Down Button 1
				ADButtonData.DownButton = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeDownButtonStatePressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<KEY50>")) { // Left Button 0
				ADButtonData.LeftButton = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeLeftButtonPressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY51>")) { // Left Button 1
				ADButtonData.LeftButton = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeLeftButtonPressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<KEY60>")) { // Right Button 0
				ADButtonData.RightButton = false;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeRightButtonPressed(false);
				}
				
			} else if (response.equalsIgnoreCase("<KEY61>")) { // Right Button 1
				ADButtonData.RightButton = true;
				if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
					mListener.onXBikeRightButtonPressed(true);
				}
				
			} else if (response.equalsIgnoreCase("<AEX_OK>")) { // Disconnect Xbike
				
				// Moving to disconnect unbinds the service, either through
				// setBluetoothConnectionStatus(0) or directly when no link was reported.
				setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
				
			} else if (response.equalsIgnoreCase("<AEX>")) { // Disconnect Xbike from Console
				
				// Only acknowledged; this frame leaves the connection state as it is.
				didReciveDisconnect();
				
			} else if (response.equalsIgnoreCase("<ACP_OK>")) { // Console Paused
				
				if (mXBikeSportStatus != XBikeSportStatusPause) {
					setSportStatus(XBikeSportStatusPause);
				}
				
			} else if (response.equalsIgnoreCase("<ACC_OK>")) { // Console Stoped
				
				// Moving to stop clears the sport data and puts the stored resistance back to 1;
				// if already stopped, nothing changes.
				setSportStatus(XBikeSportStatusStop);
				
			} else if (response.equalsIgnoreCase("<ADP>")) { // Console Paused
				
				didReciveConsolePause();
				setSportStatus(XBikeSportStatusPause);
				
				// Stores the current resistance even when the sport was already paused, where
				// setSportStatus would store nothing.
				mDefaultResistance = ADSportData.Resistance;
				
			} else if (response.equalsIgnoreCase("<ADS>")) { // Console Resume
				
				didReciveConsoleResume();
				// The sport is paused here, so it resumes at the resistance stored at pause.
				resumeSport();
				
			} else if (response.equalsIgnoreCase("<AEE_1>")) { // Error
				
				if (mListener != null) {
					// E1 is the only console error code this parser recognises.
					mListener.onXBikeError(XBikeConsoleErrorE1);
				}
				
			}
		}
	}

	/**
	 * Creates the one instance on the first call; the null check is repeated inside the class lock
	 * so that two threads racing here create a single object.
	 */
	public static ADFunction getInstance() {
		if (mInstance == null) {
			synchronized (ADFunction.class) {
				if (mInstance == null) {
					mInstance = new ADFunction();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Because these fields are static, building any instance resets the shared state to
	 * disconnected and stopped.
	 */
	protected ADFunction() {
		mXBikeConnectionStatus = XBikeConnectionStatusDisconnect;
		mXBikeSportStatus = XBikeSportStatusStop;
		mBluetoothConnectionStatus = 0;
	}

	// ==============================================lib api==============================================

	/**
	 * Set Xbike Event Listener
	 * @param listener
	 */
	public void setListener(ADXBikeListener listener) {
		// Static, so it replaces the listener for every instance; null turns all callbacks off.
		mListener = listener;
	}

	/**
	 * Connect XBike
	 * @param bluetoothDevice The Bluetooth Device of you want to connect 
	 * @param context For Bluetooth Api
	 */
	public void connectDeviceXBike(BluetoothDevice bluetoothDevice, Context context) {
		
		// Accepted only from the disconnected state and with non-null arguments; other calls are
		// ignored. The state moves to connecting first, so cancelConnectXBike can abort while the
		// link is set up, and resetAllData clears the previous session's values.
		if (mXBikeConnectionStatus == XBikeConnectionStatusDisconnect && context != null && bluetoothDevice != null) {
			setXBikeConnectionStatus(XBikeConnectionStatusConnecting);
			resetAllData();
			
			mApplicationContext = context.getApplicationContext();
			
			// Register Status Broadcast Receiver
			IntentFilter filter = new IntentFilter("com.cynovia.BluetoothService.STATUS");
			registerAppReceiver(mApplicationContext, mStatusBroadcastReceiver, filter);
			
			// Register Receive Broadcast Receiver
			IntentFilter receiverfilter = new IntentFilter("com.cynovia.BluetoothService.RECEIVE");
			registerAppReceiver(mApplicationContext, mReceiveBroadcastReceiver, receiverfilter);
			
			mServiceIntent = new Intent(mApplicationContext, ADBluetoothService.class);
			
			Bundle bundle = new Bundle();
			// The service receives the target device through the bind intent's extras under the
			// key "BluetoothDevice".
			bundle.putParcelable("BluetoothDevice", bluetoothDevice);
			
			mServiceIntent.putExtras(bundle);
			
			// BIND_AUTO_CREATE creates the service if it is not already running.
			mApplicationContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * From Tiramisu on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the
	 * receiver; earlier versions use the two-argument form.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	private void setXBikeConnectionStatus(int status) {
		if (mXBikeConnectionStatus != status) {
			ADLog.d(TAG, "setXBikeConnectionStatus() " + mXBikeConnectionStatus + " -> " + status);
			mXBikeConnectionStatus = status;
			// Reaching connected sends <ACC> so the console begins from a stopped sport. The
			// listener is told only after these side effects.
			if (mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
				resetData();
			} else if (mXBikeConnectionStatus == XBikeConnectionStatusDisconnect
					&& mBluetoothConnectionStatus != 0) {
				// Bluetooth state 0: not connected
				setBluetoothConnectionStatus(0);
			} else if (mXBikeConnectionStatus == XBikeConnectionStatusDisconnect) {
				// The service has reported no link yet, so no status change unbinds it.
				mApplicationContext.unbindService(mServiceConnection);
			}
			
			if (mListener != null) {
				mListener.onXBikeConnectionStatusChanged(status);
			}
		}
	}
	
	/**
	 * A reported link is unbound on the move to state 0.
	 */
	private void setBluetoothConnectionStatus(int status) {
		if (mBluetoothConnectionStatus != status) {
			ADLog.d(TAG, "setBluetoothConnectionStatus() " + mBluetoothConnectionStatus + " -> " + status);
			mBluetoothConnectionStatus = status;
			// A reported link is unbound on the move to state 0; the status check stops a second
			// unbind for the same drop.
			if (status == 0 && mApplicationContext != null && mServiceConnection != null) {
				mApplicationContext.unbindService(mServiceConnection);
			}
		}
	}

	/**
	 * Stop data is cleared before the listener runs, so it sees zeroed values. Pausing stores the
	 * current resistance after the listener: pausing at 8 stores 8, and resumeSport later sends
	 * "<ADB_08>".
	 */
	private void setSportStatus(int status) {
		
		if (mXBikeSportStatus != status) {
			ADLog.d(TAG, "setSportStatus() " + mXBikeSportStatus + " -> " + status);
			mXBikeSportStatus = status;
			if (mXBikeSportStatus == XBikeSportStatusStop) {
				resetConsoleSportData();
			}
			if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
				mListener.onXBikeSportStatusChanged(status);
			}
			
			if (mXBikeSportStatus == XBikeSportStatusPause) {
				mDefaultResistance = ADSportData.Resistance;
			}
		}
	}

	/**
	 * Callers get no notification while the connection is not yet connected.
	 */
	private synchronized void setXBikeSportDataChanged() {
		if (mListener != null && mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
			mListener.onXBikeSportDataChanged(mSportData);
			ADLog.d(TAG, "onXBikeSportDataChanged");
		}
	}

	/**
	 * Handshake request sent by the status receiver once the link reports connected.
	 */
	private void connectXBike() {
		byte[] data = "<AEB>".getBytes();
		sendCommand(data);
	}

	/**
	 * This and the did... methods below acknowledge a received frame by echoing its prefix with
	 * _OK.
	 */
	private void didReceiveConsoleName() {
		byte[] data = "<AEP_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveConsoleUnit() {
		byte[] data = "<AET_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveModelName() {
		byte[] data = "<AEM_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveResistanceRange() {
		byte[] data = "<AER_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveConsoleSoftwareInfo() {
		byte[] data = "<AEV_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveTotalDistance() {
		byte[] data = "<AED_OK>".getBytes();
		sendCommand(data);
	}

	private void didReceiveTotalTime() {
		byte[] data = "<AEC_OK>".getBytes();
		sendCommand(data);
	}
	
	private void didReceiveConsoleDataFinish() {
		byte[] data = "<AEZ_OK>".getBytes();
		sendCommand(data);
	}
	
	private void didReciveModuleNameAndFirmwareVersion() {
		byte[] data = "<AMV_OK>".getBytes();
		sendCommand(data);
	}
	
	private void didReceiveModuleSN() {
		byte[] data = "<AMS_OK>".getBytes();
		sendCommand(data);
	}

	/**
	 * Start your Xbike Sport with the Resistance
	 * @param resistance
	 */
	public void startSport(int resistance) {

		// Runs only when connected and stopped and with a resistance from MinResistance to
		// MaxResistance; others are ignored. The sport state is not changed here but when the
		// first sport frame arrives. Example: 5 sends "<ADB_05>".
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected
				&& mXBikeSportStatus == XBikeSportStatusStop
				&& resistance <= ADInitialData.MaxResistance && resistance >= ADInitialData.MinResistance) {

			mDefaultResistance = resistance;

			// <ADB_x>
			String requestString = String.format("<ADB_%02d>", resistance);
			byte[] data = requestString.getBytes();
			sendCommand(data);
		}
	}

	/**
	 * Set Resistance Value To Your Xbike Console
	 * @param resistance
	 */
	public void setResistance(int resistance) {

		// Same command as at start, allowed only while the sport runs.
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected
				&& mXBikeSportStatus == XBikeSportStatusStart
				&& resistance <= ADInitialData.MaxResistance && resistance >= ADInitialData.MinResistance) {

			mDefaultResistance = resistance;

			// <ADB_x>
			byte[] data = String.format("<ADB_%02d>", resistance).getBytes();
			sendCommand(data);
		}
	}

	/**
	 * Pause Your Xbike Sport
	 */
	public void pauseSport() {

		// The state moves to pause only when <ACP_OK> comes back.
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus == XBikeSportStatusStart) {
			// <ACP>
			byte[] data = "<ACP>".getBytes();
			sendCommand(data);
		}
	}

	/**
	 * Resume Your Xbike Sport When You Pause The Sport
	 */
	public void resumeSport() {

		// Sends the stored resistance; the state returns to start when the next sport frame
		// arrives.
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected
			&& mXBikeSportStatus == XBikeSportStatusPause
			&& mDefaultResistance <= ADInitialData.MaxResistance && mDefaultResistance >= ADInitialData.MinResistance) {

				// <ADB_x>
				String requestString = String.format("<ADB_%02d>", mDefaultResistance);
				byte[] data = requestString.getBytes();
				sendCommand(data);
		}
	}

	/**
	 * Stop Your Xbike Sport
	 */
	public void stopSport() {

		// Sends <ACC>; the state moves to stop only when <ACC_OK> comes back.
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus != XBikeSportStatusStop) {

			resetData();
		}
	}

	private void resetData() {
		byte[] data = "<ACC>".getBytes();
		sendCommand(data);
	}

	private void didReciveDisconnect() {
		byte[] data = "<AEX_OK>".getBytes();
		sendCommand(data);
	}

	/**
	 * Cancel Connection To Your Xbike Console
	 */
	public void cancelConnectXBike() {

		// While connected it sends <AEX> and waits for <AEX_OK>; while connecting it drops
		// straight to disconnect, which unbinds the service.
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected) {
			byte[] data = "<AEX>".getBytes();
			sendCommand(data);
			ADLog.d(TAG, "disconnectXBike 1");
		} else if (mXBikeConnectionStatus == XBikeConnectionStatusConnecting) {
			setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
			ADLog.d(TAG, "disconnectXBike 2");
		}
	}

	private void didReciveConsolePause() {
		byte[] data = "<ADP_OK>".getBytes();
		sendCommand(data);
	}

	private void didReciveConsoleResume() {
		byte[] data = "<ADS_OK>".getBytes();
		sendCommand(data);
	}

	/**
	 * Send User Weight To Your Xbike Console
	 * @param weight
	 */
	public void setUserWeight(int weight) {

		// Refused while the sport runs; %03d pads the value, so 70 sends "<AEW_070>".
		if (mXBikeConnectionStatus == XBikeConnectionStatusConnected && mXBikeSportStatus != XBikeSportStatusStart) {

			// <AEW_xxx>
			byte[] data = String.format("<AEW_%03d>", weight).getBytes();
			sendCommand(data);
		} 
	}

	/**
	 * Unlike resetAllData, this keeps the console info and the resistance flag.
	 */
	private void resetConsoleSportData() {
		ADSportData.reset();
		mDefaultResistance = 1;
	}

	private void resetAllData() {
		ADInitialData.reset();
		ADSportData.reset();
		ADButtonData.reset();
		mDefaultResistance = 1;
		mHaveResistance = false;
	}

	/**
	 * Get The Status Of Xbike Sport
	 * @return XBikeSportStatus
	 */
	public int getSportStatus() {
		return mXBikeSportStatus;
	}

	/**
	 * Get The Status Of Xbike Connection Status
	 * @return XBikeConnectionStatus
	 */
	public int getXBikeConnectionStatus() {
		return mXBikeConnectionStatus;
	}

	// ==============================================private==============================================

	private static final String StartSymbol = "<";
	private static final String StopSymbol = ">";

	private StatusBroadcastReceiver mStatusBroadcastReceiver = new StatusBroadcastReceiver();
	private ReceiveBroadcastReceiver mReceiveBroadcastReceiver = new ReceiveBroadcastReceiver();
	private Intent mServiceIntent = null;

	private class StatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles codes 0 and 2 only; other codes just update the stored Bluetooth status.
			if (intent.hasExtra("com.cynovia.BluetoothService.STATUS")) {
				int status = intent.getIntExtra("com.cynovia.BluetoothService.STATUS", 0);
				switch (status) {
					case 0: // Bluetooth not connected
						setXBikeConnectionStatus(XBikeConnectionStatusDisconnect);
						break;
					case 2: // Bluetooth connected
						
						// The handshake is not scheduled again once connected.
						if (mXBikeConnectionStatus != ADFunction.XBikeConnectionStatusConnected) {
							// The handshake starts two seconds later, posted to the receiver's
							// looper so that its thread is not blocked meanwhile.
							new Handler(context.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									connectXBike();
								}
							}, 2000);
						}
						
						break;
				}
				// Recorded after the switch. Trace for a drop: with the link at 2, code 0 calls
				// setXBikeConnectionStatus(Disconnect), which sees a non-zero link, sets it to 0
				// and unbinds; this call then finds 0 already stored and does nothing.
				setBluetoothConnectionStatus(status);
			}
		}
	}

	private class ReceiveBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("com.cynovia.BluetoothService.RECEIVE")) {
				byte[] receiveBytes = intent.getByteArrayExtra("com.cynovia.BluetoothService.RECEIVE");
				if (receiveBytes != null) {
					// Locks the class monitor, while receiveData also locks the instance.
					synchronized (ADFunction.class) {
						receiveData(receiveBytes);
						receiveBytes = null;
					}
				}
			}
		}
	}

	/**
	 * The frame reaches the service as a broadcast limited to this app's package.
	 */
	private void sendCommand(byte[] data) {
		String newString = EncodingUtils.getAsciiString(data);
		ADLog.d(TAG, String.format("SND %s", newString));

		// Send data
		Intent intent = new Intent("com.cynovia.BluetoothService.SEND");
		intent.putExtra("com.cynovia.BluetoothService.SEND", data);
		intent.setPackage(mApplicationContext.getPackageName());
		mApplicationContext.sendBroadcast(intent);
		data = null;
	}

	/**
	 * Holds received text between calls until a complete frame arrives.
	 */
	private StringBuilder mStringBuilder = new StringBuilder();

	/**
	 * Both callbacks only log; the service is driven through broadcasts, not through the binder.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ADLog.d(TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ADLog.d(TAG, "onServiceDisconnected");
		}
	};
}
