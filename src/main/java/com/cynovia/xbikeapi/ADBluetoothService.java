package com.cynovia.xbikeapi;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial link to the console: opens an RFCOMM socket to the device given in the
 * intent, broadcasts the link status and every chunk read, and writes every SEND broadcast to the
 * socket. All broadcasts stay inside this package.
 */
public class ADBluetoothService extends Service {

	private String TAG = ADBluetoothService.class.getSimpleName();

	private static final String ACTION_STATUS = "com.cynovia.BluetoothService.STATUS";
	private static final String ACTION_RECEIVE = "com.cynovia.BluetoothService.RECEIVE";
	private static final String ACTION_SEND = "com.cynovia.BluetoothService.SEND";

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Guarded by the instance lock and shared by the link thread, close() and the send receiver.
	 */
	private BluetoothSocket mSocket = null;
	private Thread mThread = null;
	/**
	 * Written by onDestroy on the main thread and read by the link thread, hence volatile.
	 */
	private volatile boolean mClosed = false;

	@Override
	public IBinder onBind(Intent intent) {
		connect(intent);
		return new Binder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect(intent);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mClosed = true;
		// The send receiver is registered exactly when the link thread is created, so this skips
		// unregistering a receiver that was never registered.
		if (mThread != null) {
			unregisterReceiver(mSendReceiver);
		}
		// Closing the socket also ends a blocked connect or read on the link thread.
		close();
		super.onDestroy();
	}

	/**
	 * Starts the link once; a later bind or start of the same service keeps the open link.
	 */
	private synchronized void connect(Intent intent) {
		final BluetoothDevice device = intent == null ? null
				: intent.getParcelableExtra("BluetoothDevice");
		// mThread is never cleared, so each service instance runs at most one link.
		if (mThread != null || device == null)
			return;

		ADFunction.registerAppReceiver(this, mSendReceiver, new IntentFilter(ACTION_SEND));

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLink(device);
			}
		});
		mThread.start();
	}

	private void runLink(BluetoothDevice device) {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Published before connect so close() can abort a connect still in progress.
			synchronized (this) {
				mSocket = socket;
			}
			socket.connect();
			sendStatus(2);

			InputStream in = socket.getInputStream();
			// Each read is copied out because the buffer is reused; a chunk can hold part of a
			// frame or several frames.
			byte[] buffer = new byte[1024];
			int length;
			while (!mClosed && (length = in.read(buffer)) >= 0) {
				if (length > 0) {
					Intent intent = new Intent(ACTION_RECEIVE);
					intent.putExtra(ACTION_RECEIVE, Arrays.copyOf(buffer, length));
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}
		} catch (IOException | SecurityException e) {
			ADLog.d(TAG, "link: " + e);
		}
		close();
		// A link closed by onDestroy is not reported as a drop.
		if (!mClosed) {
			sendStatus(0);
		}
	}

	private void sendStatus(int status) {
		ADLog.d(TAG, "status " + status);
		Intent intent = new Intent(ACTION_STATUS);
		intent.putExtra(ACTION_STATUS, status);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private synchronized void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				ADLog.d(TAG, "close: " + e);
			}
			mSocket = null;
		}
	}

	private final BroadcastReceiver mSendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] data = intent.getByteArrayExtra(ACTION_SEND);
			synchronized (ADBluetoothService.this) {
				if (data == null || mSocket == null)
					return;
				try {
					mSocket.getOutputStream().write(data);
				} catch (IOException e) {
					ADLog.d(TAG, "send: " + e);
				}
			}
		}
	};
}
