/*
 * Runs a tick-driven download-and-update flow for game data. It reads required file names from an
 * XML resource and fetches a server version list. Missing or outdated files are downloaded one at
 * a time, and ".mkh" packs are unpacked in a background task; optionally it then fetches each
 * pack's entries not yet imported. The caller runs initialize, then calls tick repeatedly until it
 * returns false, then reads getResult and getReturnPhase. The phase field is shared by tick,
 * dialog button callbacks and AsyncTask callbacks. Phase -1 matches no case, so tick idles and
 * returns true while a dialog or task is pending.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TDownloadFiles {

	/**
	 * The value of result unless a decline, cancel or error path sets ResultCancel; initialize
	 * resets it to this.
	 */
	public static final int ResultNoError = 0; // エラー無し
	public static final int ResultCancel = 1; // キャンセルされた

	/**
	 * Phase values 10 to 31 drive the switch in tick; -1 is also assigned as a waiting state that
	 * no case handles.
	 */
	private static final int PhaseInitialize = 10;
	private static final int PhaseGetVersionList = 11;
	private static final int PhaseGetVersionListWait = 12;

	private static final int PhaseListStart = 13;
	private static final int PhaseListGet = 14; // キャッシュ又はダウンロードして展開
	private static final int PhaseListWait = 15;
	private static final int PhaseListEnd = 16;

	private static final int PhaseInitializePack = 17;
	private static final int PhaseNoSspaceLeftOnDevice = 18;

	private static final int PhaseFileStart = 19;
	private static final int PhaseFileMessage = 20;
	private static final int PhaseFileList = 21;
	private static final int PhaseFileListWait = 22;
	private static final int PhaseFileGet = 23;
	private static final int PhaseFileWait = 24;
	private static final int PhaseFileEnd = 25;

	private static final int PhaseCancel = 30; // 警告メッセージを出して終わり（PhaseEndへ）
	private static final int PhaseEnd = 31;

	private static final String ListFileName = "list.txt";

	/**
	 * The progressMode values select which message format setProgress builds.
	 */
	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;

	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * Written by tick, by every dialog listener and by the tasks' onPostExecute, all on the UI
	 * thread.
	 */
	private int phase;
	private int result;
	/**
	 * Stored only so the caller can read it back through getReturnPhase.
	 */
	private int returnphase;

	private boolean checkUpdate;
	private boolean checkAll;
	private List<String> list; // 展開するmkhファイルのリスト
	private List<String> versionLines; // list.txtとのバージョン比較結果
	private Task task;
	private Task2 task2;
	/**
	 * Index into list, shown as listCounter+1 in progress text; set to -1 until PhaseListStart
	 * sets it to 0.
	 */
	private int listCounter;
	private List<String> files; // get する ファイルリスト
	private int fileCounter;
	/**
	 * Version of the current pack, sent with each entry request in PhaseFileGet.
	 */
	private String version;
	private int progressMode;

	private THttps tHttps;

	public TDownloadFiles(Context _context) {
		LogUtil.log("TDownloadFiles");
		context = _context;
	}

	/**
	 * Must be called before tick; it clears list and versionLines, so reusing an instance starts
	 * from a fresh file list.
	 */
	public void initialize(boolean _checkUpdate, boolean _checkAll, int _returnphase) {
		checkUpdate = _checkUpdate;
		checkAll = _checkAll;
		phase = PhaseInitialize;
		result = ResultNoError;
		returnphase = _returnphase;
		list = new ArrayList<String>();
		versionLines = new ArrayList<String>();
	}

	/**
	 * Performs one step of the current phase and returns true while work remains or is awaited,
	 * false once finished.
	 */
	public boolean tick() {
		switch (phase) {
			case PhaseInitialize: {
				// Collects the text of each file element; a parse error silently keeps whatever
				// names were read so far.
				XmlResourceParser xml = context.getResources().getXml(R.xml.xml_downloadfiles2);
				try {
					int eventType = xml.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							String s = xml.getName();
							if (s.equals("file")) {
								String filename = xml.nextText();
								list.add(filename);
							}
						}
						eventType = xml.next();
					}
				} catch (IOException e) {
				} catch (XmlPullParserException e) {
				}

				// 全ファイルが揃っていればダウンロードを省略
				if (!checkUpdate) {
					// If every listed file already exists, the run ends with no dialog and
					// ResultNoError; an empty list also ends here.
					boolean err = false;
					for (int i = 0; i < list.size(); i++) {
						if (((Avg) context).tstorage.checkFile(list.get(i)) == false) {
							err = true;
							break;
						}
					}
					if (err == false) {
						hideProgress();
						return false;
					}
				}

				// showStartDialog sets phase to -1, so tick idles until a button picks the next
				// phase.
				showStartDialog();
				listCounter = -1;
				break;
			}

			// ---- バージョンリスト取得 ----

			case PhaseGetVersionList: {
				showProgress(ProgressVersionList);
				((Avg) context).tstorage.putCache(null, null);
				((Avg) context).tHttp.executeCgi(ListFileName, "list", "", false);
				phase = PhaseGetVersionListWait;
				break;
			}
			case PhaseGetVersionListWait: {
				// Polls on each tick until the HTTP call finishes; the status is cleared after
				// reading so later checks start clean.
				if (((Avg) context).tHttp.isBusy() == false) {
					int errorstatus = ((Avg) context).tHttp.getErrorStatus();
					((Avg) context).tHttp.clearErrorStatus();
					if (errorstatus == THttp.StatusNoError) {
						// 現在のバージョンと比べる

						List<String> vlist = ((Avg) context).tstorage.loadTextCache(ListFileName);
						// Each version-list line is "name/version". Example: a local version
						// "0102" with server line "name/0103" adds "name 01.02 → 01.03" and keeps
						// the pack for download; equal versions add "name 01.02" and drop it.
						if (vlist != null) {
							for (int i = 0; i < list.size(); i++) {
								String filename = list.get(i);
								// ".mkh" entries are compared by version using the name without
								// extension; any other entry is dropped only if the file already
								// exists.
								if (filename.substring(filename.lastIndexOf('.')).equals(".mkh") == true) {
									filename = filename.substring(0, filename.lastIndexOf('.'));
									// 現在のバージョンを調べて歴史との比較
									String version = ((Avg) context).tstorage.getVersionPack(filename);
									// A pack with no local version stays in list, so it is
									// downloaded.
									if (version != null) {
										for (int j = 0; j < vlist.size(); j++) {
											String[] f = vlist.get(j).split("/");
											// 新しいバージョンの確認
											if (f[0].equals(filename)) {
												String str = "";
												str += " → " + f[1].substring(0, 2) + "." + f[1].substring(2, 4);
												if (f[1].equals(version)) str = "";
												versionLines.add(filename + " " + version.substring(0, 2) + "." + version.substring(2, 4) + str);
											}
											// Removing the entry and decrementing i keeps the loop
											// on the entry that moved into slot i.
											if (f[0].equals(filename) == true && f[1].equals(version) == true) {
												list.remove(i);
												i--;
												break;
											}
										}
									}
								} else {
									if (((Avg) context).tstorage.checkFile(filename)) {
										// 存在しているのでリストから除外
										list.remove(i);
										i--;
									}
								}
							}

							// In update-check mode the user confirms first; the dialog callbacks
							// choose PhaseListStart or PhaseEnd.
							if (checkUpdate && !checkAll) {
								String str;
								if (list.size() > 0) {
									str = "アップデートをしますか\n";
								} else {
									str = "アップデートの必要はありません\n";
								}
								for (int j = 0; j < versionLines.size(); j++) {
									str += "\n" + versionLines.get(j);
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(str);
								if (list.size() > 0) {
									builder.setPositiveButton("実行", new AlertDialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											phase = PhaseListStart;
										}
									} );
									builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											result = ResultCancel;
											phase = PhaseEnd;
										}
									} );
								} else {
									builder.setPositiveButton("確認", new AlertDialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											result = ResultCancel;
											phase = PhaseEnd;
										}
									} );
								}
								builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										result = ResultCancel;
										phase = PhaseEnd;
									}
								} );
								builder.setCancelable(true);
								builder.create().show();
								phase = -1;
								break;
							}
							// Without the confirmation dialog the flow proceeds directly:
							// downloads, then the entry check, or the end.
							if (list.size() > 0) {
								phase = PhaseListStart;
							} else {
								if (checkAll) {
									phase = PhaseFileStart;
								} else {
									phase = PhaseEnd;
								}
							}
							break;
						}
					}
					// Reached on an HTTP error or a missing cached version list; both show the
					// error dialog and end the run cancelled.
					result = ResultCancel;
					showErrorDialog();
				}
				break;
			}

			// ---- １個ずつリストを処理する ----

			case PhaseListStart: {
				listCounter = 0;
				phase = PhaseListGet;
				break;
			}
			case PhaseListGet: {
				// ".mkh" files go through executeCgi and other files through execute, both with
				// "direct".
				String mkh = list.get(listCounter);
				showProgress(ProgressListGet);
				String[] ext = {".mkh"};
				if (mkh.substring(mkh.length() - 4).equals(ext[0])) {
					((Avg) context).tHttp.executeCgi(mkh, null, "direct", false);
				} else {
					((Avg) context).tHttp.execute(mkh, "direct");
				}
				setProgress(0);
				phase = PhaseListWait;
				break;
			}
			case PhaseListWait: {
				// Success is judged by whether the file now exists in storage, not by the HTTP
				// status alone.
				if (((Avg) context).tHttp.isBusy() == false) {
					String mkh = list.get(listCounter);
					if (((Avg) context).tstorage.checkFile(mkh) == false) {
						// エラー処理（2は空き容量不足）
						if (((Avg) context).tHttp.getErrorStatus() == THttp.StatusIOError) {
							showStorageErrorDialog();
							break;
						}
						showRetryDialog();
						break;
					}

					int l = mkh.lastIndexOf('.');
					String ext = mkh.substring(l);
					String[] exts = {".mkh"};
					// Packs are unpacked by Task using the name without extension; its
					// onPostExecute moves to PhaseListEnd or PhaseNoSspaceLeftOnDevice.
					if (ext.equals(exts[0]) == true) {
						showProgress(ProgressInitializePack);
						task = new Task(context);
						task.execute(mkh.substring(0, l));
						phase = PhaseInitializePack;
					} else {
						phase = PhaseListEnd;
					}
				}
				break;
			}
			case PhaseListEnd: {
				task = null;
				// 次のファイルがあればそちらに行く
				listCounter++;
				if (listCounter < list.size()) {
					phase = PhaseListGet;
				} else {
					// 次へ
					if (checkAll) {
						phase = PhaseFileStart;
					} else {
						phase = PhaseEnd;
					}
				}
				break;
			}

			// Stays here while Task runs, refreshing the bar each tick. Example: max 1000 with 250
			// left gives (750*100)/1000 = 75 percent; the long multiplication avoids int overflow
			// on large sizes.
			case PhaseInitializePack: {
				int size = task.getSize();
				int max = task.getMax();
				if (max != 0) {
					// 残りサイズから進捗率を求める
					size = (int) ((max - size) * 100L / max);
				} else {
					size = 0;
				}
				setProgress(size);
				break;
			}
			// The dialog sets phase to -1, so it is shown once.
			case PhaseNoSspaceLeftOnDevice: {
				showStorageErrorDialog();
				break;
			}

			// ---- 展開後の個別処理 ----

			case PhaseFileStart: {
				// リストからパックを開く
				list = ((Avg) context).tstorage.getKeysPack();
				// list now holds the pack keys from storage, so listCounter indexes packs from
				// here on.
				listCounter = 0;
				phase = PhaseFileList;
				break;
			}
			case PhaseFileList: {
				String filename = list.get(listCounter);
				// バージョンを取得
				TStorage.PackManager pack = ((Avg) context).tstorage.getPack(filename);
				version = pack.getVersion();

				// Task2 builds files in the background and sets the next phase when done;
				// PhaseFileListWait only refreshes the message meanwhile.
				task2 = new Task2(context);
				task2.execute(filename);
				showProgress(ProgressFileMessage);
				phase = PhaseFileListWait;
				break;
			}
			case PhaseFileListWait: {
				LogUtil.log("PhaseFileListWait");
				setProgress(0);
				break;
			}
			case PhaseFileGet: {
				// Each entry is requested with the pack's version and "pack".
				String filename = files.get(fileCounter);
				showProgress(ProgressFileGet);
				((Avg) context).tHttp.executeCgi(filename, version, "pack", false);
				setProgress(0);
				phase = PhaseFileWait;
				break;
			}
			case PhaseFileWait: {
				if (((Avg) context).tHttp.isBusy() == false) {
					// Unlike the list download, the HTTP status decides success here; any error
					// ends the run cancelled.
					if (((Avg) context).tHttp.getErrorStatus() != THttp.StatusNoError) {
						result = ResultCancel;
						showErrorDialog();
						break;
					}
					phase = PhaseFileEnd;
				}
				break;
			}
			case PhaseFileEnd: {
				// Advances the entry index first, then the pack index; Task2 resets fileCounter to
				// 0 for each pack.
				fileCounter++;
				if (fileCounter < files.size()) {
					phase = PhaseFileGet;
				} else {
					listCounter++;
					if (listCounter < list.size()) {
						phase = PhaseFileList;
					} else {
						phase = PhaseEnd;
					}
				}
				break;
			}

			// Reached after cancelling the progress dialog; the notice is shown once, and closing
			// it in either way leads to PhaseEnd.
			case PhaseCancel: {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("処理を中断しました");
				builder.setPositiveButton("確認", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						phase = PhaseEnd;
					}
				} );
				builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						phase = PhaseEnd;
					}
				} );
				builder.setCancelable(true);
				builder.create().show();
				phase = -1;
				break;
			}

			case PhaseEnd: {
				task = null;
				hideProgress();
				((Avg) context).tHttp.clearErrorStatus();
				// Setting -1 means a further tick without initialize does nothing and returns
				// true.
				phase = -1;
				// The completion notice appears only after a confirmed, uncancelled update check.
				if (checkUpdate && !checkAll && result != ResultCancel) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("アップデートが終了しました");
					builder.setPositiveButton("確認", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					} );
					builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					} );
					builder.setCancelable(true);
					builder.create().show();
				}

				return false;
			}
		}
		return true;
	}

	// ---- ダイアログ処理 ----

	private void showStartDialog() {
		// "実行" starts the version-list phase; the negative button or back-cancel ends the run with
		// ResultCancel. Only the button label differs between modes.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String str = "";
		if (checkUpdate) {
			str = "アップデートを確認します";
		} else {
			str = "ゲームを開始するのに必要なデータを\nサーバーからダウンロードします";
		}
		builder.setMessage(str + "\nこれにはしばらく時間がかかります");
		builder.setPositiveButton("実行", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PhaseGetVersionList;
			}
		} );
		String cancelText = "終了";
		if (checkUpdate) {
			cancelText = "取消";
		}
		builder.setNegativeButton(cancelText, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}

	private void showErrorDialog() {
		// Sets no result itself; every caller sets ResultCancel before showing it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		builder.setPositiveButton("確認", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PhaseEnd;
			}
		} );
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				phase = PhaseEnd;
			}
		} );
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}

	private void showRetryDialog() {
		// Retry returns to PhaseListGet with list and listCounter unchanged, so the same file is
		// fetched again.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		builder.setPositiveButton("再実行", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PhaseListGet;
			}
		} );
		String cancelText = "終了";
		if (checkUpdate) {
			cancelText = "取消";
		}
		builder.setNegativeButton(cancelText, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}

	private void showStorageErrorDialog() {
		// Shown for an HTTP I/O error on download and for a -1 result from unpacking.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
		builder.setPositiveButton("確認", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		} );
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}

	private void showProgress(int mode) {
		// The dialog is created only once per run; later calls just switch the message mode.
		// Cancelling it stops HTTP and both tasks and moves to PhaseCancel.
		progressMode = mode;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setProgress(0);

			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (((Avg) context).tHttp.isBusy() == true) {
						((Avg) context).tHttp.cancel(false);
					}
					if (task != null) {
						task.cancel(true);
					}
					if (task2 != null) {
						task2.cancel(true);
					}
					result = ResultCancel;
					phase = PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}

	private void hideProgress() {
		// Nulling the field lets the next showProgress create a new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void setProgress(int position) {
		if (progressDialog != null) {
			String message = "";

			// Rounds a 0-100 percentage to tenths. Example: 75 gives (75+5)/10 = 8 filled and 2
			// empty squares; the clamp keeps substring within the 10-character strings.
			int pos = (position + 5) / 10;
			if (pos >= 10) pos = 10;

			if (progressMode == ProgressVersionList) {
				message = "通信中...";
			} else if (progressMode == ProgressListGet) {
				message = "通信中...  " + (listCounter+1) + "/" + list.size() + "\n\n\n　　　　　　　　　　";
			} else if (progressMode == ProgressInitializePack) {
				message = "データ生成中...  " + (listCounter+1) + "/" + list.size();
				message += "\n\nデータ生成中...\n";
				message += "■■■■■■■■■■".substring(0, pos) + "□□□□□□□□□□".substring(pos);
			} else if (progressMode == ProgressFileMessage) {
				message = "アップデート...  " + (listCounter+1) + "/" + list.size() + "\n\n";
				if (task2 != null) {
					int max = task2.getMax();
					if (max > 0) {
						int size = task2.getSize();
						// Example: entry 30 of 120 gives 3000/120 = 25, then (25+5)/10 = 3 filled
						// squares; the count is shown as entry 31/120.
						int rate = (size * 100 / max + 5 ) / 10;
						if (rate >= 10) rate = 10;
						message += "データチェック中...\n";
						message += "■■■■■■■■■■".substring(0, rate) + "□□□□□□□□□□".substring(rate);
						message += " " + (size+1) + "/" + max;
					}
				}
			} else if (progressMode == ProgressFileGet) {
				message = "アップデート...  " + (listCounter+1) + "/" + list.size();
				message += "\n\n通信中...\n";
				message += "■■■■■■■■■■".substring(0, pos) + "□□□□□□□□□□".substring(pos);
				message += " " + (fileCounter+1) + "/" + files.size();
			}
			progressDialog.setMessage(message);
		}
	}


	// ---- ＜DownloadFilesTask＞ ----   : mkhファイルの初期化
	class Task extends AsyncTask<String, Void, Integer> {
		private Context context;
		/**
		 * Set in the background; getMax and getSize read it from the UI thread and return 0 until
		 * it exists.
		 */
		private TStorage.PackManager pack;

		public Task(Context _context) {
			context = _context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			LogUtil.log("TDownLoadFiles Task#doInBackground");
			// Creates a new pack and unpacks the named file into it off the UI thread; the integer
			// result goes to onPostExecute.
			pack = ((Avg) context).tstorage.newPack();
			return ((Avg) context).tstorage.initializePack(pack, params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtil.log("TDownLoadFiles Task#onPostExecute");
			// -1 は空き容量不足
			if (result.intValue() == -1) {
				phase = PhaseNoSspaceLeftOnDevice;
			} else {
				phase = PhaseListEnd;
			}
		}

		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task#onCancelled");
		}

		private int getMax() {
			if (pack != null) {
				return ((Avg) context).tstorage.getProgressSizeMax(pack);
			}
			return 0;
		}

		private int getSize() {
			if (pack != null) {
				return ((Avg) context).tstorage.getProgressSize(pack);
			}
			return 0;
		}

	}

	// ---- ＜DownloadFilesTask2＞ ----
	class Task2 extends AsyncTask<String, Void, Void> {
		private Context context;

		private RandomAccessFile stream = null;
		/**
		 * max and count are read from the UI thread through getMax and getSize while the loop
		 * runs.
		 */
		private int max = 0;
		private int count = 0;

		public Task2(Context _context) {
			context = _context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			LogUtil.log("TDownLoadFiles Task2#doInBackground");
			TStorage.PackManager pack = ((Avg) context).tstorage.getPack(params[0]);
			// Resets the outer files list and fileCounter on the background thread, before
			// PhaseFileGet reads them.
			files = new ArrayList<String>();
			fileCounter = 0;
			// If the pack cannot be opened, files stays empty and onPostExecute skips to
			// PhaseFileEnd.
			stream = pack.openPack();
			if (stream != null) {
				// サイズ取得
				max = pack.getCountHeader();
				for (count = 0; count < max; count++) {
					if (isCancelled()) {
						break;
					}
					// Queues only entries not yet imported that have a name, as "pack/name".
					if (pack.isImported(count) == false) {
						String filename = pack.getFilename(count);
						if (filename != null) {
							files.add(params[0] + "/" + filename);
						}
					}
				}
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					stream = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
			// An empty list skips straight to PhaseFileEnd, which advances to the next pack.
			if (files.size() > 0) {
				phase = PhaseFileGet;
			} else {
				phase = PhaseFileEnd;
			}
		}

		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}

		private int getMax() {
			return max;
		}

		private int getSize() {
			return count;
		}

	}

	/**
	 * Meaningful once tick has returned false.
	 */
	public int getResult() {
		return result;
	}

	public int getReturnPhase() {
		return returnphase;
	}

}
