package com.cyvonia.dongman7;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Main created as the launcher would, on the cards that stubs/mount reports, its
 * startup check answered, and what it shows printed. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		awaitCheck();
		System.out.println("folders: " + rows(main, R.id.S_list_view2));
		System.out.println("files: " + rows(main, R.id.S_list_view));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			TextView text = (TextView) dialog.findViewById(R.id.AD_text);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": "
					+ (text != null ? text.getText() : shadowOf(dialog).getMessage()));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		if (started != null && Daoban.class.getName().equals(started.getComponent().getClassName())) {
			Daoban daoban = Robolectric.buildActivity(Daoban.class, started).setup().get();
			System.out.println("Daoban: " + ((TextView) daoban.findViewById(R.id.telling)).getText());
		}
	}

	/** Waits for Main's update check threads to end, then lets Main take their answers. */
	static void awaitCheck() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == Main.class) {
				thread.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The "text" of each row that a list shows. */
	static List<Object> rows(Main main, int listId) {
		ListAdapter adapter = ((ListView) main.findViewById(listId)).getAdapter();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((Map) adapter.getItem(i)).get("text"));
		}
		return rows;
	}
}
