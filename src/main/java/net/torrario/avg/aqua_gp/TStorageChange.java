/*
 * Moves a game's save data and scenario pack files from a folder on shared external storage into
 * the app-specific external files directory, and does so only on API 26–28. The caller calls
 * change() repeatedly, and each call runs tick(), which moves the phase field through setting
 * checks, a background SaveTask copy, a confirm dialog, a free-space check, and a background
 * PackTask copy shown in a progress dialog. The background tasks, dialog listeners and tick share
 * state through the volatile phase and cancelTask fields and the progress counters. When tick
 * reports completion, both done flags are written to SharedPreferences, so later calls return at
 * once.
 */
package net.torrario.avg.aqua_gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** セーブデータとシナリオデータの外部ストレージからアプリ専用領域への移動
  *
  */
public class TStorageChange implements Runnable
{
	/**
	 * Used for resources, preferences, storage paths and dialogs. It is also cast to Activity for
	 * runOnUiThread and to Avg for avgFinish, so it must be both.
	 */
	private Context context;
	private String storagePathName;
	private String savePathName;
	private volatile boolean cancelTask;
	private AlertDialog progressDialog;
	private ProgressBar progressBar;
	/**
	 * Current state of the machine that tick() drives. Background tasks and dialog listeners also
	 * write it, which is why it is volatile.
	 */
	private volatile int phase;
	private static final String PreferencesName = "StorageChange";
	private static final String PreferencesKeySave = "IsChangedSaveData";
	private static final String PreferencesKeyPack = "IsChangedPackData";
	/**
	 * Persisted completion flags. change() does nothing once both are true.
	 */
	private boolean changedFlagSave = false;
	private boolean changedFlagPack = false;
	/**
	 * Phase values: 1x for the save step, 2x for the pack step, 50 for a pending error dialog, 100
	 * for finished, and 101 for waiting after an error dialog is shown.
	 */
	private static final int PSaveInit = 10;
	private static final int PSaveCopyWait = 11;
	private static final int PPackInit = 20; // セーブデータの確認に失敗した場合もこの状態に遷移する
	private static final int PPackCopyConfirm = 21;
	private static final int PPackCopy = 22;
	private static final int PPackCopyWait = 23;
	private static final int PEnd = 100;
	private static final int PErrorDialog = 50;
	private static final int PExit = 101;
	private static final String SaveDirectory = "save";
	private static final String GlobalFilename = "global.save";
        /**
         * Regular files directly inside the source save folder. createSrcSaveFileList builds the
         * list and SaveTask consumes it.
         */
        private List<File> saveFiles;
	private List<File> packFiles;
        /**
         * Source and destination folders. They hold the save folder pair until checkDownload
         * replaces them with the pack folder pair.
         */
        private File srcPath;
	private File dstPath;
        /**
         * Byte totals set by checkDownload: the largest single pack file, the sum of all pack
         * files, and the free space at that moment.
         */
        private long maxFileSize;
        private long allFilesSize;
        private long freeStorageSize;
	private static final long StorageSizeMargin = 10*1024*1024; // 空き領域に余裕を持たせる
        /**
         * progressPos = copyFilesSize (finished files) + copySize (bytes of the file in progress).
         * lastTime limits UI updates to about one every 20 ms.
         */
        private long progressPos;
        private long lastTime;
        private long copySize;
        private long copyFilesSize;
        private String errMes;

        /** constructor
        */
	public TStorageChange(Context cont) {
		context = cont;
		storagePathName = null;
		savePathName = null;
		cancelTask = false;
		progressDialog = null;
		progressBar = null;
		phase = PSaveInit;
		load();
	}

        /** 変更状態の保存
        */
	private void save() {
		SharedPreferences.Editor ed = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit();
	
		ed.putBoolean(PreferencesKeySave, changedFlagSave);
		ed.putBoolean(PreferencesKeyPack, changedFlagPack);
		// commit writes synchronously, so the flags are on disk when save() returns.
		ed.commit();
	}

        /** 変更状態の読み込み
        */
	private void load() {
		SharedPreferences sp = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
	
		// Missing keys read as false, so a first run starts the whole migration.
		changedFlagSave = sp.getBoolean(PreferencesKeySave, false);
		changedFlagPack = sp.getBoolean(PreferencesKeyPack, false);
	}

        /** OSバージョンをチェックする
          * @return
          *	API 26〜28の場合はtrue, それ以外の場合はfalse
        */
	private boolean checkOSVersion() {
		boolean bResult = true;

		// Only Android 8.0 through 9 (API 26–28) take part. On any other version tick finishes
		// immediately and both flags get stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			bResult = true;
		}
		else {
			bResult = false;
		}
		return bResult;
	}

        /** xml/xml_settingを読み込み、ストレージパス名変数に値を設定する
          * @return
          *	設定失敗の場合はfalse, 成功した場合はtrue
        */
	private boolean checkSetting() {
		XmlResourceParser xml = context.getResources().getXml(R.xml.xml_setting);
		boolean bResult = true;

		try	{
			int eventType;

			// Walks the xml_setting resource and keeps the text of the last StoragePath and
			// SavePath elements. Parse errors are swallowed, and whatever was read before the
			// error is kept.
			eventType = xml.getEventType(); // 最初のイベントを取得する
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xml.getName().equals("StoragePath")) {
						storagePathName = xml.nextText();
					}
					else if (xml.getName().equals("SavePath")) {
						savePathName = xml.nextText();
					}
					break;
				}

				eventType = xml.next(); // 次のイベントへ進む
			}
		}
		catch (final IOException e) {
		}
		catch (final XmlPullParserException e) {
		}

		// Without SavePath, save data is looked up under StoragePath. The result is false only
		// when neither element was found.
		if (savePathName == null) {
			savePathName = storagePathName;
		}

		return ((savePathName == null) ? false : bResult);
	}

	/** 外部ストレージのセーブフォルダの存在確認
	  * @return 存在確認失敗の場合はfalse, 存在が確認できた場合はtrue
	*/
	private boolean checkExternalStorageSaveFolder() {
		// The source is <external storage root>/<savePathName>/save. It counts only if global.save
		// exists there.
		srcPath = new File(new File(Environment.getExternalStorageDirectory(),savePathName),SaveDirectory);
		if ((srcPath != null) && srcPath.exists()) {
			File srcFile = new File(srcPath, GlobalFilename);
			if (srcFile.exists()) {
				return true;
			}
		}

		return false;
	}

	/** セーブフォルダのファイルセットを作成する
	  * @return 作成エラーの場合はfalse, 作成できた場合はtrue
	*/
	private boolean createSrcSaveFileList() {
		if (!srcPath.exists()) {
			return false;
		}

		if (!srcPath.isDirectory()) {
			return false;
		}

		// Subfolders are skipped. A folder with no regular files makes the result false, and the
		// save step is skipped.
		saveFiles = new ArrayList<File>();
		for (File f: srcPath.listFiles()) {
			if (f.isFile()) {
				saveFiles.add(f);
			}
		}
		return (saveFiles.size() > 0) ? true : false;
	}

	/** ダウンロード先セーブフォルダの作成と存在確認
	  * @return 存在確認失敗またはダウンロード先のセーブデータの方が新しい場合はfalse, 存在が確認できた場合はtrue
	*/
	private boolean checkExternalSaveFolder() {
		// The destination is <app external files dir>/save. It is created when missing, and then
		// true is returned.
		dstPath = new File(context.getExternalFilesDir(null),SaveDirectory);

		if ((dstPath != null) && dstPath.exists()) {
			File dstFile = new File(dstPath, GlobalFilename);

			if (dstFile.exists()) {
				File srcFile = new File(srcPath, GlobalFilename);
				if (srcFile.exists()) {
					long oldDate = srcFile.lastModified();
					long dstDate = dstFile.lastModified();
					// If the destination global.save is newer than the source, the save step is
					// skipped so newer saves are not overwritten. Example: source modified at 1000
					// ms and destination at 2000 ms gives false.
					if (dstDate > oldDate) {
						return false;
					}
				}
			}
		}
		else {
			dstPath.mkdirs();
		}
		return true;
	}

	/** ファイル複製
	  * @param dstFile  複製先
	  * @param srcFile  複製元
	*/
	private boolean fileCopy(File dstFile, File srcFile) {
		boolean cancel = false;
		boolean error = false;
		FileInputStream ins = null;
		FileOutputStream outs = null;

		// ファイルの複写
		try {
			// Copies in 4096-byte chunks until the byte count reaches the source length read here.
			// cancelTask is checked after every chunk.
			long maxSize = srcFile.length();
			long size;
			outs = new FileOutputStream(dstFile);
			ins = new FileInputStream(srcFile);
			byte[] buf = new byte[4096];
			size = 0;
			while (size < maxSize) {
				int len = ins.read(buf);
				if (len > 0) {
					size += (long)len;

					outs.write(buf,0,len);
				}
				if (cancelTask == true) {
					cancel = true;
					break;
				}
			}
		} catch(Exception e) {
			error = true;
		} finally {
			try {
				outs.close();
			} catch(Exception e) {}
			try {
				ins.close();
			} catch(Exception e) {}
		}

		// 処理のあと片付け
		if (cancel) {
			try {
				dstFile.delete();
			} catch(Exception e) {}
		}
		else {
			// ファイルのあるべき状態への移行
			long oldDate = srcFile.lastModified();
			if (oldDate != 0) {
				dstFile.setLastModified(oldDate);
			}
		}

		// False on cancel or on any exception during the copy.
		return ((cancel || error) ? false : true);
	}

	/** ファイル複製
	  * @param dstFile  複製先
	  * @param srcFile  複製元
	*/
	private boolean fileCopy2(File dstFile, File srcFile) {
		boolean cancel = false;
		boolean error = false;
		FileInputStream ins = null;
		FileOutputStream outs = null;

		// ファイルの複写
		try {
			long maxSize = srcFile.length();
			long size;
			outs = new FileOutputStream(dstFile);
			ins = new FileInputStream(srcFile);
			byte[] buf = new byte[4096];
			// copySize restarts at 0 for each file because copyFilesSize already holds the bytes
			// of the files finished before it.
			copySize = 0;
			size = 0;
			while (size < maxSize) {
				int len = ins.read(buf);
				if (len > 0) {
					size += (long)len;

					outs.write(buf,0,len);
				}
				if (cancelTask == true) {
					cancel = true;
					break;
				}

				// Publishes progress by posting run() to the UI thread at most once per 20 ms.
				// lastTime is shared across files and is first set by PackTask.
				long now = SystemClock.uptimeMillis();
				if (lastTime + 20 < now) {
					lastTime = now;
					copySize = size;
					((Activity)context).runOnUiThread(this);
				}
			}
		} catch(Exception e) {
			error = true;
		} finally {
			try {
				outs.close();
			} catch(Exception e) {}
			try {
				ins.close();
			} catch(Exception e) {}
		}

		// 処理のあと片付け
		if (cancel) {
			try {
				dstFile.delete();
			} catch(Exception e) {}
		}
		else {
			// ファイルのあるべき状態への移行
			long oldDate = srcFile.lastModified();
			if (oldDate != 0) {
				dstFile.setLastModified(oldDate);
			}
			// Only completed files add their final length to the running total. Example: after a 3
			// MiB file and a 1 MiB file, copyFilesSize is 4194304.
			copyFilesSize += dstFile.length();
		}

		return ((cancel || error) ? false : true);
	}

        /** セーブフォルダ内容のダウンロードコピー
        */
	private void saveCopy() {
		// The phase is set before the task starts, so tick waits while the copy runs. SaveTask
		// then moves the phase on to PPackInit.
		phase = PSaveCopyWait;
		SaveTask task = new SaveTask();
		task.execute();
	}

	/** パックファイルの一覧を作成する
	  * @return 対象ファイルがない場合はfalse, 作成できた場合はtrue
	*/
	private boolean checkDownload() {
		boolean bResult = true;

		if (savePathName != null) {
			// Reads file names from xml_downloadfiles2. Both trial and file elements name pack
			// files relative to <external storage root>/<storagePathName>, and these files are
			// copied to the top of the app external files dir.
			XmlResourceParser xml = context.getResources().getXml(R.xml.xml_downloadfiles2);

			packFiles = new ArrayList<File>();
			srcPath = new File(Environment.getExternalStorageDirectory(),storagePathName);
			dstPath = context.getExternalFilesDir(null);
			// Free space is measured once here and is used later by the PPackCopy check.
			freeStorageSize = getFreeSpace();
			maxFileSize = 0;
			allFilesSize = 0;

			try	{
				int eventType;

				eventType = xml.getEventType(); // 最初のイベントを取得する
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xml.getName().equals("trial")) {
							checkPackFile(xml.nextText());
						}
						else if (xml.getName().equals("file")) {
							checkPackFile(xml.nextText());
						}
						break;
					}

					eventType = xml.next(); // 次のイベントへ進む
				}
			}
			catch (final IOException e) {
			}
			catch (final XmlPullParserException e) {
			}
			// If no listed pack file exists, there is nothing to move.
			if (packFiles.size() == 0) {
				bResult = false;
			}
		}
		else {
			bResult = false;
		}

		return bResult;
	}

	/** パックファイル情報の作成
	*/
	private void checkPackFile(String fileName) {
		// Names that do not exist at the source are ignored. A name already in the list is counted
		// once, so the sizes are not doubled.
		File srcFile = new File(srcPath, fileName);

		if (srcFile.exists()) {
			boolean isExist = false;
			for (File f: packFiles) {
				if (fileName.equals(f.getName())) {
					isExist = true;
					break;
				}
			}

			if (!isExist) {
				long len = srcFile.length();
				if (maxFileSize < len) {
					maxFileSize = len;
				}
				allFilesSize += len;
				packFiles.add(srcFile);
			}
		}
	}

	/** 空き容量の取得
	  * @return 空き領域のバイト数
	*/
	private long getFreeSpace() {
		StatFs fs = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
		long blockSize;
		long availableBlocks;

		// The long getters exist from API 18. Older releases use the int ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = fs.getBlockSizeLong();
			availableBlocks = fs.getAvailableBlocksLong();
		}
		else {
			blockSize = fs.getBlockSize();
			availableBlocks = fs.getAvailableBlocks();
		}


		// Example: 4096-byte blocks × 262144 available blocks = 1073741824 bytes.
		return blockSize * availableBlocks;
	}

        /** パックファイルの再配置
        */
	private void packCopy() {
		// progressPos and copyFilesSize are reset before the dialog appears, so the bar starts at
		// zero.
		phase = PPackCopyWait;
		progressPos = 0;
		copyFilesSize = 0;
		showProgress();
		// The task gets this object as the Runnable it posts for the final progress update.
		PackTask task = new PackTask(this);
		task.execute();
	}

        /** プログレス表示
        */
	private void showProgress() {
		// 16 by 12 dp of padding converted to pixels, for example 24 by 18 px at density 1.5.
		int padW = (int)(16.0f * context.getResources().getDisplayMetrics().density);
		int padH = (int)(12.0f * context.getResources().getDisplayMetrics().density);

		progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		// Progress is counted in KiB so that large totals fit in an int. For example, 52428800
		// bytes gives a maximum of 51200.
		progressBar.setMax((int)(allFilesSize/1024));
		progressBar.setProgress(0);
		progressBar.setPadding(padW, padH, padW, padH);

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setTitle("データの再配置");
		dlg.setView(progressBar);
		OnCancelListener back;
		back = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back sets the cancel flag only while the copy runs. PackTask then stops and sets
				// the error phase.
				if (phase == PPackCopyWait) {
					cancelTask = true;
				}
				hideProgress();
			}
		};
		dlg.setOnCancelListener(back);
		dlg.setCancelable(true);
		progressDialog = dlg.create();
		// Touching outside the dialog does not dismiss it; only back does.
		progressDialog.setCanceledOnTouchOutside( false );
		progressDialog.show();
	}

        /** プログレス非表示
        */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			progressBar = null;
		}
	}

        /** エラー表示
	  * @message エラーメッセージ
	*/
	private void setErrorDialog(String message) {
		// Called from PackTask's background thread, so it only records the message and the phase.
		// tick shows the dialog on its next call.
		errMes = message;
		phase = PErrorDialog;
	}

        /** エラー表示
	  * @message エラーメッセージ
	*/
	private void showErrorDialog(String message) {
		// After this, ticks do nothing. Closing or cancelling this dialog calls avgFinish on the
		// context.
		phase = PExit;
		hideProgress();
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.icon);
		dlg.setMessage(message);
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Avg)context).avgFinish();
			}
		};
		dlg.setPositiveButton("閉じる", ok);
		OnCancelListener back;
		back = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Avg)context).avgFinish();
			}
		};
		dlg.setOnCancelListener(back);
		dlg.setCancelable(true);
		AlertDialog alertDialog = dlg.create();
		alertDialog.show();
	}

	/** 確認ダイアログ
	  * @message メッセージ
	  * @okMsg OKボタンメッセージ
	  * @ngMsg NGボタンメッセージ
	*/
	private void showConfirmDialog(String message, String okMsg, String ngMsg) {
		// Waits in PPackCopyConfirm until the user chooses. Back and outside touches cannot
		// dismiss this dialog, so only its two buttons end it.
		phase = PPackCopyConfirm;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.icon);
		dlg.setMessage(message);
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On the next call, tick checks free space and starts the copy.
				phase = PPackCopy;
			}
		};
		dlg.setPositiveButton(okMsg, ok);
		OnClickListener ng = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Avg)context).avgFinish();
			}
		};
		dlg.setNegativeButton(ngMsg, ng);
		OnCancelListener back;
		back = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Avg)context).avgFinish();
			}
		};
		dlg.setOnCancelListener(back);
		dlg.setCancelable(false);
		AlertDialog alertDialog = dlg.create();
		alertDialog.setCanceledOnTouchOutside( false );
		alertDialog.show();
	}

	@Override
	public void run() {
        	if (null != progressBar) {
			// Runs on the UI thread through runOnUiThread. It updates progressPos only while the
			// progress dialog exists, and tick then copies that value into the bar.
			progressPos = copyFilesSize + copySize;
		}
	}

        /** 状態遷移
        */
	private boolean tick() {
		// Returns true when the migration is over or does not apply, which tells change() to store
		// both flags. False means tick must be called again.
		switch (phase) {
		case PSaveInit: // 初期状態(セーブとパックファイル)
			boolean bSucc = true;

			// OSバージョンチェック(対象外の場合は何もしない)
			if (!checkOSVersion()) {
				return true;
			}

			// Each check runs only if the earlier ones passed. Any failure skips the save copy and
			// goes on to the pack step.
			if (bSucc) {
				if (!checkSetting()) {
					bSucc = false;
				}
			}

			if (bSucc) {
				if (!checkExternalStorageSaveFolder()) {
					bSucc = false;
				}
			}

			if (bSucc) {
				if (!createSrcSaveFileList()) {
					bSucc = false;
				}
			}

			if (bSucc) {
				if (!checkExternalSaveFolder()) {
					bSucc = false;
				}
			}

			if (bSucc) {
				saveCopy();
			}
			else {
				phase = PPackInit;
			}

			break;
		case PSaveCopyWait:
			break;
		case PPackInit:
			// The save-pair paths are cleared because checkDownload sets the pack pair. The save
			// flag is stored whether or not the save copy ran.
			srcPath = null;
			dstPath = null;
			saveFiles = null;
			cancelTask = false;

			changedFlagSave = true;
			save();

			// Without StoragePath there are no pack files to look for, so the migration ends.
			if (storagePathName == null) {
				return true;
			}

			if (checkDownload()) {
				showConfirmDialog("シナリオデータの再配置を行います。", "はい", "アプリ終了");
			}
			else {
				// パックファイルがないので、何もしない
				return true;
			}

			break;
		case PPackCopyConfirm:
			break;
		case PPackCopy:
			// The free space must be at least the largest single file plus the 10 MiB margin. For
			// example, a 200 MiB largest file needs 220200960 free bytes.
			if (freeStorageSize < maxFileSize + StorageSizeMargin) {
				showErrorDialog("空き容量が足りません。アプリを終了します。");
			}
			else {
				packCopy();
			}
			break;
		case PPackCopyWait:
        		if (null != progressBar) {
				// Converts the byte position to the KiB scale set in showProgress.
				progressBar.setProgress((int)(progressPos/1024));
			}
			break;
		case PErrorDialog:
			showErrorDialog(errMes);
			break;
		case PExit:
			break;
		case PEnd:
			// Final cleanup. Returning true lets change() store both flags.
			hideProgress();

			srcPath = null;
			dstPath = null;
			saveFiles = null;
			packFiles = null;
			cancelTask = false;
			return true;
		}

		return false;
	}

	/**
	 * Copies each listed save file in the background and then moves the phase to PPackInit. The
	 * results of fileCopy are not checked, and the source files are left in place.
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> {
		public SaveTask() {
			cancelTask = false;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... param) {
			for (File srcFile: saveFiles) {
				if (srcFile.isFile()) {
					String targetName = srcFile.getName();
					if (targetName != null) {
						File dstFile = new File(dstPath, targetName);
						fileCopy(dstFile, srcFile);
					}
				}
			}

			phase = PPackInit;

			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Void param) {
		}
	}

	/**
	 * Copies each pack file with progress updates and deletes its source after a copy that was not
	 * cancelled. A cancel stops the loop and sets the error phase.
	 */
	class PackTask extends AsyncTask<Void, Void, Void> {
		Runnable uiTask;

		public PackTask(Runnable obj) {
			cancelTask = false;
			uiTask = obj;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... param) {
			lastTime = SystemClock.uptimeMillis();
			for (File srcFile: packFiles) {
				if (srcFile.isFile()) {
					String targetName = srcFile.getName();
					if (targetName != null) {
						File dstFile = new File(dstPath, targetName);
						fileCopy2(dstFile, srcFile);
						if (cancelTask) {
							setErrorDialog("データの整理を中断しました。");
							return null;
						}
						else { // コピー元のファイルを削除する
							srcFile.delete();
						}
					}
				}
			}

			((Activity)context).runOnUiThread(uiTask);
try	{
	Thread.sleep(200);
}
catch (InterruptedException e) {}
			if (cancelTask) {
				setErrorDialog("データの整理を中断しました。");
			}
			else {
				phase = PEnd;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Void param) {
		}
	}

	public void change() {
		// Once both flags are stored, including flags loaded at construction, further calls return
		// immediately.
		if (changedFlagSave && changedFlagPack) {
			return;
		}

		if (tick()) {
			changedFlagSave = true;
			changedFlagPack = true;
			save();
		}
	}

	public boolean isChanging() {
		// True once both flags are stored, either because the migration finished or because it did
		// not apply.
		return changedFlagSave && changedFlagPack;
	}
}
