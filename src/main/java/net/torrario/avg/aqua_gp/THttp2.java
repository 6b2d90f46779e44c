/*
 * Downloads one server file into local storage, resuming after whatever part of it is already on
 * disk, and shows a spinner and a label while the transfer runs. execute() starts the background
 * Task, which POSTs mode, file and offset to the configured server URL and appends the response
 * bytes to the local file. The caller then polls tick() from its own loop: tick reads the task's
 * status, updates the spinner and label, and on the end state copies the task's error code and
 * drops the task. Call execute first, keep calling tick until it returns false, then read
 * getErrorStatus.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2 {
    /**
     * Result codes kept in errorStatus. StatusError marks a missing remote file or a body shorter
     * than announced, StatusIOError a stream failure, and StatusCancel a cancelled task.
     */
    public static final int StatusNoError = 0;
    public static final int StatusError = 1;
    public static final int StatusIOError = 2;
    public static final int StatusCancel = 3;

    private Context context;
    /**
     * asyncTask download process
     */
    private Task task;
    private ProgressBar progressBar;
    private TextView message;
    private String fileLocal;
    private String fileServer;
    /**
     * Reset to StatusNoError by execute and replaced with the task's code only when tick sees
     * STATUS_END, so it reports the last finished transfer.
     */
    private int errorStatus;

    /**
     * Builds a vertical row holding a 32x32 spinner and a small grey shadowed label and adds it to
     * the given frame layout; both stay invisible until tick sees the connect state.
     */
    public THttp2(Context pcontext, FrameLayout frameLayout) {
        context = pcontext;
        LinearLayout linearLayout = new LinearLayout(pcontext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // download progress bar
        progressBar = new ProgressBar(pcontext);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(32, 32, Gravity.NO_GRAVITY));
        progressBar.setVisibility(View.INVISIBLE);
        linearLayout.addView(progressBar);

        // communication message
        message = new TextView(pcontext);
        message.setTextColor(Color.GRAY);
        message.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
        message.setTextSize(12);
        message.setVisibility(View.INVISIBLE);
        linearLayout.addView(message);
        frameLayout.addView(linearLayout);
    }

    /**
     * Only requests cancellation: task stays set until tick consumes the end state, so isBusy
     * keeps returning true until then.
     */
    public void destroy() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Ignored while a task exists, so a second call cannot start a parallel download. The names
     * are stored so the retry branch of tick can repeat the same request; the posted URL is the
     * settings' server URL followed by the cgi path.
     */
    public void execute(String pfileLocal, String pfileServer) {
        if (task == null) {
            errorStatus = StatusNoError;
            fileLocal = pfileLocal;
            fileServer = pfileServer;
            task = new Task(context);
            task.execute(((Avg) context).settings.serverURL + ((Avg) context).settings.serverCgi, pfileLocal, pfileServer);
        }
    }

    /**
     * Returns true while a transfer is in flight and false once it has finished, been retried or
     * dropped, or the status is unknown.
     */
    public boolean tick() {
        if (task != null) {
            switch (task.getHttpStatus()) {
                case Task.STATUS_NONE:
                    break;
                case Task.STATUS_CONNECT:
                    progressBar.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                    message.setText("通信中");
                    break;
                case Task.STATUS_DOWNLOAD:
                    long readsize = task.getReadsize();
                    long contentlength = task.getContentLength();

                    if (contentlength > 0) {
                        message.setText("通信中");
                    }
                    break;
                // The single point where a normal or cancelled finish is consumed: the error code
                // is copied before the task is dropped, so isBusy turns false and a new execute is
                // accepted.
                case Task.STATUS_END:
                    errorStatus = task.getErrorStatus();
                    task = null;
                    progressBar.setVisibility(View.INVISIBLE);
                    message.setVisibility(View.INVISIBLE);
                    message.setText("");
                    return false;
                case Task.STATUS_DIALOGWAIT:
                    break;
                // The task is cleared first because execute does nothing while a task exists; this
                // restarts the download with the stored names, resuming from the bytes already
                // saved.
                case Task.STATUS_DIALOGRETRY:
                    alertDialogBuilder = null;
                    task = null;
                    execute(fileLocal, fileServer);
                    return false;
                case Task.STATUS_DIALOGCANCEL:
                    alertDialogBuilder = null;
                    task = null;
                    progressBar.setVisibility(View.INVISIBLE);
                    message.setVisibility(View.INVISIBLE);
                    message.setText("");
                    return false;
                // An unknown status returns false but keeps the task, so isBusy still reports
                // true.
                default:
                    return false;
            }
        }
        // NONE, CONNECT, DOWNLOAD and DIALOGWAIT reach here and report true while a task is set.
        return (task != null);
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public boolean isBusy() {
        return (task != null);
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public void clearErrorStatus() {
        errorStatus = StatusNoError;
    }

    AlertDialog.Builder alertDialogBuilder = null;

    /**
     * status is volatile because doInBackground writes it on the worker thread while tick reads it
     * on the UI thread.
     */
    class Task extends AsyncTask<String, Void, Boolean> {
        private static final int STATUS_NONE = 0;
        private static final int STATUS_CONNECT = 1;
        private static final int STATUS_DOWNLOAD = 2;
        private static final int STATUS_END = 3;
        private static final int STATUS_DIALOGWAIT = 4;
        private static final int STATUS_DIALOGRETRY = 5;
        private static final int STATUS_DIALOGCANCEL = 6;
        private Context context;
        private long readsize;
        private long contentlength;
        private volatile int status;
        private int errorStatus;

        public Task(Context pcontext) {
            context = pcontext;
            status = STATUS_NONE;
        }

        @Override
        protected void onPreExecute() {
            status = STATUS_CONNECT;
            readsize = 0;
            contentlength = 0;
            errorStatus = StatusNoError;
        }

        /**
         * Parameters arrive in the order execute passes them: cgi URL, local relative path, server
         * file name.
         */
        @Override
        protected Boolean doInBackground(String... tpars) {
            byte[] buffer = new byte[1024];
            String cgiUrl = tpars[0];
            String localFile = tpars[1];
            String serverFile = tpars[2];
            String saveFileName = ((Avg) context).tstorage.storagePath + localFile;
            LogUtil.log("savepath:" + saveFileName);
            ((Avg) context).tstorage.mkdir(saveFileName.substring(0, saveFileName.lastIndexOf('/')));

            File file = new File(saveFileName);
            // Bytes already on disk become the offset, so the server is asked only for the rest,
            // and append mode places the new bytes after them; e.g. a 4096-byte partial file sends
            // offset=4096.
            long offset = 0;
            if (file.exists()) {
                offset = file.length();
            }

            try {
                FileOutputStream fos = new FileOutputStream(saveFileName, true);
                HttpURLConnection http = null;
                InputStream in = null;
                try {
                    URL url = new URL(cgiUrl);
                    LogUtil.log("url:" + url.toString());
                    // HTTPでの接続
                    http = (HttpURLConnection) url.openConnection();
                    http.setReadTimeout(30000);
                    http.setConnectTimeout(30000);
                    http.setRequestMethod("POST");
                    http.setDoInput(true);
                    http.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
                    // The form body is written before connect; with setDoOutput(true) the POST
                    // body must be sent before the response stream is read.
                    out.write("mode=get&file=" + serverFile + "&offset=" + offset);
                    out.flush();
                    out.close();
                    LogUtil.log("param:" + "mode=get&file=" + serverFile + "&offset=" + offset);

                    if (!isCancelled()) {
                        http.connect();
                    }
                    if (!isCancelled()) {
                        in = http.getInputStream();
                    }

                    if (!isCancelled()) {
                        contentlength = http.getContentLength();
                        LogUtil.log("http.getContentLength():" + contentlength);
                    }
                    // From here tick shows the download state.
                    status = STATUS_DOWNLOAD;

                    int dlBytes;
                    while (!isCancelled() && ((dlBytes = in.read(buffer)) > 0)) {
                        fos.write(buffer, 0, dlBytes);
                        readsize += dlBytes;

                        ((Avg) context).tDownloadFiles2.setProgress((int) ((readsize + offset) / 1024));
                    }

                    // contentlength is -1 when the server sends no length, and then no check is
                    // made. Otherwise it is the length of this response alone, compared with
                    // readsize, which also excludes the offset: announced 5000 but read 4000 gives
                    // StatusError.
                    if (contentlength != -1 && readsize != contentlength) {
                        errorStatus = StatusError;
                    }

                    in.close();
                    http.disconnect();
                } catch (FileNotFoundException e) {
                    errorStatus = StatusError;
                    e.printStackTrace();
                } catch (IOException e) {
                    errorStatus = StatusIOError;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // 接続を切断する
                        if (http != null) {
                            http.disconnect();
                        }
                        // Streamを閉じる
                        if (in != null) {
                            in.close();
                        }
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            } catch (IOException ioe) {
                errorStatus = StatusIOError;
                return false;
            }
            // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so the
            // cancel code and end state are set here as well.
            if (isCancelled()) {
                errorStatus = StatusCancel;
                status = STATUS_END;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            status = STATUS_END;
        }

        protected void onCancelled() {
            errorStatus = StatusCancel;
            status = STATUS_END;
        }

        /**
         * The only way shown for the dialog statuses handled by tick to be reached.
         */
        public void setHttpStatus(int status) {
            this.status = status;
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
