/*
 * Turns system broadcasts into commands for LiveGeeService. Boot starts the service, and a
 * connectivity change becomes network_connected or network_disconnected. Screen, call and battery
 * events become set_presence requests carrying a status name, and a locale change becomes
 * locale_changed. onReceive dispatches on the action string and ignores any other action. The
 * static isCall flag is shared by every instance, and an outgoing number is stored in
 * BasicInfo.CurrentPhoneNumber.
 */
package org.calrorio.livegee;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class LiveGeeReceiver extends BroadcastReceiver {
	final String TAG = "LiveGeeReceiver";
	/**
	 * STATE_UNKNOWN is the starting value of curr_state in the connectivity branch, and a
	 * broadcast that leaves it there sends no command.
	 */
	public static final int STATE_UNKNOWN = 0; // unknown for initial value
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_DISCONNECTED = 2;	
	/**
	 * Set while a call is off hook. While it is true, screen on/off broadcasts send no presence,
	 * so "status_on_phone" is not overwritten. Static: the call state reaches the receiver the
	 * manifest declares, the screen events the one LiveGeeService registers.
	 */
	static boolean isCall = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() called.");
		
		String action = intent.getAction();
		Log.d(TAG, "action : " + action);

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// BOOT_COMPLETE...
			// when device boot-up, start service
			ComponentName compName = new ComponentName(
					context.getPackageName(),
					context.getPackageName() + ".LiveGeeService");
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(compName);

			// The service is addressed as the package name plus ".LiveGeeService", so it must live
			// in the package root. startService returns null when no such service is found, and
			// that case is only logged.
			ComponentName serviceName = context.startService(serviceIntent);
			if (serviceName == null)
				Log.e(TAG, "Could not start service " + compName.toString());
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Network broadcast receive.

			int curr_state = STATE_UNKNOWN;
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_IS_FAILOVER, false);
			Log.d(TAG, "noConnectivity : " + noConnectivity);
			
			// noConnectivity alone gives DISCONNECTED. When the network info is missing or
			// unavailable, this result is final; without noConnectivity the state stays UNKNOWN
			// and no command is sent.
			if (noConnectivity)
				curr_state = STATE_DISCONNECTED;
			
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

			// Only the mobile and WiFi types in state CONNECTED or DISCONNECTED change curr_state.
			// Other types, and transitional states such as CONNECTING, keep the value set from
			// noConnectivity.
			if (networkInfo != null && networkInfo.isAvailable()) {
				State currentState = networkInfo.getState();
				int currTypeInt = networkInfo.getType();

				// check current type is MOBILE or WIFI
				if (currTypeInt == ConnectivityManager.TYPE_MOBILE) {
					Log.d(TAG, "current type is mobile.");
					if (currentState == State.CONNECTED) {
						// CONNECTED
						Log.d(TAG, "current state is CONNECTED.");
						curr_state = STATE_CONNECTED;
					} else if (currentState == State.DISCONNECTED) {
						// DISCONNECTED, unless another network takes over and the device stays connected
						Log.d(TAG, "current state is DISCONNECTED.");
						// Example: the network drops with isFailover true and noConnectivity
						// false, so the device is still online through another network and
						// network_connected is sent. With noConnectivity true, the result is
						// STATE_DISCONNECTED.
						curr_state = !noConnectivity && (isFailover || otherNetwork != null) ? STATE_CONNECTED : STATE_DISCONNECTED;
					}
				} else if (currTypeInt == ConnectivityManager.TYPE_WIFI) {
					Log.d(TAG, "current type is WiFi.");
					if (currentState == State.CONNECTED) {
						// CONNECTED
						Log.d(TAG, "current state is CONNECTED.");
						curr_state = STATE_CONNECTED;
						
					} else if (currentState == State.DISCONNECTED) {
						// DISCONNECTED, unless another network takes over and the device stays connected
						Log.d(TAG, "current state is DISCONNECTED.");
						// Same rule as in the mobile branch.
						curr_state = !noConnectivity && (isFailover || otherNetwork != null) ? STATE_CONNECTED : STATE_DISCONNECTED;
					}
				}
			} else {
				Log.d(TAG, "current network is unavailable.");
			}
			
			// A CONNECTED result is sent even when noConnectivity was true, because the network's
			// own CONNECTED state overrides it above.
			if (curr_state == STATE_CONNECTED) {
				Log.d(TAG, "Do something for connection.");
				
				Intent serviceIntent = new Intent(context,
						LiveGeeService.class);
				serviceIntent.putExtra("command", "network_connected");
				context.startService(serviceIntent);
				
			} else if (curr_state == STATE_DISCONNECTED) {
				Log.d(TAG, "Do something for disconnection.");
				
				Intent serviceIntent = new Intent(context,
						LiveGeeService.class);
				serviceIntent.putExtra("command", "network_disconnected");
				context.startService(serviceIntent);
				
			}
			Log.d(TAG, "----------------------------");
			
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// Screen ON
			if (!isCall) { // 전화기를 차지하고 1차 전화가 걸려온 경우가 아닐때에는
				String status = "status_screen_on";
				sendPresenceInfo(context, status);
				Log.d(TAG, "----------------------------");
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// Screen OFF
			if (!isCall) { // 전화기를 차지하고 1차 전화가 걸려온 경우가 아닐때에는
				String status = "status_screen_off";
				sendPresenceInfo(context, status);
				Log.d(TAG, "----------------------------");
			}
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// Call State
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The call state is read from TelephonyManager rather than from the broadcast's
			// extras.
			int callState = tManager.getCallState();
			
			Log.d(TAG, "Call State : " + callState);
			
			// RINGING only logs; it changes neither isCall nor presence.
			if (callState == TelephonyManager.CALL_STATE_RINGING) {
				// 전화 걸려올때 RINGING state
				
				
				Log.d(TAG,
						"CALL_STATE_RINGING state : "
								+ BasicInfo.CurrentPhoneNumber);

				
			} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				// 전화 받았거나 발신했을때
				Log.d(TAG, "CALL_STATE_OFFHOOK state.");
				// Set before the presence request, so screen broadcasts that arrive during the
				// call are skipped.
				isCall  = true;
				
				String status = "status_on_phone";
				sendPresenceInfo(context, status);
			} else if (callState == TelephonyManager.CALL_STATE_IDLE) {
				Log.d(TAG, "CALL_STATE_IDLE state.");
				isCall = false;
				
				// Ending a call reports status_screen_on whatever the actual screen state, and
				// clearing isCall first lets screen broadcasts send presence again.
				String status = "status_screen_on";
				sendPresenceInfo(context, status);
			}
			Log.d(TAG, "----------------------------");
		} else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// Phone number from Outgoing call
			String outGoingPhNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			// Overwrites the previous number on each outgoing call, and stores null when the
			// broadcast carries no number.
			BasicInfo.CurrentPhoneNumber = outGoingPhNum;
			Log.d(TAG, "Outgoing Call Phone Number : " + outGoingPhNum);
			Log.d(TAG, "----------------------------");
			
		} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			// if battery level is low
			int mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// The level is only logged; -1 means the broadcast had no level extra.
			Log.d(TAG, "Batter Low Level : " + mLevel);
			
			String status = "status_battery_low";
			sendPresenceInfo(context, status);
			Log.d(TAG, "----------------------------");
			
		} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			// if battery level is okay
			int mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			Log.d(TAG, "Batter Okay Level : " + mLevel);
			
			String status = "status_battery_okay";
			sendPresenceInfo(context, status);
			Log.d(TAG, "----------------------------");
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			// if power is connected
			int mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			Log.d(TAG, "Batter Power Connected : " + mLevel);
			
			// Plugging in power reports the same status as a battery-okay broadcast.
			String status = "status_battery_okay";
			sendPresenceInfo(context, status);
			Log.d(TAG, "----------------------------");
		} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			Log.d(TAG, "Locale Changed");
			// Here the service is addressed by its class rather than by a component name string.
			Intent localeChangeService = new Intent(context, LiveGeeService.class);
			localeChangeService.putExtra("command", "locale_changed");
			context.startService(localeChangeService);
			
			Log.d(TAG, "----------------------------");
		}
			
	}
	
	/**
	 * Shared by the screen, call and battery branches. It starts LiveGeeService with set_presence,
	 * the given status and an empty statusMsg, and logs when startService returns null.
	 */
	private void sendPresenceInfo(Context context, String status) {
		ComponentName compName = new ComponentName(
				context.getPackageName(),
				context.getPackageName() + ".LiveGeeService");
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(compName);
		serviceIntent.putExtra("command", "set_presence");
		serviceIntent.putExtra("status", status);
		serviceIntent.putExtra("statusMsg", "");

		ComponentName serviceName = context.startService(serviceIntent);
		if (serviceName == null) {
			Log.e(TAG, "Could not start service " + compName.toString());
		}
	}
}
