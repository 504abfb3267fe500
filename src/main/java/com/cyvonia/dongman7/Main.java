/*
 * Lists audio and video files found under a 动漫视频 folder on each fat or fuse mount, opens a chosen
 * one in an external viewer, and checks a remote service for a newer build. onCreate reads the
 * mounts into mont, fills the left list with subfolder names plus an all-folders entry, and
 * creatDongMan refills the right list whenever a folder is picked. A background thread calls
 * ApiImpl.Check_tonew and posts the result as a CHECK_NOW message to handler. handler may open
 * Daoban, offer a download, or toggle the stored expired flag that ckversion reads to decide
 * whether to show the refresh button.
 */
package com.cyvonia.dongman7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonia.help_set.ApiImpl;
import com.cyvonia.help_set.GetMimetype;
import com.cyvonia.help_set.InternetHelper;
import com.cyvonia.help_set.SharedPreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Main extends Activity {

	private ListView dir_ListView = null;
	private ListView media_ListView = null;
	private ProgressDialog proDialog = null;
	/**
	 * Maps with "text" as the display name and "time" as the full file path; an empty "time" marks
	 * the placeholder row.
	 */
	private ArrayList MediaList = null;
	/**
	 * Maps whose "text" is a folder name, with the ALLFolder entry first.
	 */
	private ArrayList DirList = null;
	private Button closebtn = null;
	/**
	 * Mount point directories from getALLMemoryFile, iterated by both the folder scan and
	 * creatDongMan.
	 */
	private List mont = null;
	private Button refreshbtn = null;

	private final static int CHECK_NOW = 105;

	/**
	 * Sentinel label that creatDongMan recognises by reference, meaning scan the whole 动漫视频 root.
	 */
	private final String ALLFolder = "->全部->";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must be filled before the folder scan and before creatDongMan, which both iterate mont.
		mont = getALLMemoryFile();

		closebtn = findViewById(R.id.butn_close);
		refreshbtn = findViewById(R.id.butn_refresh);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The buttons must be looked up first, since initdo attaches listeners to them.
		initdo();

		DirList = new ArrayList();
		HashMap map = new HashMap();
		map.put("text", ALLFolder);
		DirList.add(map);

		for (int i = 0; i < mont.size(); i++) {
			// The folder is created on a mount when missing, so the later listing finds an
			// existing directory.
			File mfile = new File(mont.get(i).toString() + "/" + "动漫视频");
			if (!mfile.exists()) {
				mfile.mkdirs();
			}
			File[] files = mfile.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						HashMap map1 = new HashMap();
						String fileName = file.getName();
						map1.put("text", fileName);
						// Only direct subdirectories are listed, and a name found on two mounts
						// appears once.
						Boolean issame = findDirSame(DirList, fileName);
						if (!issame) {
							DirList.add(map1);
						}
					}
				}
			}
		}

		if (DirList.size() == 0) {
			HashMap temp = new HashMap();
			temp.put("text", "未找到相关动漫视频文件");
			DirList.add(temp);
		}

		SimpleAdapter listAdapter = new SimpleAdapter(this, DirList,
				R.layout.listview, new String[] { "text" },
				new int[] { R.id.title });

		dir_ListView = findViewById(R.id.S_list_view2);
		// media_ListView must be assigned here, before creatDongMan at the end of onCreate sets
		// its adapter.
		media_ListView = findViewById(R.id.S_list_view);

		dir_ListView.setAdapter(listAdapter);
		dir_ListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes DirList directly because the adapter was built from that same
				// list.
				String filename = (String) ((HashMap) DirList.get(position))
						.get("text");
				creatDongMan(filename);
			}
		});

		ckversion();
		// Starts by showing media from every folder on every mount.
		creatDongMan(ALLFolder);
	}

	/**
	 * Rebuilds MediaList from scratch for one folder name, or for the whole root when given
	 * ALLFolder, scanning that path on every mount recursively. The list is sorted by display
	 * name, then a new adapter and click listener replace the old ones, so clicks index the list
	 * just built.
	 */
	private void creatDongMan(String filename) {
		MediaList = new ArrayList();
		for (int i = 0; i < mont.size(); i++) {
			File mfile;
			// Reference equality holds when the ALLFolder constant itself is passed, as onCreate
			// does and as the first DirList entry stores.
			if (filename == ALLFolder) {
				mfile = new File(mont.get(i).toString() + "/" + "动漫视频");
			} else {
				mfile = new File(mont.get(i).toString() + "/" + "动漫视频" + "/"
						+ filename);
			}
			File[] files = mfile.listFiles();
			getFileName(files);
		}

		// The placeholder row has an empty "time" so the click listener can tell it apart from
		// real files.
		if (MediaList.size() == 0) {
			HashMap temp = new HashMap();
			temp.put("text", "未找到相关动漫视频文件");
			temp.put("time", "");
			MediaList.add(temp);
		}
		Comparator comp = new Mycomparator();
		Collections.sort(MediaList, comp);

		SimpleAdapter listAdapter = new SimpleAdapter(Main.this, MediaList,
				R.layout.listview2, new String[] { "text" },
				new int[] { R.id.title });
		media_ListView.setAdapter(listAdapter);
		media_ListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String fpath = (String) ((HashMap) MediaList.get(position))
						.get("time");
				// An empty path means the placeholder row was tapped, so a hint is shown instead
				// of opening anything.
				if (fpath.equals("")) {
					new AlertDialog.Builder(Main.this)
							.setTitle("提示")
							.setMessage(
									"《动漫视频》文件夹下方无文件,请将对应格式的文件放在里面，详细支持文件格式请参考《示例用户帮助》->《文件存放位置》")
							.setPositiveButton("知道了", null).show();
					Toast.makeText(Main.this.getApplicationContext(),
							"《动漫视频》文件夹下方无文件", Toast.LENGTH_LONG).show();
				} else {
					openFile(fpath);
				}
			}
		});
	}

	/**
	 * Runs the mount command and keeps the second space-separated column of each line naming fat
	 * or fuse, skipping lines that mention secure or asec. For example a line "/dev/x /mnt/sdcard
	 * vfat rw" yields /mnt/sdcard. The points are joined with * and split again into File objects;
	 * any exception is logged and null is returned.
	 */
	public static List<File> getALLMemoryFile() {
		try {
			List<File> list = new ArrayList<File>();
			Process proc = Runtime.getRuntime().exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			String mount = new String();
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("secure"))
					continue;
				if (line.contains("asec"))
					continue;
				if (line.contains("fat")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mount = mount.concat(columns[1] + "*");
					}
				} else if (line.contains("fuse")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mount = mount.concat(columns[1] + "*");
					}
				}
			}
			br.close();
			proc.destroy();
			// The * separator must be escaped because split takes a regular expression.
			String[] paths = mount.split("\\*");
			for (String s : paths) {
				File f = new File(s);
				list.add(f);
			}
			return list;

		} catch (Exception e) {
			Log.e("buge", "e.toString()=" + e.toString());
			return null;
		}
	}

	private void initdo() {
		closebtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.this.finish();
			}
		});
		refreshbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

	}

	/**
	 * Asks the system for any activity that can view the file, typed with the MIME type
	 * GetMimetype derives from it; the new-task flag is added to the intent.
	 */
	private void openFile(String filestr) {
		File file = new File(filestr);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.setAction(Intent.ACTION_VIEW);

		GetMimetype mimeHelper = new GetMimetype();
		String type = mimeHelper.getMIMEType(file);
		/* 设置intent的data和Type属性 */
		intent.setDataAndType(/* uri */Uri.fromFile(file), type);
		/* 跳转 */
		startActivity(intent);
	}

	/**
	 * Exact, case-sensitive match against nine lowercase extensions; checkIsMediaFile lowercases
	 * first, so MP4 still passes.
	 */
	private Boolean IntheFileTypePool(String laststr) {
		String FileTypePool = "mp4|flv|avi|mp3|3gp|wma|mpg|vob|mov";
		String[] ss = FileTypePool.split("\\|");
		for (int j = 0; j < ss.length; j++) {
			if (laststr.equals(ss[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks against the video and audio extension list. A name with no dot uses the whole name as
	 * the extension.
	 */
	private boolean checkIsMediaFile(String fName) {
		// For example "Ep01.MP4" gives "mp4".
		String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();

		return IntheFileTypePool(FileEnd);
	}

	/**
	 * The yyyyMMdd string is compared with the stored check date, so ckversion checks
	 * automatically at most once per calendar day.
	 */
	private String getToday() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String todayString = formatter
				.format(new Date(System.currentTimeMillis()));
		return todayString;
	}

	/**
	 * When the stored expired flag is set, the refresh button is shown and no automatic check
	 * runs. Otherwise, if the stored check date differs from today and the network is up, a
	 * background thread fetches the version info for handler.
	 */
	private void ckversion() {
		SharedPreferenceHelper spHelper = new SharedPreferenceHelper(this);

		if (spHelper.getIsguoqi()) {
			refreshbtn.setVisibility(View.VISIBLE);
		} else {
			String todayString = getToday();
			String gettodayString = spHelper.getCKtime();
			if (!todayString.equals(gettodayString)) {

				InternetHelper netHelper = new InternetHelper(this);
				if (netHelper.getNetworkIsAvailable()) {
					// A dialog object is created but never shown here. It must be non-null because
					// handler calls isShowing on it.
					proDialog = new ProgressDialog(this);
					new Thread() {
						public void run() {

							ApiImpl impl = new ApiImpl(Main.this);
							Message msg = new Message();
							msg.what = CHECK_NOW;
							// The network call runs off the UI thread. Its result is handed back
							// through handler, which runs on the main looper.
							msg.obj = impl.Check_tonew();
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		}

	}

	/**
	 * Walks directories recursively, adding each media file to MediaList with its name minus
	 * extension as "text" and its path as "time"; for example Ep01.mp4 gives the text Ep01.
	 */
	private void getFileName(File[] files) {
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					getFileName(file.listFiles());
				} else {
					String fileName = file.getName();
					Log.d("12.1", file.getName());
					if (checkIsMediaFile(fileName)) {
						HashMap map = new HashMap();
						map.put("text", fileName.substring(0,
								fileName.lastIndexOf(".")));
						map.put("time", file.getPath());
						MediaList.add(map);
					}
				}
			}
		}
	}

	/**
	 * Orders rows by their "text" value with String.compareTo, so uppercase letters sort before
	 * lowercase ones.
	 */
	public class Mycomparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			HashMap p1 = (HashMap) o1;
			HashMap p2 = (HashMap) o2;
			return p1.get("text").toString().compareTo(p2.get("text").toString());
		}
	}

	/**
	 * Linear scan comparing each entry's "text" with the given name.
	 */
	private Boolean findDirSame(ArrayList list, String filename) {
		for (int i = 0; i < list.size(); i++) {
			String fname = (String) ((HashMap) list.get(i)).get("text");
			if (fname.equals(filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives CHECK_NOW results from the background threads started by ckversion and refresh, and
	 * acts on the returned JSON.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both ckversion and before_http_net create proDialog before starting their thread;
			// only the refresh path shows it, so only that one is dismissed here.
			if (proDialog.isShowing()) {

				proDialog.dismiss();
			}

			switch (msg.what) {
			case CHECK_NOW:
				if (msg.obj != null) {
					try {
						SharedPreferenceHelper spmHelper = new SharedPreferenceHelper(
								Main.this);
						// The date is stored as soon as any result arrives, before the content is
						// checked, so even an error reply stops further automatic checks that day.
						spmHelper.setCKtime(getToday());
						JSONObject result = (JSONObject) msg.obj;
						// Nothing is shown when the reply has an error key; JSON and other
						// exceptions below are caught and ignored.
						if (result.isNull("error")) {

							// A daoban key takes priority: its telling HTML is passed to Daoban
							// and this activity closes.
							if (!(result.isNull("daoban"))) {
								// 被导版
								Intent postIntent = new Intent(Main.this,
										Daoban.class);
								postIntent.putExtra("html",
										result.getString("telling"));
								startActivity(postIntent);
								Main.this.finish();
							} else if (!(result.isNull("new_version"))) {
								// 检测版本

								int new_version = result
										.getInt("new_version");
								// compared with this build's version number
								if (1 < new_version) {

									// The stored expired flag makes later launches show the
									// refresh button instead of checking automatically.
									spmHelper.setIsguoqi();

									LayoutInflater li = getLayoutInflater();
									View alertdialog_text = li.inflate(
											R.layout.alertdialog_text, null);
									TextView ADtext = alertdialog_text
											.findViewById(R.id.AD_text);
									// LinkMovementMethod makes links inside the telling HTML
									// tappable.
									ADtext.setMovementMethod(LinkMovementMethod
											.getInstance());
									ADtext.setText(Html.fromHtml(result
											.getString("telling")));
									// Declared final so the download listener can capture it;
									// tapping 下载 opens the URL with ACTION_VIEW.
									final String url = result.getString("url");
									new AlertDialog.Builder(Main.this)
											.setTitle("软件有更新")
											.setView(alertdialog_text)
											.setPositiveButton(
													"下载",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(url);
															intent.setData(content_url);
															startActivity(intent);
														}
													})
											.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).create().show();
								} else {
									// Clearing the flag lets ckversion resume its daily automatic
									// checks.
									spmHelper.setIsnotguoqi();
									Toast.makeText(
											Main.this.getApplicationContext(),
											"软件无需更新", Toast.LENGTH_LONG).show();
								}

							}
						}
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Manual check from the refresh button; unlike ckversion it ignores the stored date and shows
	 * a spinner while waiting.
	 */
	private void refresh() {
		Boolean ishttp = before_http_net("正在检查更新，请稍后...");
		if (ishttp) {
			new Thread() {
				public void run() {

					ApiImpl impl = new ApiImpl(Main.this);
					Message msg = new Message();
					msg.what = CHECK_NOW;
					msg.obj = impl.Check_tonew();
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Returns false and shows a toast when offline. Otherwise it shows the spinner that handler
	 * later dismisses.
	 */
	private Boolean before_http_net(String sayString) {
		InternetHelper netHelper = new InternetHelper(this);
		boolean hasNet = netHelper.getNetworkIsAvailable();
		if (!hasNet) {
			Toast.makeText(this, "尚未连接网络", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			proDialog = new ProgressDialog(this);
			proDialog.setMessage(sayString);
			proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDialog.show();
			return true;
		}
	}
}
