/*
 * Drives MainActivity end to end under Robolectric. A faked paired device is picked from the
 * connect dialog, the PID controls are set, and the bytes written to the fake socket are read
 * back. The settings pages are opened from the menu to check their row intents, reset dialogs and
 * hex editing. The helpers chain as open, tapFirstRow and start to reach PrefSetting, and answer
 * confirms or cancels a dialog. pref reads the same "preferences" file the app writes.
 */
package dalrinia.example.yf_link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.PipedInputStream;
import java.util.Collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalrinia.example.yf_control.PrefSetting;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pref = main.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
	}

	// Picks the one paired device from the menu's dialog and waits for the link.
	private PipedInputStream connect() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(car).setName("car");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		shadowOf(main).clickMenuItem(MainActivity.MENU_CONNECT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Connecting happens on a worker thread, so the loop polls up to 250 × 20 ms, about five
		// seconds, for mSocket to be set.
		for (int n = 0; n < 250 && main.mSocket == null; n++)
			Thread.sleep(20);
		// Bytes the app writes to the socket come out of this sink.
		return shadowOf(main.mSocket).getOutputStreamSink();
	}

	private byte[] sendFrame(PipedInputStream sink) throws Exception {
		main.findViewById(R.id.button_pid_send).performClick();
		// This reads only what the send click has already written, so an empty frame gives a
		// zero-length array.
		byte[] frame = new byte[sink.available()];
		sink.read(frame);
		return frame;
	}

	private Activity open(int menuId) throws Exception {
		shadowOf(main).clickMenuItem(menuId);
		// The menu click only records the started intent, so the page is built from that intent
		// here.
		return start(shadowOf(main).getNextStartedActivity());
	}

	private static Intent tapFirstRow(Activity page, int listId) {
		((ListView) page.findViewById(listId)).performItemClick(null, 0, 0);
		return shadowOf(page).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		// Builds whichever Activity the intent names and keeps the intent's extras.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void answer(Activity page, int buttonId, int which) {
		page.findViewById(buttonId).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs the work posted by the dialog click before the preferences are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsTickedValuesInOrderToPickedDevice() throws Exception {
		PipedInputStream sink = connect();
		((CheckBox) main.findViewById(R.id.checkBox_pid_i)).setChecked(false);
		((CheckBox) main.findViewById(R.id.checkBox_pid_kd)).setChecked(false);
		((SeekBar) main.findViewById(R.id.seekBar_pid_p)).setProgress(10);
		((SeekBar) main.findViewById(R.id.seekBar_pid_d)).setProgress(200);
		((SeekBar) main.findViewById(R.id.seekBar_pid_kp)).setProgress(3);
		((SeekBar) main.findViewById(R.id.seekBar_pid_ki)).setProgress(255);

		// Unticking i disables its seek bar.
		assertFalse(main.findViewById(R.id.seekBar_pid_i).isEnabled());
		assertEquals("200", ((TextView) main.findViewById(R.id.tv_pid_d_c)).getText().toString());
		// The frame starts with the PID channel flag, which defaults to 0x71. The ticked values
		// follow in the order p, d, kp, ki, with 200 and 255 sent as unsigned bytes.
		assertArrayEquals(new byte[] { 0x71, 10, (byte) 200, 3, (byte) 255 }, sendFrame(sink));
	}

	@Test
	public void noTickedBoxSendsNothing() throws Exception {
		PipedInputStream sink = connect();
		for (int id : new int[] { R.id.checkBox_pid_p, R.id.checkBox_pid_i, R.id.checkBox_pid_d,
				R.id.checkBox_pid_kp, R.id.checkBox_pid_ki, R.id.checkBox_pid_kd })
			((CheckBox) main.findViewById(id)).setChecked(false);
		// With nothing ticked, even the flag byte is left out.
		assertEquals(0, sendFrame(sink).length);
	}

	@Test
	public void sendWithoutLinkShowsMessage() {
		main.findViewById(R.id.button_pid_send).performClick();
		assertEquals("未连接设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsOpenPrefSettingWithPageAndRow() throws Exception {
		int[][] pages = { { MainActivity.MENU_CAR_SET, R.id.list_car_set, 1 },
				{ MainActivity.MENU_PID_SET, R.id.list_pid_set, 2 } };
		for (int[] page : pages) {
			Intent intent = tapFirstRow(open(page[0]), page[1]);
			assertEquals(PrefSetting.class.getName(), intent.getComponent().getClassName());
			// tab_c is 1 for the car page and 2 for the PID page, and the first row is position 0.
			assertEquals(page[2], intent.getIntExtra("tab_c", 0));
			assertEquals(0, intent.getIntExtra("listLinkSet_pos", -1));
		}
	}

	@Test
	public void resetsRestoreDefaultsAfterConfirming() throws Exception {
		pref.edit().putInt("yf_car_Control", 1).putInt("yf_pid_Control", 1).commit();
		Activity car = open(MainActivity.MENU_CAR_SET);
		// Cancelling leaves the stored value unchanged.
		answer(car, R.id.btn_pref_init, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, pref.getInt("yf_car_Control", 0));
		answer(car, R.id.btn_pref_init, AlertDialog.BUTTON_POSITIVE);
		// The car reset restores only the car key, so the PID key still holds 1.
		assertEquals(0x70, pref.getInt("yf_car_Control", 0));
		assertEquals(1, pref.getInt("yf_pid_Control", 0));

		answer(open(MainActivity.MENU_PID_SET), R.id.btn_pid_pref_init, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x71, pref.getInt("yf_pid_Control", 0));

		pref.edit().putInt("yf_car_Control", 1).putInt("yf_pid_Control", 1).commit();
		// The reset-all button on the car page restores the defaults of both pages.
		answer(car, R.id.btn_pref_init_all, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x70, pref.getInt("yf_car_Control", 0));
		assertEquals(0x71, pref.getInt("yf_pid_Control", 0));
	}

	@Test
	public void prefSettingSavesHexThatStartsTheFrame() throws Exception {
		Activity set = start(tapFirstRow(open(MainActivity.MENU_PID_SET), R.id.list_pid_set));
		assertEquals("PID通道标志", ((TextView) set.findViewById(R.id.tv_pref_name)).getText().toString());
		EditText value = (EditText) set.findViewById(R.id.et_pref_value);
		// Nothing is stored yet, so the field shows the default 0x71 in hex.
		assertEquals("71", value.getText().toString());

		value.setText("");
		set.findViewById(R.id.btn_pref_save).performClick();
		assertEquals("请输入十六进制数", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		// A failed parse writes nothing and keeps the page open.
		assertFalse(pref.contains("yf_pid_Control"));

		value.setText("5a");
		set.findViewById(R.id.btn_pref_save).performClick();
		assertTrue(set.isFinishing());
		// The saved 0x5a takes the place of the channel flag as the frame's first byte.
		assertEquals(0x5a, sendFrame(connect())[0]);
	}
}
