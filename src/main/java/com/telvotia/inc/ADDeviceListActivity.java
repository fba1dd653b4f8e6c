/*
 * Shows a Bluetooth device picker: it lists the bonded devices at startup and the devices found by
 * discovery, then returns the chosen device's MAC address to the caller. Every layout, view and
 * item-layout ID is looked up by name at runtime with getIdentifier, and each ID and view lookup
 * is appended to a debug log file through WriteFile. The scan button calls doDiscovery. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, adds found devices to
 * the second list and switches the scan button, progress bar and "none found" message on and off.
 * A click in either list cancels discovery and finishes with RESULT_OK and the address extra; any
 * other way out leaves RESULT_CANCELED.
 */
package com.telvotia.inc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;

public class ADDeviceListActivity extends Activity {

    // Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
    
    /**
     * Dismissed and cleared in setResult(BluetoothDevice) just before the activity finishes.
     */
    private ProgressDialog mProgressDialog = null;  // ProgressDialog
    
    private BluetoothAdapter mBtAdapter;
    /**
     * Starts empty and is filled only by mReceiver on ACTION_FOUND; it is never cleared, so
     * entries from earlier scans stay listed.
     */
    private BluetoothDeviceArrayAdapter mNewDevicesArrayAdapter;
    /**
     * Filled once in onCreate from the adapter's bonded devices.
     */
    private BluetoothDeviceArrayAdapter mPairedDevicesArrayAdapter;
    
    private Button mScanButton;    
    private View mProgressBar;
    private View mNoneFoundTextView;
    
    /**
     * Kept as a field so mDeviceClickListener can compare the clicked list's ID with it to choose
     * which adapter to read from.
     */
    private int pairedListViewID = 0;
    /**
     * Row layout for both lists; getView also inflates it whenever no recycled row is passed in.
     */
    private int PairedDevicesArrayAdapterID = 0;
    
    /**
     * Name of the file at the external storage root that WriteFile appends to.
     */
    private String FILE_NAME = "DebugLog.txt";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        int device_listID = getResources().getIdentifier("device_list", 
        		"layout", getPackageName());
        WriteFile("device_listID: " + String.valueOf(device_listID) + "\n");
        
        setContentView(device_listID);
        // Default result, so leaving by any path other than a device click reports cancellation to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
        
        int progressBarScanID = getResources().getIdentifier("progressBarScan", 
        		"id", getPackageName());
        WriteFile("progressBarScanID: " + String.valueOf(progressBarScanID) + "\n");
        mProgressBar = findViewById(progressBarScanID);
        
        int button_scanID = getResources().getIdentifier("button_scan", 
        		"id", getPackageName());
        WriteFile("button_scanID: " + String.valueOf(button_scanID) + "\n");
        mScanButton = (Button) findViewById(button_scanID);
        
        // These checks only write to the log; they do not change which statements run next.
        if(mProgressBar != null) { WriteFile("mProgressBar: Not NULL\n "); }
        else { WriteFile("mProgressBar: NULL\n "); }
        if(mScanButton != null) { WriteFile("mScanButton: Not NULL\n "); }
        else { WriteFile("mScanButton: NULL\n "); }
        
        // Each click goes through doDiscovery, which cancels any scan that is running before it
        // starts a new one.
        mScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });
        
        PairedDevicesArrayAdapterID = getResources().getIdentifier("device_name_block", 
        		"layout", getPackageName());
        WriteFile("PairedDevicesArrayAdapterID: " + String.valueOf(PairedDevicesArrayAdapterID) + "\n");
        
        //ArrayAdapter
        mPairedDevicesArrayAdapter = new BluetoothDeviceArrayAdapter(this, PairedDevicesArrayAdapterID);
        // Both adapters use the same row layout and render rows the same way.
        mNewDevicesArrayAdapter = new BluetoothDeviceArrayAdapter(this, PairedDevicesArrayAdapterID);
        
        if(mPairedDevicesArrayAdapter != null) { 
        	WriteFile("mPairedDevicesArrayAdapter: Not NULL\n ");
        }
        else { 
        	WriteFile("mPairedDevicesArrayAdapter: NULL\n "); 
        }
        
        if(mNewDevicesArrayAdapter != null) { 
        	WriteFile("mNewDevicesArrayAdapter: Not NULL\n ");
        }
        else { 
        	WriteFile("mNewDevicesArrayAdapter: NULL\n "); 
        }
        
        pairedListViewID = getResources().getIdentifier("paired_devices", 
        		"id", getPackageName());
        WriteFile("pairedListViewID: " + String.valueOf(pairedListViewID) + "\n");
        
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(pairedListViewID);
        
        if(pairedListView != null) { 
        	WriteFile("pairedListView: Not NULL\n ");
        }
        else { 
        	WriteFile("pairedListView: NULL\n "); 
        }
        
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        // One listener serves both lists; it tells them apart by the ListView's ID.
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        
        int newDevicesListViewID = getResources().getIdentifier("new_devices", 
        		"id", getPackageName());
        WriteFile("newDevicesListViewID: " + String.valueOf(newDevicesListViewID) + "\n");
        
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(newDevicesListViewID);
        if(newDevicesListView != null) { 
        	WriteFile("newDevicesListView: Not NULL\n ");
        }
        else { 
        	WriteFile("newDevicesListView: NULL\n "); 
        }
        
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        //BroadcastReceiver: { ACTION_FOUND,   ACTION_DISCOVERY_STARTED  ACTION_DISCOVERY_FINISHED }
        this.registerReceiver(mReceiver, filter);
        
        int NoneFoundTextViewID = getResources().getIdentifier("message_none_found", 
        		"id", getPackageName());
        WriteFile("NoneFoundTextViewID: " + String.valueOf(NoneFoundTextViewID) + "\n");
        mNoneFoundTextView = findViewById(NoneFoundTextViewID);
        
        if(mNoneFoundTextView != null) { 
        	WriteFile("mNoneFoundTextView: Not NULL\n ");
        }
        else { 
        	WriteFile("mNoneFoundTextView: NULL\n "); 
        }
        
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get a set of currently paired devices; a device without Bluetooth has none
        Set<BluetoothDevice> pairedDevices = mBtAdapter != null ? mBtAdapter.getBondedDevices()
                : Collections.<BluetoothDevice>emptySet();

        // If there are paired devices, add each one to the ArrayAdapter
        int title_paired_devicesID = getResources().getIdentifier("title_paired_devices", 
        		"id", getPackageName());
        WriteFile("title_paired_devicesID: " + String.valueOf(title_paired_devicesID) + "\n");
        if(findViewById(title_paired_devicesID) != null) { 
        	WriteFile("title_paired_devices: Not NULL\n ");
        }
        else { 
        	WriteFile("title_paired_devices: NULL\n "); 
        }
        
        // With no bonded devices the "none found" message is shown instead; mReceiver hides it
        // again when a scan finds a device.
        if (pairedDevices.size() > 0) {
            findViewById(title_paired_devicesID).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
            	mPairedDevicesArrayAdapter.add(device);
            }
        } else {
            mNoneFoundTextView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
        
        // Only a request to the runtime, which may ignore it.
        System.gc();
    }
    
    @Override
    public void onBackPressed() {
    	// Sets the cancelled result again before finishing, so the caller always gets a result
    	// code on a back press.
    	setResult(Activity.RESULT_CANCELED);
		finish();
    }
    
    /**
     * Shows the new-devices section, cancels any running scan and starts a new one. The scan
     * button and progress bar are not touched here; mReceiver sets them when the STARTED and
     * FINISHED broadcasts arrive. With no Bluetooth adapter, only the section is shown.
     */
    private void doDiscovery() {
    	
    	int relative_layout_new_devicesID = getResources().getIdentifier("relative_layout_new_devices", 
        		"id", getPackageName());
        WriteFile("relative_layout_new_devicesID: " + String.valueOf(relative_layout_new_devicesID) + "\n");
        
        if(findViewById(relative_layout_new_devicesID) != null) { 
        	WriteFile("relative_layout_new_devices: Not NULL\n ");
        }
        else { 
        	WriteFile("relative_layout_new_devices: NULL\n "); 
        }
        
        // Show the section for newly discovered devices
        findViewById(relative_layout_new_devicesID).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        if (mBtAdapter != null) {
            mBtAdapter.startDiscovery();
        }
    }
    
    /**
     * Discovery is cancelled first. The clicked row is then read from the paired adapter when the
     * list's ID equals pairedListViewID, and from the new-devices adapter for the other list. The
     * device is handed to setResult(BluetoothDevice), which ends the activity.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            
            // Cancel discovery because it's costly and we're about to connect
            if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            	mBtAdapter.cancelDiscovery();
            }
            
            BluetoothDevice device = null;
            
            if(av.getId() == pairedListViewID) {
            	// The device item that was clicked
            	device = mPairedDevicesArrayAdapter.getItem(position);
            }
            else {
            	// The device item that was clicked
            	device = mNewDevicesArrayAdapter.getItem(position);
            }
            
            if(device == null) return;
            
            setResult(device);
        }
    };
    
    /**
     * Overload of Activity.setResult: it dismisses any progress dialog, puts the device's MAC
     * address under EXTRA_DEVICE_ADDRESS, reports RESULT_OK and finishes the activity.
     */
    private void setResult(BluetoothDevice device) {
    	if(device == null) return;
    	
    	if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    	
        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(ADDeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * Each call opens the file in append mode (the true argument), writes the string's bytes in
     * the platform default charset, flushes and closes it. Any exception, for example when storage
     * is unavailable or permission is missing, is caught and sent to Logcat under "--WriteData--",
     * so a logging failure never reaches the caller.
     */
    private void WriteFile(String logs) { 
		try {
			
			File dstFile = Environment.getExternalStorageDirectory();
			FileOutputStream outStream = new FileOutputStream(new File(
					dstFile.getPath(), FILE_NAME), true);
			outStream.write(logs.getBytes());
			outStream.flush();
			outStream.close();
			
		} catch (Exception e) {
			Log.d("--WriteData--", e.getMessage());
		}
	}
    
    // The BroadcastReceiver that listens for discovered devices and updates the scan controls
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	
            	if(mNoneFoundTextView.getVisibility() == View.VISIBLE) {
            		mNoneFoundTextView.setVisibility(View.GONE);
            	}
            	
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // If it's already paired, skip it, because it's been listed already
                int index = mNewDevicesArrayAdapter.getPosition(device);
                // Bonded devices are skipped because onCreate already put them in the paired list
                // from getBondedDevices.
                if ((index == -1) && (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                	mNewDevicesArrayAdapter.add(device);
                }
                
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            	// Hiding the button while a scan runs stops it from being pressed again until
            	// FINISHED arrives.
            	if(mScanButton.getVisibility() != View.GONE) {
            		mScanButton.setVisibility(View.GONE);
            	}
            	if(mProgressBar.getVisibility() != View.VISIBLE) {
            		mProgressBar.setVisibility(View.VISIBLE);
            	}
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	if(mProgressBar.getVisibility() == View.VISIBLE) {
            		// INVISIBLE rather than GONE keeps the progress bar's space in the layout, so
            		// the rows around it do not shift.
            		mProgressBar.setVisibility(View.INVISIBLE);
            	}
            	// Example: a scan that found nothing leaves the count at 0, so the message is
            	// shown again. Any device added in this or an earlier scan keeps it hidden.
            	if((mNewDevicesArrayAdapter.getCount() == 0) && (mNoneFoundTextView.getVisibility() == View.GONE)) {
            		mNoneFoundTextView.setVisibility(View.VISIBLE);
            	}
            	if(mScanButton.getVisibility() != View.VISIBLE) {
            		mScanButton.setVisibility(View.VISIBLE);
            	}
            }
        }
    };

    /**
     * Renders each row as the device name on one line and its address below it; the text view's ID
     * is resolved by name on every call.
     */
    private class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {
        Context mContext;

        public BluetoothDeviceArrayAdapter(Context context, int textViewResourceId) {
        	super(context, textViewResourceId);
        	mContext = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	// Runs once for every row rendered, so scrolling keeps appending lines to the log.
        	int device_nameID = getResources().getIdentifier("device_name", 
            		"id", getPackageName());
            WriteFile("device_nameID: " + String.valueOf(device_nameID) + "\n");
        	
            View view = convertView;
            // Reuses a recycled row when one is given; otherwise it inflates the shared item
            // layout without attaching it to a parent.
            if(view == null) {
            	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	view = vi.inflate(PairedDevicesArrayAdapterID, null);
            }
        	
        	BluetoothDevice item = this.getItem(position);
        	if(item != null) {
        		TextView itemView = (TextView) view.findViewById(device_nameID);
        		if(itemView != null) { 
                	WriteFile("itemView: Not NULL\n ");
                	
                	// If getName() returns null, %s renders it as the text "null" above the
                	// address.
                	itemView.setText(String.format("%s\n%s", 
                			item.getName(), item.getAddress()));
                }
                else { 
                	WriteFile("itemView: NULL\n "); 
                }
        	}
        	
        	return view;
        }
    }
    
}
