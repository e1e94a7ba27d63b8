/*
 * Hosts the PID control screen, opens a Bluetooth serial (SPP) link to a paired device chosen from
 * a dialog, and writes raw byte frames to that link. The connection is made on a worker thread and
 * is published through the volatile socket field that sendData reads. Static tables map each
 * settings page and row to a preference key and default. The static reset methods write those
 * defaults into the preferences file opened in onCreate.
 */
package dalrinia.example.yf_link;

import java.io.IOException;
import java.util.UUID;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import dalrinia.example.yf_control.ControlCar_Set;
import dalrinia.example.yf_control.ControlPID;
import dalrinia.example.yf_control.ControlPID_Set;

/**
 * 主界面: hosts the ControlPID fragment, keeps the Bluetooth SPP link to the car and the stored
 * settings that the settings pages edit and reset.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	// 蓝牙串口 SPP 的 UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 菜单项
	static final int MENU_CONNECT = 1;
	static final int MENU_CAR_SET = 2;
	static final int MENU_PID_SET = 3;

	/**
	 * 参数表. Page tab_c (1 = car, 2 = PID) is index tab_c - 1 and row listLinkSet_pos is the
	 * inner index: its name is that row of PREF_NAMES' string array, its key and default stand in
	 * PREF_KEYS and PREF_DEFAULTS.
	 */
	public static final int[] PREF_NAMES = { R.array.car_set_list, R.array.pid_set_list };
	/**
	 * A page's row count is the inner length of PREF_KEYS, and PREF_DEFAULTS must have the same
	 * shape, row for row.
	 */
	public static final String[][] PREF_KEYS = { { "yf_car_Control" }, { "yf_pid_Control" } };
	public static final int[][] PREF_DEFAULTS = { { 0x70 }, { 0x71 } };

	/**
	 * The field is static so the static reset methods can reach it. It stays null until an
	 * instance's onCreate runs, so calling those methods earlier throws a NullPointerException.
	 */
	private static SharedPreferences mSharedPref;

	/**
	 * The connect thread writes this field and the UI thread reads it, which is why it is
	 * volatile. Null means no link has been made yet.
	 */
	volatile BluetoothSocket mSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPref = getSharedPreferences("preferences", MODE_PRIVATE);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONNECT, 0, "连接设备");
		menu.add(0, MENU_CAR_SET, 0, "车辆设置");
		menu.add(0, MENU_PID_SET, 0, "PID设置");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONNECT:
			selectDevice();
			return true;
		case MENU_CAR_SET:
			startActivity(new Intent(this, ControlCar_Set.class));
			return true;
		case MENU_PID_SET:
			startActivity(new Intent(this, ControlPID_Set.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// 列出已配对的设备, 选中后连接
	private void selectDevice() {
		final BluetoothDevice[] devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices()
				.toArray(new BluetoothDevice[0]);
		// The dialog's item index matches the same index in devices, because names is filled in
		// array order.
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			names[i] = devices[i].getName() + "\n" + devices[i].getAddress();
		}
		new AlertDialog.Builder(this).setTitle("选择设备")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						connect(devices[which]);
					}
				}).show();
	}

	// 连接会阻塞, 所以在子线程里进行
	private void connect(final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// This call blocks until the link is made. If it fails, any current link stays
					// in place.
					socket.connect();
					// The old socket is closed only after the new one has connected, and it is
					// then replaced.
					closeSocket();
					mSocket = socket;
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
				}
			}
		}.start();
	}

	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	// 发送数据到小车
	public void sendData(byte[] data) {
		if (mSocket == null) {
			ControlPID.showToast("未连接设备");
			return;
		}
		try {
			mSocket.getOutputStream().write(data);
		} catch (IOException e) {
			ControlPID.showToast("发送失败");
		}
	}

	// 初始化第 tab 页的参数
	public static void InitPreference(int tab) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		// tab is 1-based. For example, InitPreference(1) writes yf_car_Control = 0x70 and leaves
		// the PID key untouched.
		for (int j = 0; j < PREF_KEYS[tab - 1].length; j++) {
			editor.putInt(PREF_KEYS[tab - 1][j], PREF_DEFAULTS[tab - 1][j]);
		}
		editor.commit();
	}

	// 初始化所有页的参数
	public static void InitAllPreference() {
		// The loop runs tab from 1 to PREF_KEYS.length, so every page's keys are reset.
		for (int tab = 1; tab <= PREF_KEYS.length; tab++) {
			InitPreference(tab);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeSocket();
	}

}
