/*
 * Checks with a server whether the app has been paid for and records the answer. authentication()
 * returns true at once if the purchase flag is already set; otherwise it shows a cancelable
 * spinner, starts HttpsGetTask with the authentication URL and device id, and enters the wait
 * phase. The caller polls tick(): once the task finishes, any response line containing "pay" whose
 * value is 1 sets and saves the flag and opens a confirmation dialog, and tick keeps reporting
 * busy until that dialog is closed. Cancelling the spinner cancels the task and returns the phase
 * to none.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class THttps {
    /**
     * Phases of tick: waiting for the task, waiting for the confirmation dialog to close, and
     * cancelled from the spinner.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseWait = 1;
    private static final int PhaseCloseWait = 2;
    private static final int PhaseCancel = 3;
    private Context context;
    // 認証完了ダイアログ表示中フラグ
    private boolean visible = false;
    private int phase;
    private ProgressDialog progressDialog;
    /**
     * 認証用HTTPS通信管理
     */
    private HttpsGetTask task;
    /**
     * 認証用HTTPS通信のタイムアウトまでのms
     */
    private static final int TimeOut = 1000 * 30;

    public THttps(Context pcontext) {
        context = pcontext;
        task = null;
        phase = PhaseNone;
        progressDialog = null;
    }

    public void destroy() {
        if (task != null) {
            task.cancel(true);
        }
        hideProgress();
        phase = PhaseNone;
    }

    /**
     * 認証管理
     *
     * @return true:処理中 false:終了
     */
    public boolean tick() {
        // PhaseWait finishes by moving to PhaseCloseWait and returning false once; later ticks in
        // PhaseCloseWait return true while the dialog is open.
        switch (phase) {
            case PhaseWait:
                // finish is set by onPostExecute or onCancelled, so a cancelled task also ends the
                // wait with an empty result.
                if (task == null || !task.finish) {
                    return true;
                }

                try {
                    // Failed or cancelled requests leave an empty result, which splits into a
                    // single empty line that never matches.
                    String[] lines = task.result.split("\n");
                    // In debug mode the whole response is shown as a toast, with commas in place
                    // of line breaks.
                    if (((Avg) context).debugFlag) {
                        if (lines.length > 0) {
                            StringBuilder abc = new StringBuilder();
                            abc.append(lines[0]);
                            for (int i = 1; i < lines.length; i++) {
                                abc.append(",");
                                abc.append(lines[i]);
                            }
                            Toast.makeText(context, abc.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    for (int i = 0; i < lines.length; i++) {
                        // A line such as "pay=1" yields "1" after the '=' and trimming and marks
                        // the purchase; without '=', indexOf gives -1 and the whole line is
                        // compared instead.
                        if (lines[i].indexOf("pay") >= 0) {
                            try {
                                String buf = lines[i].substring(lines[i].indexOf("=") + 1).trim();
                                if (buf.equals("1")) {
                                    ((Avg) context).authentication.bought = true;
                                    ((Avg) context).authentication.save();
                                    showConfirmDialog();
                                }
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }
                    }
                } catch (java.lang.NullPointerException e) {
                }
                // The task and spinner are dropped whether or not the purchase was confirmed.
                task = null;
                hideProgress();

                phase = PhaseCloseWait;
                return false;
            case PhaseCloseWait:
                if (!visible) {
                    phase = PhaseNone;
                    return false;
                }
                return true;
            // The spinner's cancel listener sets this phase; one tick returns it to PhaseNone.
            case PhaseCancel:
                phase = PhaseNone;
                break;
            case PhaseNone:
                break;
        }
        return false;
    }

    /**
     * 認証
     *
     * @return boolean true:認証済み false:認証中
     */
    public boolean authentication() {
        // Cleared so a confirmation dialog from an earlier run cannot hold PhaseCloseWait open.
        visible = false;
        if (((Avg) context).authentication.bought) {
            return true;
        }

        // An earlier request is cancelled and dropped so that only the new task's result is read.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        showProgress();
        task = new HttpsGetTask();
        // Parameters are the authentication URL and the device id from settings, read in this
        // order by doInBackground.
        task.execute(((Avg) context).getAuthenticationURL(), ((Avg) context).settings.imei);

        phase = PhaseWait;

        return false;
    }

    /**
     * Creates the dialog only if none is open; its cancel listener stops the request and switches
     * tick to PhaseCancel.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("認証中");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (task != null)
                        task.cancel(true);
                    phase = PhaseCancel;
                }
            });

            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * visible is set after show and cleared by the close button or by cancelling; the fade wipe on
     * tCanvasDelta is started at the same time.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setMessage("課金認証されました");
        alertDialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                visible = false;
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                visible = false;
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.create().show();

        visible = true;
        ((Avg) context).tCanvasDelta.setWipe("fade", 1000);
    }

    /**
     * 認証用HTTPS通信スレッド
     */
    private static final class HttpsGetTask extends AsyncTask<String, Void, String> {
        /**
         * Written by onPostExecute or onCancelled on the UI thread and read by tick there, which
         * waits for finish before using result.
         */
        String result = "";
        boolean finish = false;

        /**
         * コンストラクタ
         */
        public HttpsGetTask() {
        }

        /**
         * doInBackground for AsyncTask
         */
        protected String doInBackground(String... params) {
            // par1 is the server URL and par2 the device id, which is sent as the request header
            // "imei_no".
            String par1 = params[0];
            String par2 = params[1];
            HttpsURLConnection https = null;
            StringBuilder result = new StringBuilder();
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                URL url = new URL(par1);
                https = makeOreOreHttpsURLConnection(url);
                https.setRequestProperty("imei_no", par2);
                https.setConnectTimeout(TimeOut);
                https.setReadTimeout(TimeOut);
                https.connect();

                // Any status other than 200 returns an empty string, which tick treats as not
                // purchased.
                if (https.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return result.toString();
                }

                is = https.getInputStream();
                // The charset is taken from the Content-Encoding header when the server sends one,
                // and is UTF-8 otherwise.
                isr = new InputStreamReader(is, https.getContentEncoding() != null ? https.getContentEncoding() : "UTF-8");
                br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is given back its "\n", which tick splits on.
                    result.append(line + "\n");
                }
            } catch (IOException e) {
                // 通信エラー時は空文字列を返す
                result.setLength(0);
            } catch (NoSuchAlgorithmException e) {
                result.setLength(0);
            } catch (KeyManagementException e) {
                result.setLength(0);
            } finally {
                // Cleanup runs on every path, including the early return for a non-200 status.
                if (https != null) {
                    https.disconnect();
                }
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            return result.toString();
        }

        /**
         * 実行後処理
         */
        protected void onPostExecute(String result) {
            // Stores the body for tick; finish is set last, after result.
            this.result = result;
            finish = true;
        }

        /**
         * キャンセル時処理
         */
        @Override
        protected void onCancelled() {
            finish = true;
        }

        /**
         * 認証用HTTPS通信URLConnection 証明書を無視するトラストマネージャを登録
         *
         * @param url 認証サーバURL
         * @return HttpsURLConnection URLコネクション
         * @throws IOException              URLエラー
         * @throws NoSuchAlgorithmException SSLContextエラー
         * @throws KeyManagementException   SSLContextエラー
         */
        private HttpsURLConnection makeOreOreHttpsURLConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            // ホスト名も証明書も検証しない接続を作る
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;// どんなホスト名でもＯＫ
                }
            });
            TrustManager[] trustManager = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {// なにもしねぇ
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {// なにもしねぇ
                        }
                    }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManager, new SecureRandom());
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            return httpsURLConnection;
        }
    }
}
