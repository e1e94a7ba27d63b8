/*
 * Shows one stored integer setting as hex text and writes the edited hex back to the shared
 * "preferences" file. The intent extras pick the entry in MainActivity's tables: tab_c is 1-based
 * and listLinkSet_pos is the row, and together they give the key, the default and the displayed
 * name.
 */
package dalrinia.example.yf_control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

/**
 * Edits one setting: the row "listLinkSet_pos" of the page "tab_c", shown and entered in hex.
 */
public class PrefSetting extends Activity {

	private EditText et_value;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_setting);

		// A missing tab_c counts as page 1, which is index 0. For example, tab_c 2 and row 0 give
		// key yf_pid_Control with default 0x71, shown as "71".
		int tab = getIntent().getIntExtra("tab_c", 1) - 1;
		int pos = getIntent().getIntExtra("listLinkSet_pos", 0);
		final String key = MainActivity.PREF_KEYS[tab][pos];
		final SharedPreferences pref = getSharedPreferences("preferences", MODE_PRIVATE);

		// 显示参数名和当前值
		((TextView) findViewById(R.id.tv_pref_name))
				.setText(getResources().getStringArray(MainActivity.PREF_NAMES[tab])[pos]);
		et_value = (EditText) findViewById(R.id.et_pref_value);
		et_value.setText(Integer.toHexString(pref.getInt(key, MainActivity.PREF_DEFAULTS[tab][pos])));

		// 保存按键
		findViewById(R.id.btn_pref_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The text is read in radix 16, so "5a" stores 90. Empty or non-hex text
					// throws before anything is written, which leaves the page open and shows the
					// toast. commit finishes writing before finish closes the page.
					pref.edit().putInt(key, Integer.parseInt(et_value.getText().toString().trim(), 16)).commit();
					finish();
				} catch (NumberFormatException e) {
					Toast.makeText(PrefSetting.this, "请输入十六进制数", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
