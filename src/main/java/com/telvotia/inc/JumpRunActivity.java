/*
 * Unity player activity that receives the results of the Bluetooth enable request and the device
 * picker and reports them through m_XBikeEventReceiver as status changes ("1" or "0") and
 * PRESS_FLATBED_BACK messages.
 */
package com.telvotia.inc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class JumpRunActivity extends UnityPlayerActivity {
	XBikeEventReceiver m_XBikeEventReceiver = null;
	
    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	switch(requestCode) {
    	
    	// A chosen address is passed to connect with false; a cancelled picker reports status "0"
    	// and then sends the back message.
    	case XBikeEventReceiver.REQUEST_CONNECT_DEVICE:
    		if (resultCode == Activity.RESULT_OK) {
            	
                // Get the device MAC address
                String address = intent.getExtras().getString(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS);

                // Connect Device
        		if(m_XBikeEventReceiver != null) {
            		m_XBikeEventReceiver.connect(address, false);
            	}
    		}
            else {
            	m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "0");
            	m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.PRESS_FLATBED_BACK, "");
            }
    		break;
    	
    	// Reports "1" or "0" depending on whether Bluetooth was enabled, then sends
    	// PRESS_FLATBED_BACK in both cases.
    	case XBikeEventReceiver.REQUEST_ENABLE_BT:
    		if (resultCode == Activity.RESULT_OK) {
            	// BluetoothAdapter OK;
    			m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "1");
    		}
            else {
            	m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.XBIKE_BLUETOOTH_STATUS_CHANGE, "0");
            }
    		m_XBikeEventReceiver.sendMessage(XBikeEventReceiver.PRESS_FLATBED_BACK, "");
    		break;
    		
    	// Results for any other request code are ignored here.
    	default:
    		break;
    	}
    }
}
