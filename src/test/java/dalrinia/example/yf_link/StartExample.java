package dalrinia.example.yf_link;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: Robolectric, standing in for Android, launches MainActivity as the launcher would and
 * this prints what the screen shows. It asserts nothing; run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(android.R.id.content), "");
		// 菜单 as the action bar's overflow would list it
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("[菜单] " + menu.getItem(i).getTitle());
	}

	private static void print(View v, String indent) {
		String line = indent + v.getClass().getSimpleName();
		if (v instanceof CheckBox)
			line += ((CheckBox) v).isChecked() ? " [x]" : " [ ]";
		if (v instanceof TextView)
			line += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof SeekBar)
			line += " " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
		System.out.println(line);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
