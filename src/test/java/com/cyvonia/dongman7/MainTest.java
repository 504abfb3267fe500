package com.cyvonia.dongman7;

import static com.cyvonia.dongman7.Launch.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main on the two cards that stubs/mount reports from SDCARDS. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private File card0;
	private File card1;

	@Before
	public void emptyCards() {
		String[] cards = System.getenv("SDCARDS").split(" ");
		card0 = new File(cards[0]);
		card1 = new File(cards[1]);
		delete(card0);
		delete(card1);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static File video(File card, String path) throws IOException {
		File file = new File(card, "动漫视频/" + path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	private static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static void click(Main main, int listId, Object row) {
		((ListView) main.findViewById(listId)).performItemClick(null, rows(main, listId).indexOf(row), 0);
	}

	@Test
	public void startCreatesVideoFoldersAndListsFoldersAndVideosSorted() throws Exception {
		video(card0, "A/y.MP4");
		video(card0, "x.avi");
		Main main = start();
		assertTrue(new File(card1, "动漫视频").isDirectory());
		assertEquals(asList("->全部->", "A"), rows(main, R.id.S_list_view2));
		assertEquals(asList("x", "y"), rows(main, R.id.S_list_view));
	}

	@Test
	public void videoInNestedFolderIsListedAndOtherExtensionIsNot() throws Exception {
		video(card0, "A/s1/deep.mov");
		video(card0, "A/notes.txt");
		assertEquals(asList("deep"), rows(start(), R.id.S_list_view));
	}

	@Test
	public void choosingFolderListsItsVideosAndAllListsAllAgain() throws Exception {
		video(card0, "A/a.mp4");
		video(card0, "B/b.mp4");
		Main main = start();
		click(main, R.id.S_list_view2, "B");
		assertEquals(asList("b"), rows(main, R.id.S_list_view));
		click(main, R.id.S_list_view2, "->全部->");
		assertEquals(asList("a", "b"), rows(main, R.id.S_list_view));
	}

	@Test
	public void folderOnTwoCardsAppearsOnceAndListsVideosOfBoth() throws Exception {
		video(card0, "A/a.mp4");
		video(card1, "A/b.mp4");
		Main main = start();
		assertEquals(asList("->全部->", "A"), rows(main, R.id.S_list_view2));
		click(main, R.id.S_list_view2, "A");
		assertEquals(asList("a", "b"), rows(main, R.id.S_list_view));
	}

	@Test
	public void tappingVideoOpensItInViewerWithItsMimeType() throws Exception {
		File file = video(card0, "A/a.MP4");
		Main main = start();
		click(main, R.id.S_list_view, "a");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("video/mp4", intent.getType());
	}

	@Test
	public void tappingPlaceholderWhenNoVideoShowsHelp() {
		Main main = start();
		assertEquals(asList("未找到相关动漫视频文件"), rows(main, R.id.S_list_view));
		click(main, R.id.S_list_view, "未找到相关动漫视频文件");
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("《动漫视频》文件夹下方无文件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeButtonFinishesMain() {
		Main main = start();
		main.findViewById(R.id.butn_close).performClick();
		assertTrue(main.isFinishing());
	}
}
