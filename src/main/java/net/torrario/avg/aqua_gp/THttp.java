/*
 * Downloads one file at a time over HTTP on a background AsyncTask and shows a spinner and two
 * status lines in a layout added to the given FrameLayout. A call to execute, executeCgi or
 * executeCgi2 stores the request, so it can be retried, and starts a Task. The caller then polls
 * tick() repeatedly. tick reads the task's status to update the view and, when the task ends,
 * either clears the view or shows a retry/cancel dialog. Task streams the body to a storage file
 * or a pack file, or buffers it in memory and hands it to storage or the cache. New requests are
 * ignored while task is non-null, and only tick sets it back to null.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp {
	private Context context;
	private TextView message;
	private TextView message2;
	private ProgressBar progressBar;
	/**
	 * Non-null means a request or its error dialog is still pending; isBusy reports exactly this.
	 */
	private Task task;

	/**
	 * filename, mode, param, version and errordialog keep the last request so that a dialog retry
	 * can issue it again.
	 */
	private String filename;
	private String mode;	
	private String param;
	private String version;
	private boolean errordialog;

	/**
	 * Selects which execute method tick calls again when the user picks retry.
	 */
	private int retryMode;
	/**
	 * Copied from the Task when tick sees STATUS_END, and overwritten with StatusCancel when the
	 * dialog is cancelled.
	 */
	private int errorStatus;

	private static final int RetryModeNormal = 0;
	private static final int RetryModeCgi = 1;
	private static final int RetryModeCgi2 = 2;
	
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;

	AlertDialog.Builder alertDialogBuilder = null;

	/**
	 * Builds a vertical column holding a 32x32 spinner and two text lines. All three stay
	 * invisible until tick sees STATUS_CONNECT.
	 */
	public THttp(Context context,FrameLayout fl){
		this.context = context;

		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lllp);
		ll.setOrientation(LinearLayout.VERTICAL);

		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(32,32,Gravity.NO_GRAVITY));
		progressBar.setVisibility(View.INVISIBLE);
		ll.addView(progressBar);

		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1, 2, 2, Color.BLACK);
		message.setTextSize(12f);
		message.setVisibility(View.INVISIBLE);
		ll.addView(message);

		message2= new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1, 2, 2, Color.BLACK);
		message2.setTextSize(12f);
		message2.setVisibility(View.INVISIBLE);
		ll.addView(message2);

		fl.addView(ll);
	}

	/**
	 * Only requests cancellation. task stays set until a later tick sees the STATUS_END that
	 * onCancelled sets.
	 */
	public void destroy(){
		if (task != null) {
			task.cancel(true);
		}
	}
	public void execute(String filename,String mode){
		execute(filename,mode,true);
	}
	/**
	 * Passes four Task params: URL, filename, save mode ("save", "direct", "pack", anything else
	 * caches) and method "get". The cast requires context to be an Avg.
	 */
	public void execute(String filename,String mode,boolean errordialog){
		if (task != null) {
			return;
		}
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeNormal;
		task = new Task(context);
		task.execute(((Avg)context).settings.serverURL + filename,filename,mode,"get");
	}
	/**
	 * Sends a form-encoded POST to the CGI. For example, filename "d/x.mkh" with ver "3" gives
	 * "mode=header&file=d/x.mkh&ver=3". A null ver adds no ver field, and "this" sends the version
	 * recorded for the pack.
	 */
	public void executeCgi(String filename,String ver,String mode,boolean errordialog){
		if (task != null) {
			return;
		}
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		version = ver;
		retryMode = RetryModeCgi;
		if(ver != null && ver.equals("list")){
			param = "mode=list";
		}else
		if(ver != null && ver.equals("listbuy")){
			param = "mode=listbuy";
		}else
		if(ver != null && ver.equals("listtry")){
			param = "mode=listtry";
		}else{
			int i = filename.length();
			// lastIndexOf on the four-character suffix finds ".mkh" only when the suffix equals
			// it, so this tests the file extension.
			if(filename.substring(i-4).lastIndexOf(".mkh") != -1) {
				param = "mode=header" + "&file=" + filename;
			}else{
				param = "mode=file"   + "&file=" + filename;
			}
			if(ver != null){
				if(ver.equals("this")) {
					param +=  "&ver=" + (((Avg) context).tstorage.getVersionPack(filename));
				}else{
					param +=  "&ver=" + ver;
				}
			}
		}
		LogUtil.log(param);
		task = new Task(context);
		// The fifth param is the POST body that Task writes for any method other than "get" or
		// "add".
		task.execute(((Avg)context).settings.serverURL + ((Avg)context).settings.serverCgi,filename,mode,"post",param);
	}	

	public void executeCgi2(String filename,String mode,boolean errordialog){
		if (task != null) {
			return;
		}
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeCgi2;
		param = "post data test";
		LogUtil.log(param);
		task = new Task(context);
		// Method "add" makes Task send a POST with an extra header but without writing this body.
		task.execute(((Avg)context).settings.serverURL + "test.cgi",filename,mode,"add",param);
	}	

	/**
	 * Returns true while a request runs or a dialog waits. It returns false once the task ends,
	 * when no task exists, and also after a retry even though a new task has started, so callers
	 * may check isBusy as well.
	 */
	public boolean tick(int step) {
		if(task != null){
			switch (task.getHttpStatus()) {
			case Task.STATUS_NONE:
				break;
			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				message2.setVisibility(View.VISIBLE);
				break;
			case Task.STATUS_DOWNLOAD:
				long rs = task.getReadsize();
				long cl = task.getContentLength();
				// avoid division by zero while the length is unknown
				int progress = (int)(rs*100/(cl != 0 ? cl : 1));
				if(cl > 0){
					message.setText("通信中");
					message2.setText(progress+"% "+rs+"/"+cl);
				}
				// The download-files screen also gets the percentage, but only when called from
				// its tick step.
				if(step == TStatus.PDownloadFilesTick){
					if(((Avg)context).tdownloadfiles != null) {
						((Avg) context).tdownloadfiles.setProgress(progress);
					}
				}
				return true;
			case Task.STATUS_END:
				LogUtil.log("doHttp():THttp.STATUS_END");
				errorStatus = task.getErrorStatus();
				// The dialog only appears for an error when errordialog was requested. task stays
				// non-null, so the object remains busy until the user answers.
				if (errorStatus != StatusNoError && errordialog) {
					alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("通信エラー");
					alertDialogBuilder.setMessage("データがダウンロードできませんでした");
					alertDialogBuilder.setPositiveButton("リトライ",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,int arg1) {
							// Dialog callbacks run on the UI thread and only change the status.
							// The next tick performs the retry or the cleanup.
							task.setHttpStatus(Task.STATUS_DIALOGRETRY);
						}
					});
					alertDialogBuilder.setNegativeButton("キャンセル",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,int arg1) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							errorStatus = StatusCancel;
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							errorStatus = StatusCancel;
						}
					});
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.create().show();
					// Switching to DIALOGWAIT keeps later ticks from building another dialog for
					// the same STATUS_END.
					task.setHttpStatus(Task.STATUS_DIALOGWAIT);
					return true;
				}
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setText("");
				return false;
			case Task.STATUS_DIALOGWAIT:
				return true;
			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder = null;
				// task must be cleared first, because every execute method returns immediately
				// while task is non-null.
				task = null;
				switch (retryMode) {
				case RetryModeNormal:
					execute(filename,mode,errordialog);
					break;
				case RetryModeCgi:
					executeCgi(filename,version,mode,errordialog);
					break;
				case RetryModeCgi2:
					executeCgi2(filename,mode,errordialog);
					break;
				}
				return false;
			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder = null;
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setVisibility(View.INVISIBLE);
				message2.setText("");
				return false;
			default:
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The errordialog flag chosen here applies when tick sees STATUS_END. Because a cancel sets
	 * StatusCancel, passing true leads to the retry dialog.
	 */
	public void cancel(boolean errordialog) {
		if (task != null) {
			this.errordialog = errordialog;
			task.cancel(true);
		}
	}

	public boolean isBusy() {
		if(task != null){
			return true;
		}
		return false;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = StatusNoError;
	}

	/**
	 * params are URL, filename, save mode, method and an optional POST body. status is the only
	 * channel tick reads progress through.
	 */
	class Task extends AsyncTask<String,Void,byte[]> {
		static final private int STATUS_NONE = 0;
		static final private int STATUS_CONNECT = 1;
		static final private int STATUS_DOWNLOAD = 2;
		static final private int STATUS_END = 3;
		static final private int STATUS_DIALOGWAIT = 4;
		static final private int STATUS_DIALOGRETRY = 5;
		static final private int STATUS_DIALOGCANCEL = 6;

		/**
		 * SAVEAFTER and SAVENONE buffer in memory. SAVEDIRECT streams to a storage file, and
		 * SAVEPACK streams into a pack opened by storage.
		 */
		static final private int SAVENONE = 0;
		static final private int SAVEAFTER = 1;
		static final private int SAVEDIRECT = 2;
		static final private int SAVEPACK = 3;

		private Context context;
		private long contentlength;
		private long readsize;
		private String filename;
		private int savemode;
		/**
		 * Written by the background thread, the UI callbacks and the dialog listeners, and read by
		 * tick. volatile makes every write visible across threads.
		 */
		private volatile int status;
		private int errorStatus;

		public Task(Context con) {
			context = con;
			status = STATUS_NONE;
		}

		@Override
		protected void onPreExecute() {
			status = STATUS_CONNECT;
			readsize = 0;
			contentlength = 0;
			errorStatus = StatusNoError;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			String url = params[0];
			FileOutputStream fileOS = null;
			RandomAccessFile randomFile = null;
			int writePackSize = 0;

			byte[] buffer = new byte[1024];
			ByteArrayOutputStream byteArrayOutputStream = null;
			filename = params[1];
			String pathname=null;
			// Opening the output happens before connecting, so a file that cannot be created fails
			// with StatusIOError without any network traffic.
			if (params[2].equals("save")) {
				// storage, written after download
				savemode = SAVEAFTER;
			} else
			if (params[2].equals("direct")) {
				// storage
				savemode = SAVEDIRECT;
				pathname = ((Avg)context).tstorage.storagePath + filename;
				((Avg)context).tstorage.mkdir(pathname.substring(0,pathname.lastIndexOf('/')));
				LogUtil.log("THttp#doInBackground:SAVEDIRECT:"+pathname);
				try {
					LogUtil.log("filename:" + filename);
					fileOS = new FileOutputStream(pathname);
				} catch (IOException e) {
					errorStatus = StatusIOError;
					return null;
				}
			}else
			if (params[2].equals("pack")) {
				// pack
				savemode = SAVEPACK;
				pathname = filename;
				LogUtil.log("THttp#doInBackground:SAVEPACK:"+pathname);
				try {
					LogUtil.log("filename:" + filename);
					randomFile = ((Avg)context).tstorage.openPack(filename);
				} catch (IOException e) {
					errorStatus = StatusIOError;
					return null;
				}
			} else {
				savemode = SAVENONE;
			}
		    String param; 

			InputStream inputStream = null;
			HttpURLConnection http = null;
			try {
				URL url_obj = new URL(url);
				LogUtil.log("getDataFromURL:url:"+url_obj.toString());
				http = (HttpURLConnection)url_obj.openConnection();
				// Connecting and each read give up after 15 seconds, which ends in StatusIOError.
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);

				if(params[3].equals("add")){
					http.setRequestMethod("POST"); //POSTリクエストを設定
					http.setRequestProperty("hogehoge","test hogehoge");
				}else if(params[3].equals("get")){
					http.setRequestMethod("GET"); //GETリクエストを設定
				}else{
					http.setRequestMethod("POST");
					http.setDoInput(true);
					http.setDoOutput(true);
			        OutputStreamWriter streamWriter = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
			        param = params[4];
			        streamWriter.write(param);
			        streamWriter.flush();
			        streamWriter.close();
				}

				// Cancellation is checked before each blocking step, so a cancel stops the
				// transfer without waiting for the whole body.
				if(!isCancelled()) {
					http.connect();
				}
				if(!isCancelled()) {
					inputStream = http.getInputStream();
					if(!isCancelled()) {
						// This is -1 when the server sends no length, and that case is handled
						// after the loop.
						contentlength = http.getContentLength();
						LogUtil.log("http.getContentLength():"+contentlength);
						if(savemode == SAVEAFTER || savemode == SAVENONE) {
							byteArrayOutputStream = new ByteArrayOutputStream();
						}
						status = STATUS_DOWNLOAD;

						// Reads in 1 KB chunks until end of stream, where read returns -1, or
						// until cancellation.
						while (!isCancelled()) {
							int bytesRead = inputStream.read(buffer);
							if (bytesRead <= 0) {
								break;
							}
							if(savemode == SAVEDIRECT) {
								fileOS.write(buffer, 0, bytesRead);
							}else if(savemode == SAVEPACK) {
								randomFile.write(buffer, 0, bytesRead);
								writePackSize += bytesRead;
							}else{
								byteArrayOutputStream.write(buffer, 0, bytesRead);
							}
							readsize += bytesRead;
						}
						if(byteArrayOutputStream != null) {
							byteArrayOutputStream.close();
						}
						// With an unknown length, the byte count becomes the length, so the check
						// below cannot fail for that reason.
						if(contentlength == -1 && !isCancelled()) {
							contentlength = readsize;
						}
						// A truncated body, such as 1000 of 2048 bytes, marks the request as
						// StatusError.
						if(readsize != contentlength){
							errorStatus = StatusError;
						}
						inputStream.close();
						http.disconnect();
					}
				}
			} catch(IOException e) {
				// I/O failures, including timeouts, become StatusIOError. Any other exception
				// becomes StatusError.
				errorStatus = StatusIOError;
				e.printStackTrace();
			}catch (Exception e) {
				errorStatus = StatusError;
				e.printStackTrace();
			}finally{
				// Cleanup runs on every path, and any exception it throws is ignored.
				try{
					if(http != null) {
						http.disconnect();
					}
					if(inputStream != null) {
						inputStream.close();
					}
					if(byteArrayOutputStream != null) {
						byteArrayOutputStream.close();
					}
					if(fileOS != null){
						fileOS.close();
						// A direct file is kept only if its size equals the content length and is
						// nonzero. On any error the file is deleted, so no partial file remains.
						if(errorStatus == StatusNoError) {
							try {
								FileInputStream fis = new FileInputStream(pathname);
								long fileSize = fis.available();
								fis.close();
								if(fileSize != contentlength || fileSize == 0){
									errorStatus = StatusError;
									new File(pathname).delete();
								}
							} catch (IOException ie) {
								ie.printStackTrace();
							}
						} else {
							LogUtil.log("delete:" + pathname);
							new File(pathname).delete();
						}
					}
					if(randomFile != null){
						randomFile.close();
						// A pack is marked imported only when every expected byte was written.
						// Otherwise storage deletes it.
						if (writePackSize != 0 && writePackSize == contentlength && errorStatus == StatusNoError) {
							LogUtil.log(writePackSize+":"+contentlength+":"+errorStatus);
							((Avg) context).tstorage.setImportedFalgPack(pathname);
						} else {
							((Avg) context).tstorage.deleteFilePack(pathname);
						}
					}
				}catch(Exception e){
				}
			}
			// A cancellation that arrives late still overrides any result and discards the
			// buffered data.
			if(isCancelled()){
				errorStatus = StatusCancel;
				status = STATUS_END;
				byteArrayOutputStream = null;
			}
			// Only the memory modes can return data. Direct and pack downloads always return null.
			if(byteArrayOutputStream != null && errorStatus == StatusNoError) {
				return byteArrayOutputStream.toByteArray();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// Runs on the UI thread. A null result, which includes successful direct and pack
			// downloads, is passed to the cache as a null entry.
			if(result != null) {
				if(savemode == SAVEAFTER){
					((Avg)context).tstorage.putStorage(filename, result);
				}else if(savemode == SAVENONE){
					LogUtil.log("save cache:"+filename);
					((Avg)context).tstorage.putCache(filename,result);
				}
			}else{
				((Avg)context).tstorage.putCache(null,null);
			}
			// STATUS_END is set last, so tick reads errorStatus only after storage has received
			// the data.
			status = STATUS_END;
		}

		/**
		 * When the task is cancelled, this runs instead of onPostExecute, so it must also set
		 * STATUS_END for tick to finish.
		 */
		@Override
		protected void onCancelled() {
			errorStatus = StatusCancel;
			status = STATUS_END;
		}

		public void setHttpStatus(int stat) {
			status = stat;
		}

		public int getHttpStatus() {
			return status;
		}

		public long getReadsize() {
			return readsize;
		}

		public long getContentLength() {
			return contentlength;
		}

		public int getErrorStatus() {
			return errorStatus;
		}
	}

}
