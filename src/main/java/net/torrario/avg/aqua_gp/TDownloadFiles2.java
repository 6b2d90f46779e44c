/*
 * Downloads and verifies game data files against a list fetched from the server, as a state
 * machine the caller drives by calling start and then tick repeatedly. Each tick does one step of
 * the current phase. The steps are: a confirm dialog, the list request through tHttp, then three
 * passes that sort list entries into a download queue (.mkh first, then .mkp, then the rest). For
 * each queued entry it then downloads through tHttp2, checks size and version, and hashes the file
 * with MD5 on a background Task. Dialog and progress-cancel listeners change phase and result from
 * outside tick, so the waiting phases just idle until a listener, a finished transfer or a
 * finished task moves them on. The fields array, filesCounter and retry carry the current entry
 * from one phase to the next.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TDownloadFiles2 {
	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;

	private static final String MessageProgress = "進行状況 ";
	private static final String MessageCheckDownloaded = "ダウンロード済みファイルチェック中";
	private static final String MessageDownloading = "\n通信中... ";
	private static final String MessageFileCheck = "\nファイルチェック中... ";

    public static final int ResultNoError = 0;
    public static final int ResultCancel = 1;
    
	private static final String ListFileName = "list.txt";
    
    /**
     * Phase values are only identifiers compared in tick; their numbers do not follow the order in
     * which the phases run.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseStart = 1;
    private static final int PhaseGetList = 3;
    private static final int PhaseGetListWait = 4;
    private static final int PhaseFileCheck = 10;
    private static final int PhaseFileCheckMD5Wait = 11;
    private static final int PhaseFileCheckMkh = 5;
    private static final int PhaseFileCheckMkp = 6;
    private static final int PhaseFileCheckOther = 7;
    private static final int PhaseFileDownload = 8;
    private static final int PhaseFileDownloadWait = 9;
    private static final int PhaseDialogWait = 99;
    private static final int PhaseCancel = 20;
    private static final int PhaseEnd = 21;
	private Context context;
	/**
	 * Changed by tick itself and also by the dialog and progress-cancel listeners.
	 */
	private int phase;
	private boolean checkUpdate;
	/**
	 * Phase that the 再実行 button of the retry and storage dialogs returns to.
	 */
	private int retryPhase;
	/**
	 * Starts at 0 (ResultNoError) and is only ever set to ResultCancel; read through getResult
	 * once isBusy is false.
	 */
	private int result;
	/**
	 * Consecutive failures for the current download entry; the fourth failure (retry > 3) opens a
	 * dialog and resets it to 0.
	 */
	private int retry;
	private ProgressDialog progressDialog;
	/**
	 * List lines that pass isInStorage, in list order; fields are comma-separated: 0 is the stored
	 * name, 1 goes to tHttp2 and checkVersion, 2 is the size in bytes, 3 is the expected MD5 hex.
	 */
	private List<String> files;
	private List<String> filesDl;
	/**
	 * Fields of the entry being processed; PhaseFileCheck and PhaseFileCheckMD5Wait rely on the
	 * value left here by PhaseFileDownload.
	 */
	private String array[];
	/**
	 * Index into files during the check passes, then into filesDl during downloads, where it only
	 * advances after a passing MD5 check.
	 */
	private int filesCounter;
	private int counter;
	private int listCounter;
	private Task task;

	public TDownloadFiles2(Context context){
		this.context = context;
	}

	public int getReturnPhase() {
		return 0;
	}
	public void initialize(boolean _bought, boolean _tryExpired, int phase) { }

	/**
	 * Arms the state machine; nothing is shown until the next tick call.
	 */
	public void start(boolean _checkUpdate) {
		checkUpdate = _checkUpdate;
		this.phase = PhaseStart;
	}

	/**
	 * Returns false only when idle (PhaseNone): the call that handles PhaseEnd still returns true
	 * and the following call returns false. It creates dialogs, so it has to run where Android UI
	 * may be created.
	 */
	public boolean tick(){
		switch(phase) {
		case PhaseNone:
			return false;
		case PhaseStart:
			showStartDialog();
			break;
		case PhaseGetList:
			((Avg)context).tstorage.putCache(null, null);
			((Avg)context).tHttp.executeCgi(ListFileName, ((Avg)context).authentication.bought?"listbuy":"listtry", "", false);
			phase = PhaseGetListWait;
			break;
		case PhaseGetListWait:
			if (!((Avg)context).tHttp.isBusy()) {
				int status = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if (status != THttp.StatusNoError) {
					retryPhase = PhaseGetList;
					showRetryDialog();
					break;
				}
				// Entries whose name resolves outside storagePath are dropped, so later rm calls
				// and size checks stay under the storage directory.
				files = new ArrayList<String>();
				for (String entry : ((Avg)context).tstorage.loadTextCache(ListFileName)) {
					if (isInStorage(entry.split(",")[0])) files.add(entry);
				}
				filesDl = new ArrayList<String>();
				filesCounter = 0;
				showProgress();
				setProgressMessage(MessageCheckDownloaded);
				setProgressMax(files.size());
				// The .mkh pass runs first so that a pack whose header is deleted also loses its
				// .mkp; that file then reads as length 0 in the .mkp pass and gets queued.
				phase = PhaseFileCheckMkh;
			}
			break;
		case PhaseFileCheckMkh:
			// One entry per tick, so a long list is spread over many calls instead of one.
			if (filesCounter >= files.size()) {
				filesCounter = 0;
				counter = 1;
				phase = PhaseFileCheckMkp;
				break;
			}
			String line = files.get(filesCounter);
			array = line.split(",");
			int pos = array[0].lastIndexOf('.');
			if (pos >= 0 && array[0].substring(pos).equals(".mkh")) {
				long size = checkSize(array[0]);
				int sizeList = Integer.parseInt(array[2]);
				boolean delMkh, delMkp, skip;
				// Example: listed 5000 bytes, local file missing (length 0), so both pack files
				// are removed and the header is queued.
				if (size < 8) {
					// force download.
					delMkh = true;
					delMkp = true;
					skip = false;
				} else {
					if (checkVersion(array[1])) {
						// check only size.
						delMkh = false;
						delMkp = false;
						skip = true;
					} else {
						// force download.
						delMkh = true;
						delMkp = true;
						skip = false;
					}
					// Example: version matches, local 3000, listed 5000, so the header is queued
					// with nothing deleted; local 6000 would delete the header but keep the .mkp.
					if (size != sizeList) {
						skip = false;
						if (size > sizeList) delMkh = true;
					}
				}
				String packName = array[0].substring(0, pos);
				if (delMkh) ((Avg)context).tstorage.rm(packName + ".mkh");
				if (delMkp) ((Avg)context).tstorage.rm(packName + ".mkp");
				if (!skip) filesDl.add(line);
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheckMkp:
			if (filesCounter >= files.size()) {
				retry = 0;
				filesCounter = 0;
				phase = PhaseFileCheckOther;
				break;
			}
			line = files.get(filesCounter);
			array = line.split(",");
			pos = array[0].lastIndexOf('.');
			if (pos >= 0 && array[0].substring(pos).equals(".mkp")) {
				long size = checkSize(array[0]);
				long sizeList = Integer.parseInt(array[2]);
				boolean skip = false;
				// Equal size counts as present. A smaller file is queued without being deleted; a
				// larger one is deleted first.
				if (size == sizeList) {
					skip = true;
				} else if (size > sizeList){
					((Avg)context).tstorage.rm(array[0]);
				}
				if (!skip) filesDl.add(line);
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheckOther:
			if (filesCounter >= files.size()) {
				retry = 0;
				filesCounter = 0;
				phase = PhaseFileDownload;
				break;
			}
			line = files.get(filesCounter);
			array = line.split(",");
			pos = array[0].lastIndexOf('.');
			// Covers every other extension; names with no dot have pos -1 and are queued by no
			// pass.
			if (pos >= 0 && !array[0].substring(pos).equals(".mkh") && !array[0].substring(pos).equals(".mkp")) {
				long size = checkSize(array[0]);
				long sizeList = Integer.parseInt(array[2]);
				boolean skip = false;
				if (size == sizeList) {
					skip = true;
				} else if (size > sizeList){
					((Avg)context).tstorage.rm(array[0]);
				}
				if (!skip) filesDl.add(line);
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheck:       //ファイルのチェック・・・問題が無ければtaskを生成して実行
			// Runs after a successful transfer. The size must match the listed size first, then
			// the version check must pass, and only then is the MD5 hash computed on a Task
			// against field 3.
			if (checkSize(array[0]) == Integer.parseInt(array[2])) { // check size
            	LogUtil.log("size ok");
            	if (checkVersion(array[1])) {
                	LogUtil.log("version ok");
                	task = new Task(context);
                	task.execute(array[0], array[3]);     //ここでtask実行
                	phase = PhaseFileCheckMD5Wait;
                } else {
                	LogUtil.log("version ng");
        			((Avg)context).tstorage.rm(array[0]);
                	showErrorDialog();
                	result = ResultCancel;
                }
            } else {
            	LogUtil.log("size ng");
            	// A short file is kept and a longer one deleted before the next attempt at the
            	// same entry.
            	if (checkSize(array[0]) > Integer.parseInt(array[2])) ((Avg)context).tstorage.rm(array[0]);
            	if (++retry > 3) {
            		retry = 0;
            		retryPhase = PhaseFileDownload;
            		showRetryDialog();
            	} else
            		phase = PhaseFileDownload;
            }
			break;
		case PhaseFileCheckMD5Wait:
			// Polls until the hashing task ends; AsyncTask runs onPostExecute before it reports
			// FINISHED, so getResult is already set here.
			if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {     //taskの実行が終了したら
				if (task.getResult()) {
					LogUtil.log("MD5 ok");
					pos = array[0].lastIndexOf('.');
					// A verified header registers a new pack under its name without the extension,
					// e.g. "data/pack1.mkh" gives "data/pack1".
					if (pos > 0 && array[0].substring(pos).equals(".mkh"))	{
	    				((Avg)context).tstorage.initializePack(((Avg)context).tstorage.newPack(), 
	    						array[0].substring(0, pos));
						LogUtil.log("initializePack:" + array[0].substring(0, pos));
					}
					// Only success moves to the next queued file; a failed hash deletes the file,
					// and the same index is downloaded again.
					filesCounter++;
					retry = 0;
				} else {
					LogUtil.log("MD5 ng");
					((Avg) context).tstorage.rm(task.getFilename());
					if (++retry > 3) {
						retry = 0;
						retryPhase = PhaseFileDownload;
						showRetryDialog();
						break;
					}
				}
               	phase = PhaseFileDownload;
			}
			break;
		case PhaseFileDownload:
			// All queued files are done: records 2 for a bought install or 1 for a trial, then
			// persists it with saveGlobalData.
			if (filesCounter >= filesDl.size()) {
				if (((Avg)context).authentication.bought) {
					((Avg)context).globaldata.environment.setDownloadedFiles(2);
					TAnalytics.tracking("DLdata_full_aqua_gp", context);
				} else {
					((Avg)context).globaldata.environment.setDownloadedFiles(1);
					TAnalytics.tracking("DLdata_trial_aqua_gp", context);
				}
				((Avg)context).tstorage.saveGlobalData();
				phase = PhaseEnd;
				break;
			} else {
				LogUtil.log("PhaseFileDownload:" + (filesCounter+1) + "/" + filesDl.size());
				// array now holds this entry's fields for the check phases that follow.
				array = filesDl.get(filesCounter).split(",");
				((Avg)context).tHttp2.execute(array[0], array[1]);
				showProgress();
				setProgressMessage(MessageProgress + (filesCounter+1) + "/" + filesDl.size() + MessageDownloading + (((Avg)context).debugFlag?array[1]:""));
				// The progress maximum is in KB: a listed 3145728 bytes gives 3072, and sizes
				// under 1024 give 0, which setProgressMax raises to 1.
				setProgressMax(Integer.parseInt(array[2]) / 1024);
				phase = PhaseFileDownloadWait;
			}
			break;
		case PhaseFileDownloadWait:
			if (!((Avg)context).tHttp2.isBusy()) {
				int status = ((Avg)context).tHttp2.getErrorStatus();
				((Avg)context).tHttp2.clearErrorStatus();
				LogUtil.log("PhaseFileDownloadWait:status:" + status);
				// On success the file is checked next; on failure the same entry is retried. The
				// fourth consecutive failure shows the storage dialog for an IO error, otherwise
				// the network dialog, and both retry from PhaseFileDownload.
				if(status == THttp2.StatusNoError){
					setProgressMessage(MessageProgress + (filesCounter+1) + "/" + filesDl.size() + MessageFileCheck + (((Avg)context).debugFlag?array[1]:""));
					phase = PhaseFileCheck;
				} else {
					if (++retry > 3){
						retry = 0;
						retryPhase = PhaseFileDownload;
						if (status == THttp2.StatusIOError)  showStorageErrorDialog();
						else showRetryDialog();
					}else
						phase = PhaseFileDownload;
				}
			}
			break;
		case PhaseEnd:                 //終了
			hideProgress();
			phase = PhaseNone;
        	return true;
		case PhaseCancel:
			// Reached when the user cancels the progress dialog; shows a notice and ends once it
			// is closed either way.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
			builder2.setMessage("処理を中断しました");       
			builder2.setPositiveButton("確認",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							phase = PhaseEnd;
						}
					});
			builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					phase = PhaseEnd;
				}
			});
			builder2.setCancelable(true);
			builder2.create().show();
			// PhaseDialogWait idles each tick until a dialog listener sets the next phase.
			phase = PhaseDialogWait;
			break;
		case PhaseDialogWait:
			break;
		}
		return true;
	}

	/**
	 * 実行 starts the list fetch; the negative button or back press ends with ResultCancel. Touches
	 * outside the dialog are ignored, so one of these has to be chosen.
	 */
	private void showStartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage((checkUpdate?"アップデートを確認します":"ゲームを開始するのに必要なデータを\nサーバーからダウンロードします") + "\nこれにはしばらく時間がかかります");       
		builder.setPositiveButton("実行",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						phase = PhaseGetList;
					}
				});
    	builder.setNegativeButton(checkUpdate?"取消":"終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	result = ResultCancel;
    			phase = PhaseEnd;
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
            	result = ResultCancel;
    			phase = PhaseEnd;
			}
		});
        builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		phase = PhaseDialogWait;
	}

	/**
	 * Only acknowledges and ends the run; it does not set result itself, and its caller sets
	 * ResultCancel.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");       
		builder.setPositiveButton("確認",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						phase = PhaseEnd;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				phase = PhaseEnd;
			}
		});
        builder.setCancelable(true);
        builder.create().show();
		phase = PhaseDialogWait;
	}

	/**
	 * 再実行 resumes at retryPhase, which the caller sets before calling this; any other exit ends
	 * with ResultCancel.
	 */
	private void showRetryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");       
		builder.setPositiveButton("再実行",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						phase = retryPhase;
					}
				});
		builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	result = ResultCancel;
    			phase = PhaseEnd;
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
            	result = ResultCancel;
    			phase = PhaseEnd;
			}
		});
        builder.setCancelable(true);
        builder.create().show();
		phase = PhaseDialogWait;
	}

	/**
	 * Same choices as the retry dialog, shown when tHttp2 reports an IO error.
	 */
	private void showStorageErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("SDメモリへのアクセスに失敗しました" + 
				"\n十分な空き容量があるか確認してください");       
		builder.setPositiveButton("再実行",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						phase = retryPhase;
					}
				});
		builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	result = ResultCancel;
    			phase = PhaseEnd;
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
            	result = ResultCancel;
    			phase = PhaseEnd;
			}
		});
        builder.setCancelable(true);
        builder.create().show();
		phase = PhaseDialogWait;
	}

	/**
	 * Creates the dialog once and reuses it across phases. Cancelling it stops a busy tHttp2
	 * transfer and the hashing task, then routes to PhaseCancel.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context); 
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressMessage("\n");
			setProgressMax(0);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (((Avg)context).tHttp2.isBusy()) ((Avg)context).tHttp2.cancel();
					if (task != null)  task.cancel(true);
					result = ResultCancel;
					phase = PhaseCancel;
				}
			});

			progressDialog.show();
		}
	}

	/**
	 * Also clears the reference, so a later showProgress builds a fresh dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void setProgressMessage(String message) {
		if (progressDialog != null) progressDialog.setMessage(message);
	}

	/**
	 * A zero maximum is raised to 1, and progress restarts from 0 each time.
	 */
	public void setProgressMax(int max) {
		if (progressDialog != null) {
			progressDialog.setMax(max==0?1:max);
			progressDialog.setProgress(0);
		}
	}

	public void setProgress(int value) {
		if (progressDialog != null) progressDialog.setProgress(value);
	}

	public void incProgress() {
		if (progressDialog != null) progressDialog.incrementProgressBy(1);
	}

	/**
	 * True from start until the tick that handles PhaseEnd.
	 */
	public boolean isBusy() {
		return phase != PhaseNone;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Compares canonical paths: "a/b.dat" resolves under the storage directory and passes,
	 * "../b.dat" resolves above it and fails, and an IOException also fails. The separator is
	 * appended so that a sibling directory sharing the prefix does not match.
	 */
	private boolean isInStorage(String filename) {
		try {
			String storagePath = ((Avg)context).tstorage.storagePath;
			String basePath = new File(storagePath).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			String targetPath = new File(storagePath + filename).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * File.length returns 0 for a missing file, so an absent file compares as size 0.
	 */
	private long checkSize(String filename)  {
		String path = ((Avg)context).tstorage.storagePath + filename;
		File file = new File(path);
		return file.length();
	}

	/**
	 * Only a name of the form base.version.mkh after the last '/' is checked; anything else
	 * passes. Example: "d/pack.12.mkh" compares "12" with getVersionPack2("pack.mkh").
	 */
	private boolean checkVersion(String filename) {
		int point = filename.lastIndexOf('/');
		if (point >= 0)
			filename = filename.substring(point+1);
		String _array[] = filename.split("\\.");
		if (_array.length < 3) return true;
		if (!("." + _array[2]).equals(".mkh")) return true;
		String version = ((Avg)context).tstorage.getVersionPack2(_array[0] + "." + _array[2]);
		return _array[1].equals(version);
	}

	/**
	 * Computes the digest synchronously and returns whether its lowercase hex equals value,
	 * compared case-sensitively. A missing algorithm returns false, while after a read error the
	 * digest of the bytes read so far is still compared.
	 */
	private boolean checkMD5(String filename, String value)  {
		final int READSIZE = 4096;
		MessageDigest md = null;
		int num;
		byte[] buff = new byte[READSIZE];
		FileInputStream input = null;
		String hashTxt = "";
		try {
			String path = ((Avg)context).tstorage.storagePath + filename;
			input = new FileInputStream(path);
			md = MessageDigest.getInstance("MD5");
			while(true) {
				num = input.read(buff, 0, READSIZE);
				if(num < 0) break;
				md.update(buff, 0, num);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		if (md == null) return false;
		byte[] md5Output = md.digest();  
		for(int i=0; i<md5Output.length; i++){
			hashTxt += String.format("%02x", md5Output[i]);
		}
		return hashTxt.equals(value);
	}

	/**
	 * Computes a file's MD5 off the UI thread while updating the progress bar in KB; tick reads
	 * getResult and getFilename once the task has finished.
	 */
	class Task extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private boolean result;
		private String filename;

		public Task(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			result = false;
		}

		/**
		 * params are the stored file name and the expected lowercase hex digest.
		 */
		protected Boolean doInBackground(String... params) {
			filename = params[0];
			String value = params[1];
	
			LogUtil.log("Check MD5 start:" + filename);

			final int READSIZE = 4096; 
			MessageDigest md = null;
			int num;
			byte[] buff = new byte[READSIZE];
			FileInputStream input = null;
			long allReadSize = 0;
			String hashTxt = "";
			try {
				String path = ((Avg)context).tstorage.storagePath + filename;
				File file = new File(path);
				setProgressMax((int)(file.length() / 1024));
				input = new FileInputStream(path);
				md = MessageDigest.getInstance("MD5");
				while(true) {
					num = input.read(buff, 0, READSIZE);
					if(num < 0) break;
					if(isCancelled()) {
						// a cancelled check never matches
						value = null;
						break;
					}
					md.update(buff, 0, num);
					allReadSize += num;
					setProgress((int)(allReadSize/1024));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {}
				}
			}
			if (md == null) return false;
			byte[] md5Output = md.digest();  
			for(int i=0; i<md5Output.length; i++){
				// Two lowercase hex digits per byte, 32 characters for MD5.
				hashTxt += String.format("%02x", md5Output[i]);
			}
			LogUtil.log(hashTxt);
    		return hashTxt.equals(value);
    	}

		/**
		 * Not called when the task is cancelled, so result then keeps the false set in
		 * onPreExecute.
		 */
		protected void onPostExecute(Boolean result) {
			LogUtil.log("Check MD5 end:" + result);
			this.result = result;
		}

		protected void onCancelled() {
			LogUtil.log("Check MD5 Cancelled");
		}

		private boolean getResult() {
			return result;
		}
		private String getFilename() {
			return filename;
		}
	}
	
	/**
	 * Its doInBackground does no work, and its callbacks only log.
	 */
	class Task2 extends AsyncTask<String, Void, Void> {
		private Context context;
		private RandomAccessFile stream = null;
        private int max = 0;
        private int count = 0;
        private int getMax() { return max; }
        private int getSize() { return count; }
		public Task2(Context context) {
			this.context = context;
		}
		protected void onPreExecute() {
		}
	    @Override
	    protected Void doInBackground(String... params) {
	    	return null;
	    }
		protected void onPostExecute(Void v) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
		}
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}
	}
}
