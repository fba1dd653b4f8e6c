/*
 * Bridges a bike controller library and Unity. The object registers itself as the library's
 * listener and turns each callback into UnitySendMessage calls, one per registered game object
 * name. It also exposes connect, sport and resistance commands for Unity to call. Commands that
 * touch the library are posted to a Handler on the activity's main looper, where they queue behind
 * the constructor's own post that fetches the ADFunction instance and sets the listener, so they
 * run in order after that setup. System Bluetooth ACL and bond broadcasts are forwarded as
 * OnBluetoothEvent, and the library's Bluetooth service can be started directly by reading and
 * writing its private fields through reflection.
 */
package com.telvotia.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cynovia.xbikeapi.ADBluetoothService;
import com.cynovia.xbikeapi.ADFunction;
import com.cynovia.xbikeapi.ADSportData;
import com.cynovia.xbikeapi.ADXBikeListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Building an instance registers a broadcast receiver on the activity and, when the host is a
 * JumpRunActivity, stores itself in that activity.
 */
public class XBikeEventReceiver implements ADXBikeListener {
	public static final String TAG = "XBikeEventReceiver";
	/**
	 * These strings are the method names passed to UnitySendMessage, so each one must match a
	 * method on the receiving Unity game objects.
	 */
	public static final String XBIKE_BLUETOOTH_STATUS_CHANGE	= "OnXBikeBluetoothStatusChange";
	public static final String XBIKE_CONNECTION_STATUS_CHANGE 	= "OnXBikeConnectionStatusChange";
	public static final String XBIKE_ERROR						= "OnXBikeError";
	public static final String XBIKE_NO_RESISTANCE				= "OnXBikeNoResistance";	
	public static final String XBIKE_DATA_CHANGE				= "OnXBikeDataChange";
	public static final String XBIKE_SPORT_STATUS_CHANGE		= "OnXBikeSportStatusChange";
	public static final String XBIKE_UP_PRESSED					= "OnXBikeUpPressed";
	public static final String XBIKE_DOWN_PRESSED				= "OnXBikeDownPressed";
	public static final String XBIKE_LEFT_PRESSED				= "OnXBikeLeftPressed";
	public static final String XBIKE_RIGHT_PRESSED				= "OnXBikeRightPressed";
	public static final String XBIKE_KEY01_PRESSED				= "OnXBikeKey01Pressed";
	public static final String XBIKE_KEY02_PRESSED				= "OnXBikeKey02Pressed";
	public static final String XBIKE_HORIZONTAL_SENSOR_CHANGE	= "OnXBikeHorizontalSensor";
	public static final String XBIKE_VERTICAL_SENSOR_CHANGE		= "OnXBikeVerticalSensor";
	public static final String XBIKE_DEFAULT_MESSAGE			= "OnXBikeMessage";
	public static final String BLUETOOTH_EVENT 					= "OnBluetoothEvent";
	public static final String PRESS_FLATBED_BACK 				= "OnPressFlatbedBack";
	
	/**
	 * Request codes given to startActivityForResult; the host activity gets them back with the
	 * result.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	BroadcastReceiver m_Receiver;
	
	Activity m_Activity;
	Handler m_Handler;
	/**
	 * Duplicates are allowed: a name added twice gets every message twice, and one remove call
	 * drops only its first occurrence.
	 */
	CopyOnWriteArrayList<String> m_GameObject;	
	ADFunction m_ADFunction;
	BluetoothAdapter m_Adapter;
	boolean m_isConnected = false;
	/**
	 * Set by connect before its posted work runs, together with m_DeviceName.
	 */
	BluetoothDevice m_CurrentDevice;
	String m_DeviceName;
	/**
	 * Refreshed from the library at the end of every posted connect, on the main thread.
	 */
	int m_XBikeStatus;
	/**
	 * Last forwarded state of the left and right buttons, used to drop repeated callbacks with the
	 * same value.
	 */
	boolean m_Right, m_Left;
	/**
	 * Copied from every sport data callback before the JSON is built.
	 */
	float m_HorizontalSensor, m_VerticalSensor;
	/**
	 * Reflective handles filled once in the constructor; the connection status and application
	 * context fields are accessed with a null receiver, which works only for static fields.
	 */
	Field m_Field_XBikeConnectionStatus,m_Field_ApplicationContext, m_Field_ServiceIntent;
	Field m_Field_StatusBroadcastReceiver,m_Field_ReceiveBroadcastReceiver;
	
	public XBikeEventReceiver() {
		// Uses the activity Unity currently holds as the host.
		this(UnityPlayer.currentActivity);
	}
	
	public XBikeEventReceiver(Activity activity) {
		m_Activity = activity;	
		// Binding the Handler to the main looper makes every posted runnable run on the UI thread,
		// whatever thread called the public method.
		m_Handler = new Handler(activity.getMainLooper());
		// Unity's thread adds and removes names while the main thread sends to them.
		m_GameObject = new CopyOnWriteArrayList<String>();
		
		//註冊藍芽事件
		m_Adapter = BluetoothAdapter.getDefaultAdapter();
		// Each ACL or bond broadcast reaches Unity only as its action string, with no device
		// details.
		m_Receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(TAG,intent.getAction());
				sendMessage(BLUETOOTH_EVENT, intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		m_Activity.registerReceiver(m_Receiver, filter);
		
		//讓JumpRunActivity取得此物件
		if(m_Activity instanceof JumpRunActivity) {
			((JumpRunActivity)m_Activity).m_XBikeEventReceiver = this;
		}
		
		//以反射取得ADFunction的內部欄位
		Class<ADFunction> m_Class_ADFunction = ADFunction.class;
		// A failed lookup is only logged, and the handles from the failing lookup onward stay
		// null.
		try {
			m_Field_XBikeConnectionStatus = m_Class_ADFunction.getDeclaredField("mXBikeConnectionStatus");
			m_Field_ApplicationContext = m_Class_ADFunction.getDeclaredField("mApplicationContext");
			m_Field_ServiceIntent = m_Class_ADFunction.getDeclaredField("mServiceIntent");
			m_Field_StatusBroadcastReceiver = m_Class_ADFunction.getDeclaredField("mStatusBroadcastReceiver");
			m_Field_ReceiveBroadcastReceiver = m_Class_ADFunction.getDeclaredField("mReceiveBroadcastReceiver");
			m_Field_XBikeConnectionStatus.setAccessible(true);
			m_Field_ApplicationContext.setAccessible(true);
			m_Field_ServiceIntent.setAccessible(true);
			m_Field_StatusBroadcastReceiver.setAccessible(true);
			m_Field_ReceiveBroadcastReceiver.setAccessible(true);
		} catch (Exception e) {
			Log.d(TAG,e.toString());
		}
		//建立XBike類別
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_ADFunction  = ADFunction.getInstance();
				m_ADFunction.setListener(XBikeEventReceiver.this);	
			}
		});				
		Log.d(TAG,"Created !!");
	}
	
	/**
	 * Builds a JSON array text with one object per bonded device. The result is "[]" when nothing
	 * is bonded or the device has no Bluetooth. putOpt skips null values, so a device without a
	 * name has no "name" key.
	 */
	public String getBluetoothDevice() {
		JSONArray jsonArray = new JSONArray();
		Set<BluetoothDevice> device = bondedDevices();
		if(device.size()>0) {
			for(BluetoothDevice d : device){
				JSONObject jsonDevice = new JSONObject();
				try {
					jsonDevice.putOpt("address", d.getAddress());
					jsonDevice.putOpt("bluetoothClass", d.getBluetoothClass());
					jsonDevice.putOpt("bondState", d.getBondState());
					jsonDevice.putOpt("name", d.getName());
					jsonArray.put(jsonDevice);
				} catch (JSONException e) {
					e.printStackTrace();
				}										
			}
		}
		Log.d(TAG,jsonArray.toString());
		return jsonArray.toString();
	}
	
	/**
	 * The bonded devices; a device without Bluetooth has none.
	 */
	private Set<BluetoothDevice> bondedDevices() {
		return m_Adapter != null ? m_Adapter.getBondedDevices()
				: Collections.<BluetoothDevice>emptySet();
	}
	
	public String getConnectedDeviceName() {
		// Status 2 is treated as connected; in any other state an empty string is returned even if
		// m_DeviceName is set.
		// Read from the library itself, as m_ADFunction is only set once the posted setup has run.
		if ( ADFunction.getInstance().getXBikeConnectionStatus() == ADFunction.XBikeConnectionStatusConnected){
			return m_DeviceName;
		}
		return "";		
	}
	
	/**
	 * A single call does only one of the two steps: after Bluetooth is enabled, the picker is not
	 * opened by this call.
	 */
	public void connect() {
		// A device without Bluetooth has nothing to enable and goes to the picker, which lists none.
		if(m_Adapter != null && !m_Adapter.isEnabled()) {
			Intent bluetooth = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
			m_Activity.startActivityForResult(bluetooth, REQUEST_ENABLE_BT);
		}
		else {
			Intent serverIntent = new Intent(m_Activity, ADDeviceListActivity.class);
			m_Activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
	
	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public void connect(String address) {
		connect(m_Adapter.getRemoteDevice(address));
	}
	
	public void connect(String address,boolean useReflection) {
		connect(m_Adapter.getRemoteDevice(address),useReflection);
	}
	
	public void connect(final BluetoothDevice device) {
		connect(device,false);
	}
	
	/**
	 * The device and its name are stored at once on the caller's thread, while the library work is
	 * posted. With useReflection false the library connects by itself. With true, this class
	 * starts the service directly.
	 */
	public void connect(final BluetoothDevice device,final boolean useReflection) {
		Log.d(TAG, "connect("+device.getAddress()+")");
		sendMessage(XBIKE_DEFAULT_MESSAGE, "connect("+device.getAddress()+")");
		m_CurrentDevice = device;
		m_DeviceName = device.getName();
		m_Handler.post(new Runnable() {				
			public void run() {									
				if(!useReflection) {
					sendMessage(XBIKE_DEFAULT_MESSAGE, "device:"+device);					
					m_ADFunction.connectDeviceXBike(device, m_Activity);
				}
				else {
					//以反射方式自行啟動藍芽服務
					int connStatus = 0;
					BroadcastReceiver m_StatusBroadcastReceiver = null;
					BroadcastReceiver m_ReceiveBroadcastReceiver = null;
					try {
						// These two receivers belong to the library instance and are reused here
						// instead of new ones.
						m_StatusBroadcastReceiver = (BroadcastReceiver)m_Field_StatusBroadcastReceiver.get(m_ADFunction);
						m_ReceiveBroadcastReceiver = (BroadcastReceiver)m_Field_ReceiveBroadcastReceiver.get(m_ADFunction);
						connStatus = m_Field_XBikeConnectionStatus.getInt(null);	
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}					
					// The service is started only from the disconnected state. The success message
					// below is sent whether or not this branch ran.
					if(connStatus == ADFunction.XBikeConnectionStatusDisconnect && m_Activity != null &&  device != null){
						IntentFilter inStatus = new IntentFilter("com.cynovia.BluetoothService.STATUS");
						IntentFilter inReceive = new IntentFilter("com.cynovia.BluetoothService.RECEIVE");
						Intent  mServiceIntent = new Intent(m_Activity, ADBluetoothService.class);
						Bundle b = new Bundle();
						// Both receivers are registered before startService, so broadcasts the
						// service sends from the start can reach the library.
						m_Activity.registerReceiver(m_StatusBroadcastReceiver, inStatus);
						m_Activity.registerReceiver(m_ReceiveBroadcastReceiver, inReceive);
						b.putParcelable("BluetoothDevice",device);
						mServiceIntent.setPackage("com.telvotia.inc");
						mServiceIntent.putExtras(b);
						m_Activity.startService(mServiceIntent);
						try {						
							// Writes the application context into the static field and the service
							// intent into the instance, so the library holds the same values used
							// to launch the service here.
							m_Field_ApplicationContext.set(null, m_Activity.getApplicationContext());
							m_Field_ServiceIntent.set(m_ADFunction, mServiceIntent);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG,"Service Start Successful !!");
					sendMessage(XBIKE_DEFAULT_MESSAGE,"Service Start Successful !!");
				}
				// Read after either path and reported as "XBikeStatus:<n>".
				m_XBikeStatus = m_ADFunction.getXBikeConnectionStatus();
				sendMessage(XBIKE_DEFAULT_MESSAGE, "XBikeStatus:"+String.valueOf(m_XBikeStatus));
			}				
		});
		
		
	}
	
	/**
	 * The name is cleared immediately, while the cancel call runs later on the main thread. Any
	 * exception from the cancel call is sent to Unity as a default message.
	 */
	public void disconnect() {
		m_DeviceName = "";
		m_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					m_ADFunction.cancelConnectXBike();
				} catch (Exception e) {
					sendMessage(e.toString());
				}				
			}
		});
		
	}
	
	/**
	 * From the stop status this starts a new session with startSport(1), and from the pause status
	 * it resumes. In any other status nothing happens.
	 */
	public void start() {
		m_Handler.post(new Runnable() {			
			@Override
			public void run() {
				if(m_ADFunction.getSportStatus() == ADFunction.XBikeSportStatusStop){
					m_ADFunction.startSport(1);
					sendMessage(XBIKE_DEFAULT_MESSAGE,"startsport");
				}
				else if (m_ADFunction.getSportStatus() == ADFunction.XBikeSportStatusPause) {
					m_ADFunction.resumeSport();
					sendMessage(XBIKE_DEFAULT_MESSAGE,"resumsport");
				}				
			}
		});
	}
	
	public void pause() {
		m_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				m_ADFunction.pauseSport();
				
			}
		});
	}
	
	public void stop() {
		m_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				m_ADFunction.stopSport();				
			}
		});
	}
	
	/**
	 * Sends three progress markers made of the value plus a digit. For resistance 5, "50" is sent
	 * before posting, "51" on the main thread before the call, and "52" only after setResistance
	 * returns without throwing.
	 */
	public void setResistance(final int resistance) {
		sendMessage(XBIKE_DEFAULT_MESSAGE, resistance+"0");
		m_Handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					sendMessage(XBIKE_DEFAULT_MESSAGE, resistance+"1");
					m_ADFunction.setResistance(resistance);
					sendMessage(XBIKE_DEFAULT_MESSAGE, resistance+"2");
				} catch (Exception e) {
					sendMessage(e.toString());
				}
				
			}
		});		
	}
	
	/**
	 * The arrays are filled in the set's iteration order, so item[i] labels device[i]. Tapping an
	 * entry connects by address without reflection.
	 */
	void showBluetoothDeviceDialog() {
		Set<BluetoothDevice> tempset = bondedDevices();
		final BluetoothDevice[] device = new BluetoothDevice[tempset.size()];
		final String[] item = new String[device.length];
		tempset.toArray(device);
		for(int i = 0; i < item.length; ++i)
		{
			item[i] = device[i].getName();
		}
		
		// The dialog is built on the UI thread, while the device lookup above runs on the caller's
		// thread.
		m_Activity.runOnUiThread(new Runnable(){

             public void run(){
                     new AlertDialog.Builder(m_Activity)
                     .setTitle(TAG)
                     .setItems(item, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connect(device[which].getAddress());							
						}
					}
                     )
                     .show();
             }
		});
	}
	
	public void showMessageDialog(String message) {
		showMessageDialog(TAG, message);
	}
	
	/**
	 * The dialog cannot be cancelled by back or an outside tap. The OK listener is empty, so
	 * pressing OK only dismisses it.
	 */
	void showMessageDialog(final String title,final String message) {				
		m_Activity.runOnUiThread(new Runnable(){
             public void run(){
                     new AlertDialog.Builder(m_Activity)
                     .setTitle(title)
                     .setMessage(message)
                     .setCancelable(false)
                     .setNeutralButton("OK", 
                    		 new DialogInterface.OnClickListener(){
                                     public void onClick(DialogInterface dialog, int which) {
                                     }
                             }
                            )
                      .show();
             }
		});		
	}
	
	/**
	 * CopyOnWriteArrayList.add always returns true. Until a name is added, every sendMessage
	 * reaches no one.
	 */
	public boolean addGameObject(String name) {
		Log.d(TAG, "addGameObject("+name+")");
		return m_GameObject.add(name);
	}
	
	/**
	 * Returns false when the name was not in the list.
	 */
	public boolean removeGameObject(String name) {
		Log.d(TAG, "removeGameObject("+name+")");
		return m_GameObject.remove(name);
	}
	
	public void sendMessage(String message) {
		sendMessage(XBIKE_DEFAULT_MESSAGE, message);
	}
	
	/**
	 * Iterates a snapshot of the list, so names added or removed during a send take effect from
	 * the next send.
	 */
	public void sendMessage(String method, String message) {
		for(String name : m_GameObject){
			UnityPlayer.UnitySendMessage(name, method, message);
		}
	}
	
	@Override
	public void onXBikeError(int errorCode) {
		Log.d(TAG, "onXBikeError = "+errorCode);		
		sendMessage(XBIKE_ERROR, String.valueOf(errorCode));
	}

	@Override
	public void onXBikeConnectionStatusChanged(int status) {
		Log.d(TAG, "onXBikeConnectionStatusChanged = "+status);		
		sendMessage(XBIKE_CONNECTION_STATUS_CHANGE, String.valueOf(status));
	}

	@Override
	public void onXBikeNoResistance() {
		sendMessage(XBIKE_NO_RESISTANCE, null);
		
	}

	@Override
	public void onXBikeSportDataChanged(ADSportData sportData) {
		// Any exception while building the object, including one from a getter, is sent on the
		// same method as an error string instead of the data.
		m_HorizontalSensor = sportData.getLeftRightSensor();
		m_VerticalSensor = sportData.getUpDownSensor();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("bpm", sportData.getBPM());
			jsonObj.putOpt("calories", sportData.getCalories());
			jsonObj.putOpt("distance", sportData.getDistance());
			jsonObj.putOpt("leftRightSensor", sportData.getLeftRightSensor());
			jsonObj.putOpt("resistance", sportData.getResistance());
			jsonObj.putOpt("rpm", sportData.getRPM());
			jsonObj.putOpt("rpmDirection", sportData.getRPMDirection());
			jsonObj.putOpt("speed", sportData.getSpeed());
			jsonObj.putOpt("upDownSensor", sportData.getUpDownSensor());
			jsonObj.putOpt("watt", sportData.getWatt());			
			jsonObj.putOpt("RoundsPerQuarterSecond", sportData.getRoundsPerQuarterSecond());
			sendMessage(XBIKE_DATA_CHANGE, jsonObj.toString());
		} catch (Exception e) {
			sendMessage(XBIKE_DATA_CHANGE, "{ error : \""+e+"\" }");
		}		
	}

	@Override
	public void onXBikeSportStatusChanged(int status) {
		Log.d(TAG, "onXBikeSportStatusChanged = "+status);
		sendMessage(XBIKE_SPORT_STATUS_CHANGE, String.valueOf(status));
	}

	@Override
	public void onXBikeUpButtonStatePressed(boolean press) {
		Log.d(TAG, "onXBikeUpButtonStatePressed = "+press);
		sendMessage(XBIKE_UP_PRESSED, String.valueOf(press));
	}

	@Override
	public void onXBikeDownButtonStatePressed(boolean press) {
		Log.d(TAG, "onXBikeDownButtonStatePressed = "+press);
		sendMessage(XBIKE_DOWN_PRESSED, String.valueOf(press));
	}

	@Override
	public void onXBikeLeftButtonPressed(boolean press) {
		// Only changes are forwarded. m_Left starts false, so a first callback with false is
		// dropped, and only a later true is sent.
		if(m_Left != press) {
			Log.d(TAG, "onXBikeLeftButtonPressed = "+press);
			sendMessage(XBIKE_LEFT_PRESSED, String.valueOf(press));
			m_Left = press;
		}		
	}

	@Override
	public void onXBikeRightButtonPressed(boolean press) {
		if(m_Right != press) {
			Log.d(TAG, "onXBikeRightButtonPressed = "+press);
			sendMessage(XBIKE_RIGHT_PRESSED, String.valueOf(press));
			m_Right = press;
		}		
	}

	@Override
	public void onXBikeKEY01StatePressed(boolean press) {
		// Unlike the left and right buttons, both keys and the up and down buttons forward every
		// callback, including repeats.
		sendMessage(XBIKE_KEY01_PRESSED, String.valueOf(press));
	}

	@Override
	public void onXBikeKEY02StatePressed(boolean press) {
		sendMessage(XBIKE_KEY02_PRESSED, String.valueOf(press));
	}
	
}
