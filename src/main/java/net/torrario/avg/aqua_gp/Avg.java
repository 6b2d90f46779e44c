/*
 * Runs a script-driven game inside one Android Activity. After runtime permissions and a storage
 * step are done, it builds every subsystem once and then drives them all from a self-reposting
 * Handler tick, which runs about every 5 ms. The integer `phase` is the shared state machine.
 * `tick()` dispatches on it to script loading, script execution, waits, title menu, save/load,
 * choices, maps, staff roll and failure dialogs, and each handler sets the next phase. Lifecycle
 * callbacks stop and restart the loop, save global data and pause or resume BGM. Touch and key
 * input feed `TKey`, and a two-finger release toggles the game menu through delayed messages on
 * the same handler.
 */
package net.torrario.avg.aqua_gp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One Activity instance owns every subsystem. Other classes reach it by casting their Context, as
 * `avg(Context)` does.
 */
public class Avg extends Activity {
    /**
     * `what` code of the repeating tick message. Any other code that reaches the handler is passed
     * to `MultiTouchMenu`.
     */
    private static final int MESSAGE_WHAT = 100;
    /**
     * Posted 100 ms after a two-finger release to show or hide the game menu.
     */
    private static final int MESSAGE_MT_MENU = 101;
    /**
     * Posted 500 ms after a two-finger release to end the window in which touches are discarded.
     */
    private static final int MESSAGE_MT_MENUWAIT = 102;
    /**
     * Delay in milliseconds between ticks, unless `nowait` asks for an immediate repost.
     */
    private static final int REPEAT_INTERVAL = 5;

    private Context context;
    private boolean isRestart = false;
    /**
     * Set only by `avgFinish()`. It makes `onDestroy()` call `System.exit(0)`, so the whole
     * process ends instead of just the Activity.
     */
    private boolean finishFlag = false;
    /**
     * True while the tick loop should keep reposting itself. `onResume` posts the first message
     * only when this is false, so a second loop is never started. `onPause` clears it, so the next
     * delivered tick does not repost.
     */
    private boolean isRepeat = false;
    /**
     * False until `initialize()` has run on a tick. Lifecycle callbacks skip subsystem cleanup
     * while it is false, because those fields are still null.
     */
    private boolean flagInitialize;
    /**
     * Gates the tick loop. Until it is true, each tick only advances `askPermission()`.
     */
    private boolean flagPermission;
    /**
     * Checked in this order by `askPermission()`, one entry per tick.
     */
    static final String permissions[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Index of the next entry in `permissions` to check. It is advanced before the request is
     * made, so a granted request resumes with the following entry.
     */
    private int permissionsIndex;
    /**
     * Permission step state. 0 starts the walk and 1 checks the next entry. 2 and 10 wait for the
     * system result or the explanation dialog. -1 means denied. `askPermission` does nothing for
     * any value other than 0 and 1.
     */
    private int modePermission;

    public Typeface typeface;
    private int bgmCount;                            // BGMが再生されていたらループ回数
    private String bgmFilename;                        // BGMが再生されていたらファイル名

    /**
     * When true, the next tick is posted with zero delay, and the flag is cleared right after that
     * repost. `tickScript` sets it on every tick while skipping, so skipped text runs as fast as
     * the main thread allows.
     */
    public boolean nowait;
    public boolean debugFlag;
    private boolean autoFlag;
    private boolean skipFlag;
    private boolean useSelectFlag;
    private boolean memorymodeFlag;

    private boolean gamemenuEnabled;
    private boolean saveDisabled;
    public boolean storePackageFlag;

    /**
     * `SystemClock.uptimeMillis()` snapshot taken once per tick and passed to the script tick and
     * delay processing.
     */
    public long currentTime;
    /**
     * Wall-clock time at which the current key wait began. Auto mode measures its delay from here.
     */
    private long autoTimer;
    /**
     * Current state of the dispatch in `tick()`. It is set by the phase handlers and by subsystems
     * through `setPhase`.
     */
    private int phase;
    /**
     * Phase to resume after `PScriptWaitedToRead`, once HTTP reports no error.
     */
    private int phaseStack;

    /**
     * Script file and optional label read by `memoryStartScript()` when entering
     * `PScriptMemoryStart`.
     */
    public String memoryScriptFile;
    public String memoryLabelName;
    /**
     * Set when global save data failed to load. `onPause` then skips `saveGlobalData()`, so the
     * failed state is not written back.
     */
    public boolean notSaveFinish = false;

    /**
     * True while the message window has been hidden by the up key. While it is set, phase dispatch
     * and skip/auto key handling pause.
     */
    private boolean mesOffFlag;

    /**
     * Taken from the storage "setting" file. When true, `initialize()` skips `loadInitialScript()`
     * and goes straight to the title menu.
     */
    public boolean initskip = false;

    public TKagEx tKagEx;
    public TAuthentication tAuthentication;
    public THttp tHttp;
    public THttp2 tHttp2;
    public THttps tHttps;
    public TLog tlog;
    public TConfig tconfig;
    public TCanvasDelta tCanvasDelta;
    public TGameMenuBeta tGameMenuBeta;
    public TCgMode tcgmode;
    public TBgmMode tbgmmode;
    public TMemoryMode tmemorymode;
    public TKey tKey;
    private GestureDetector gestureDetector;
    public TMovie tmovie;
    public TGeneralMap tGeneralMap;

    public TMediaPlayer tmediaplayer;
    public TTitleMenu ttitlemenu;
    public TMessage tMessage;
    public TScript tScript;
    public GlobalData globaldata;
    public LocalData localdata;
    public TStorage tstorage;
    public TSaveLoad tSaveLoad;
    public TSelect tSelect;
    public TStaffRoll tStaffRoll;
    public TMap tMap;

    public ProgressDialog progressDialog;

    FrameLayout frameLayout;
    public TScreenStatus tScreenStatus;
    public TDebug tDebug;
    public AlbumData albumdata;
    public TDownloadFiles tdownloadfiles;
    public TDownloadFiles2 tDownloadFiles2;
    private TStorageChange tStorageChange;

    /**
     * Plain cast. It throws `ClassCastException` for any Context that is not this Activity.
     */
    public static Avg avg(Context context) { return (Avg)context; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        LogUtil.log("onCreate()");

        setRequestedOrientation((android.os.Build.VERSION.SDK_INT >= 9) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The fullscreen flag is added only when `TCanvas.adjustKindle()` returns false.
        if (!TCanvas.adjustKindle())
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before any content view is attached. The content view is added later, inside
        // `initialize()`, through `addContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Loads the saved or device-derived hide preference. In multi-window mode it is overridden
        // to visible for this run only, because only `settings` is changed and nothing is saved.
        navigationbar.load();
        settings.navigationBarHide = navigationbar.hide;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode())
                settings.navigationBarHide = false;
        }
        hideNavigationBar();
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Keeps the display awake while the game is in the foreground, since play can go long
        // stretches without touches.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created early because `initialize()` reads the drawable size from `tCanvasDelta`, and
        // `doSomething()` polls `tStorageChange` before initialization.
        tCanvasDelta = new TCanvasDelta(this);
        tStorageChange = new TStorageChange(this);

        // Resets the gates so the first ticks go through the permission step.
        flagInitialize = false;
        flagPermission = false;
        modePermission = 0;
        LogUtil.log("onCreate() end");
    }

    /**
     * Called once per tick while `flagPermission` is false. Trace for API 23–28: tick 1 sets mode
     * 0→1 and index 0. Tick 2 checks WRITE; if it is missing, the explanation dialog shows and
     * sets mode 10. After a grant the mode returns to 1 and the next tick checks READ. Once the
     * index reaches 2, the next tick sets `flagPermission`. Outside API 23–28 the step passes at
     * once.
     */
    private void askPermission() {
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            String permission;
            switch (modePermission) {
                case 0:
                    modePermission++;
                    permissionsIndex = 0;
                    break;
                case 1:
                    // An already granted permission only advances the index, so the next tick
                    // checks the next entry.
                    if (permissionsIndex < permissions.length) {
                        permission = permissions[permissionsIndex];
                        permissionsIndex++;
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            // WRITE is explained in a dialog before it is requested. Any other
                            // permission is requested directly, and incrementing the mode to 2
                            // parks the step until the result arrives.
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                permissionMessageDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, "【ストレージ】\n本アプリでゲームデータの追加ダウンロードおよびセーブデータの保存に使用します。");
                            } else {
                                requestPermissions(new String[]{permission}, 1);
                                modePermission++;
                            }
                        }
                    } else
                        flagPermission = true;
                    break;
                default:
                    break;
            }
        } else {
            flagPermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    modePermission = 1;
                } else {
                    insufficientAuthority();
                }
            } else {
                insufficientAuthority();
            }
        }
    }

    /**
     * Mode -1 stops `askPermission` for good. Both OK and cancel finish the Activity, and until
     * then the tick loop keeps calling a permission step that does nothing.
     */
    private void insufficientAuthority() {
        modePermission = -1;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.ic_warning)
                .setMessage("ゲームを実行するための権限が得られませんでした")
                .setPositiveButton("OK", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
    }

    /**
     * Mode 10 is set before the dialog shows, so ticks idle while it is up. OK requests the
     * permission and sets mode 2 to wait for `onRequestPermissionsResult`. Back cancels and ends
     * in `insufficientAuthority()`.
     */
    private void permissionMessageDialog(String permission, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("権限の許可が必要です")
                .setIcon(R.drawable.icon)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{permission}, 1);
                        modePermission = 2;
                    }
                })
                .setOnCancelListener(dialog -> insufficientAuthority())
                .create();
        // Touches outside the dialog do not dismiss it, so only OK or back leave it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Looked up in `onShow`, because the message TextView is created only when the
                // dialog is shown.
                TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                }
            }
        });
        modePermission = 10;
        alertDialog.show();
    }

    /**
     * Runs once, from `doSomething()`, after the permission and storage steps. Order matters here.
     * `tScreenStatus` must exist before `readSetting()` writes the canvas size into it.
     * `readSetting()` must run before the flag sizes and scaling math read `settings`. The
     * subsystems are created before `frameLayout` is attached, and global data is loaded before
     * volumes and the first script. It ends by setting `flagInitialize`.
     */
    private void initialize() {
        String nameStr[];
        // Builds a 16-character key from the package name by joining the first four dot-separated
        // parts in reverse order. For example, "a.bb.ccc.dddd" gives "ddddcccbba" (10 characters).
        // The fourth part is then appended once, giving "ddddcccbbadddd" (14), which stays under
        // 16 because only one append is done. Longer results are cut to 16.
        nameStr = this.getPackageName().split("\\.");
        if (nameStr != null && nameStr.length >= 4) {
            settings.imei = nameStr[3] + nameStr[2] + nameStr[1] + nameStr[0];
            if (settings.imei.length() < 16) settings.imei += nameStr[3];
            if (settings.imei.length() > 16) settings.imei = settings.imei.substring(0, 16);
        } else {
            // Fallback key for package names with fewer than four parts.
            settings.imei = "savedata0keycode";
        }

        // 隣り合う2文字を入れ替えて0x5dでXORする
        String imei = settings.imei;
        // An odd length is padded with '{' so every character has a partner. For example, "ab"
        // becomes ('b' ^ 0x5d, 'a' ^ 0x5d).
        if ((imei.length() & 1) == 1) imei += "{";
        char encoded[] = new char[imei.length()];
        for (int i = 0; i < imei.length(); i += 2) {
            encoded[i + 0] = (char) (imei.charAt(i + 1) ^ 0x5d);
            encoded[i + 1] = (char) (imei.charAt(i + 0) ^ 0x5d);
        }
        settings.imeienc = new String(encoded);

        frameLayout = new FrameLayout(this);
        tScreenStatus = new TScreenStatus();

        // Fills `settings` and the canvas size in `tScreenStatus` from the bundled XML. Everything
        // below depends on those values.
        readSetting();

        ((Avg) context).authentication.load();
        // When no authentication URL is configured, the game is marked as bought and the flag is
        // saved.
        if (settings.authenticationURL == null || settings.authenticationURL.equals("")) {
            ((Avg) context).authentication.bought = true;
            ((Avg) context).authentication.save();
        }

        // Flag array sizes come from the XML settings. The two local flag sizes are added together
        // into one local buffer.
        globaldata = new GlobalData(settings.imeienc,
                settings.globalFlagSize, settings.selectFlagSize, settings.albumFlagSize,
                settings.memoryFlagSize, settings.kidokuFlagSize, TTitleMenu.MenuBufferCount);
        localdata = new LocalData(
                this, settings.imeienc, settings.localFlagSize + settings.localFlagSize2);

        storePackageFlag = false;
        globaldata.environment.setStoreMode(0);

        // 描画領域のサイズを得る
        int width = tCanvasDelta.getWidth();
        int height = tCanvasDelta.getHeight();

        tScreenStatus.screenWidth = width;
        tScreenStatus.screenHeight = height;

        // 画面サイズ
        tScreenStatus.wide = (tScreenStatus.canvasHeight / 3 * 4 != tScreenStatus.canvasWidth); // 4:3よりワイドかチェック
        // Fits the canvas inside the screen, keeping its aspect ratio. It scales by height first
        // and falls back to width if that overflows. Example: a 2400×1080 area with a 1280×720
        // canvas gives a scale of 1.5 and a 1920×1080 surface at left 240, top 0. A 1280×1000 area
        // gives 1.389, whose width of 1777 overflows, so the scale becomes 1.0 with left 0, top
        // 140.
        tScreenStatus.magnification = (float) height / tScreenStatus.canvasHeight;
        if ((int) (tScreenStatus.canvasWidth * tScreenStatus.magnification) > width)
            tScreenStatus.magnification = (float) width / tScreenStatus.canvasWidth;
        tScreenStatus.surfaceWidth = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification);
        tScreenStatus.surfaceHeight = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification);
        tScreenStatus.left = (width - tScreenStatus.surfaceWidth) / 2;
        tScreenStatus.top = (height - tScreenStatus.surfaceHeight) / 2;

        tScreenStatus.density = getResources().getDisplayMetrics().density;
        tScreenStatus.densityDpi = getResources().getDisplayMetrics().densityDpi;
        tScreenStatus.screenLayout = getResources().getConfiguration().screenLayout;

        tScreenStatus.smallestScreenWidthDp = 0;
        if (android.os.Build.VERSION.SDK_INT >= 13)
            tScreenStatus.smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;

        tScreenStatus.multiWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tScreenStatus.multiWindow = isInMultiWindowMode();
            if (tScreenStatus.multiWindow) {
                Toast.makeText(this, "本アプリはマルチウィンドウで正常動作しない場合がございます。\nご了承ください。", Toast.LENGTH_SHORT).show();
            }
        }

        tScreenStatus.navigationBarHide = settings.navigationBarHide;
        // Pixels of the display height not covered by the canvas view, such as a visible
        // navigation bar.
        tScreenStatus.barSize = getResources().getDisplayMetrics().heightPixels - tCanvasDelta.getHeight();

        LogUtil.log("displayMetrics.heightPixels:" + height);
        LogUtil.log("tScreenStatus.canvasHeight:" + tScreenStatus.canvasHeight);
        LogUtil.log("tScreenStatus.magnification:" + tScreenStatus.magnification);
        LogUtil.log("tScreenStatus.surfaceWidth:" + tScreenStatus.surfaceWidth);
        LogUtil.log("tScreenStatus.surfaceHeight:" + tScreenStatus.surfaceHeight);
        LogUtil.log("tScreenStatus.left:" + tScreenStatus.left);
        LogUtil.log("tScreenStatus.top:" + tScreenStatus.top);

        // Sets `typeface` before the subsystems below are constructed.
        loadFont();

        tstorage = new TStorage(this, settings.storagePath);

        albumdata = new AlbumData(this);
        tCanvasDelta.initialize();
        // Subsystems share `frameLayout` and `tScreenStatus`, so both must be ready before this
        // point.
        tlog = new TLog(this, frameLayout, tScreenStatus);
        tconfig = new TConfig(this, frameLayout, tScreenStatus);
        tcgmode = new TCgMode(this, frameLayout, tScreenStatus);
        tbgmmode = new TBgmMode(this, frameLayout, tScreenStatus);
        tmemorymode = new TMemoryMode(this, frameLayout, tScreenStatus);
        tHttp = new THttp(this, frameLayout);
        tHttp2 = new THttp2(this, frameLayout);
        tHttps = new THttps(this);
        tKey = new TKey(tScreenStatus);
        // `tKey` is also the gesture listener, so `onTouchEvent` feeds it both raw events and
        // detected gestures.
        gestureDetector = new GestureDetector(this, tKey);
        tmovie = new TMovie(this, frameLayout, tScreenStatus);
        tmediaplayer = new TMediaPlayer(this);
        // Starting phase. It may be overwritten below by a global data failure or by `initskip`.
        phase = TStatus.PScriptStart;
        ttitlemenu = new TTitleMenu(this);
        tMessage = new TMessage(this, tScreenStatus);
        tScript = new TScript(this);
        tSaveLoad = new TSaveLoad(this, tScreenStatus, frameLayout);
        tSelect = new TSelect(this);
        tStaffRoll = new TStaffRoll(this, settings.staffRollColor);
        tMap = new TMap(this);
        tGeneralMap = new TGeneralMap(this);

        tCanvasDelta.initializeIconView();

        // ダウンロード準備
        tDownloadFiles2 = new TDownloadFiles2(this);
        tAuthentication = new TAuthentication(this);

        // Attached after all subsystems have added their views to the layout.
        addContentView(frameLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // デバッグファイルを確認
        if (tstorage.checkFile("testfile")) {
            debugFlag = true;
            tDebug = new TDebug(context, frameLayout);
            tDebug.showTextView();
            tDebug.showTextView2();
        }

        // Optional key=value overrides. Lines that do not split into exactly two parts, including
        // values that contain '=', are skipped. Unknown keys are ignored. For "bought", only the
        // exact strings "true" and "false" change the saved state.
        if (tstorage.checkFile("setting")) {
            List<String> list = tstorage.loadTextSub(tstorage.getStorage("setting"));
            for (int i = 0; i < list.size(); i++) {
                String[] s = list.get(i).split("=");
                if (s.length != 2) {
                    continue;
                } else if ("debug".equals(s[0])) {
                    if ("true".equals(s[1])) {
                        debugFlag = true;
                        if (tDebug == null) {
                            tDebug = new TDebug(context, frameLayout);
                            tDebug.showTextView();
                            tDebug.showTextView2();
                        }
                    }
                } else if ("url".equals(s[0])) {
                    // ダウンロードURLの設定
                    settings.serverURL = s[1];
                } else if ("cgi".equals(s[0])) {
                    // ダウンロードCGIの設定
                    settings.serverCgi = s[1];
                } else if ("downloaddisabled".equals(s[0])) {
                    settings.downloadDisabled = "true".equals(s[1]);
                } else if ("bought".equals(s[0])) {
                    if ("true".equals(s[1])) {
                        ((Avg) context).authentication.bought = true;
                        ((Avg) context).authentication.save();
                    } else if ("false".equals(s[1])) {
                        ((Avg) context).authentication.bought = false;
                        ((Avg) context).authentication.save();
                    }
                } else if ("initskip".equals(s[0])) {
                    initskip = "true".equals(s[1]);
                }
            }
        }

        tGameMenuBeta = new TGameMenuBeta(this);

        // グローバルデータ読み込み
        if (!tstorage.loadGlobalData()) {
            phase = TStatus.PGlobalSavedataFail;
            notSaveFinish = true;
        }
        if (!storePackageFlag)
            globaldata.environment.setStoreMode(0);

        if (phase != TStatus.PGlobalSavedataFail)
            tstorage.saveGlobalData();

        ((Avg) context).tmediaplayer.setVolume(0, globaldata.environment.getBGMVolume());
        ((Avg) context).tmediaplayer.setVolume(1, globaldata.environment.getSEVolume());
        ((Avg) context).tmediaplayer.setVolume(2, globaldata.environment.getSEVolume());
        ((Avg) context).tmediaplayer.setVolume(3, globaldata.environment.getSEVolume());
        ((Avg) context).tmediaplayer.setVolume(4, globaldata.environment.getSEVolume());
        ((Avg) context).tmediaplayer.setVolume(5, globaldata.environment.getVoiceVolume());

        if (!initskip) {
            tScript.loadInitialScript();
        } else {
            phase = TStatus.PTitleStart;
        }
        flagInitialize = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.log("onRestart()");
        isRestart = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.log("onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("onResume()");
        hideNavigationBar();
        if (flagInitialize) {
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
            if (bgmFilename != null) {
                tmediaplayer.play(0, bgmFilename, false, bgmCount);
            }
            tGameMenuBeta.onResume();
        }
        // Prevents a second repeating loop if the Activity resumes while a tick message from the
        // old loop is still queued.
        if (!isRepeat) {
            isRepeat = true;
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
        }
        isRestart = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log("onPause()");
        isRepeat = false;
        mtmenu.removeMultiTouchMenuMessage();
        if (flagInitialize) {
            if (!notSaveFinish) {
                tstorage.saveGlobalData();
            }
            tmovie.stop();
            // Read before `stopall(false)` so `onResume` can restart the same track.
            bgmFilename = tmediaplayer.getFilenamePlayingBGM();
            bgmCount = tmediaplayer.getCountPlayingBGM();
            tmediaplayer.stopall(false);
            tstorage.destroy();
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.log("onStop()");
        if (flagInitialize) {
            tmovie.stop();
            tmediaplayer.stopall(false);
            tstorage.destroy();
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.log("onDestroy()");
        if (flagInitialize) {
            tmovie.destroy();
            tmovie = null;
            tmediaplayer.stopall(false);
            tstorage.destroy();
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
        File filesDir = new File(getCacheDir(), "screenshots");
        File[] files = filesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (finishFlag) {
            System.exit(0);
        }
    }

    /**
     * Walks a view tree depth-first and drops image, progress, thumb and background drawables.
     * `ImageButton` is tested before `ImageView` because it is a subclass of it.
     */
    public static final void cleanupView(View root) {
        if (root instanceof ImageButton) {
            LogUtil.log("ImageButton");
            ((ImageButton) root).setImageDrawable(null);
        }
        else if (root instanceof ImageView) {
            LogUtil.log("ImageView");
            ((ImageView) root).setImageDrawable(null);
        }
        else if (root instanceof SeekBar) {
            LogUtil.log("SeekBar");
            ((SeekBar) root).setProgressDrawable(null);
            ((SeekBar) root).setThumb(null);
        }
        root.setBackgroundDrawable(null);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                LogUtil.log("i:" + i);
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    @SuppressLint ("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what != MESSAGE_WHAT) {
                mtmenu.multiTouchMessage(message);
                return;
            }
            if (isRepeat) {
                mtmenu.multiTouchWaitMessage();
                doSomething();
                Message msg = handler.obtainMessage(MESSAGE_WHAT);
                if (msg == null) {
                    msg = new Message();
                    msg.what = MESSAGE_MT_MENU;
                }
                // `nowait` applies to one repost only.
                handler.sendMessageDelayed(msg, nowait ? 0 : REPEAT_INTERVAL);
                nowait = false;
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Gates come first, one per tick: permission, then storage, then one-time initialization. Once
     * past them, the HTTP helpers, authentication and movie each get first claim on the tick, and
     * a true return skips the game tick, script delays, media and canvas for that tick.
     */
    private void doSomething() {
        if (!flagPermission) {
            askPermission();
            return;
        }
        // Until `isChanging()` reports true, every tick calls `change()` and ends here.
        if (!tStorageChange.isChanging()) {
            tStorageChange.change();
            return;
        }
        if (!flagInitialize) {
            initialize();
        }

        currentTime = SystemClock.uptimeMillis();

        if (tHttp.tick(phase)) {
            return;
        }
        if (tHttp2.tick()) {
            return;
        }
        if (tHttps.tick()) {
            return;
        }
        if (tAuthentication.tick()) {
            return;
        }

        // `tmovie` is null after `onDestroy`.
        if (tmovie != null && tmovie.tick()) {
            return;
        }

        tick();
        tScript.tickDelay(currentTime);
        if (tDebug != null) tDebug.statusRender();
        tmediaplayer.tick();
        tCanvasDelta.tick();
    }

    /**
     * Pending downloads take the whole tick. Otherwise it runs three stages in order: skip/auto
     * key handling, phase dispatch (paused during wipes), and the log and hide-window keys. Keys
     * consumed in an earlier stage are cleared, so a later stage does not see them.
     */
    private void tick() {
        if (tDownloadFiles2.tick())
            return;
        // Only in script phases from `PScriptInitialStart` up to but not including `PWaitLast`,
        // with the message window shown, config hidden and the game menu enabled. Right starts
        // skip, left starts auto and center cancels either one. Each consumes the key.
        if (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast && !isMesOffFlag() && (tconfig == null || tconfig.getVisible() != true) && isGameMenuEnabled()) {
            if (!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                setSkipFlag(true);
                setAutoFlag(false);
                tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                tKey.clear();
                tKey.clearKeyCode();
            }
            if (!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                setSkipFlag(false);
                setAutoFlag(true);
                tCanvasDelta.setIconMode(TCanvas.ModeAuto);
                tKey.clear();
                tKey.clearKeyCode();
            }
            if ((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                setSkipFlag(false);
                setAutoFlag(false);
                tCanvasDelta.setIconMode(TCanvas.ModeOff);
                tKey.clear();
                tKey.clearKeyCode();
            }
        }

        // No phase advances while a wipe is running. `tlog` and `tconfig` get the tick first, and
        // the phase handler runs only when both return false and the window is not hidden.
        if (!tCanvasDelta.isWipe()) {
            if (phase == TStatus.PDownloadFilesTick) {
                // When the download finishes, control returns to the phase it stored, and the
                // helper is dropped.
                if (!tdownloadfiles.tick()) {
                    phase = tdownloadfiles.getReturnPhase();
                    tdownloadfiles = null;
                }
            } else if (!tlog.tick() && !tconfig.tick() && !isMesOffFlag()) {
                // Exactly one handler runs per tick. Phases with no entry, such as
                // `PWaitedToDialog`, do nothing until a dialog callback or a subsystem changes
                // `phase`.
                if (phase == TStatus.PScriptInitialStart)
                    initialStartScript();
                else if (phase == TStatus.PScriptInitialStart1)
                    initialStartScript1();
                else if (phase == TStatus.PScriptLoadStart)
                    loadStartScript();
                else if (phase == TStatus.PScriptLoad)
                    loadScript();
                else if (phase == TStatus.PScriptMemoryStart)
                    memoryStartScript();
                else if (phase == TStatus.PScriptStart)
                    startScript();
                else if (phase == TStatus.PScriptWaitedToRead)
                    waitedReadScript();
                else if (phase == TStatus.PScriptTick)
                    tickScript(tKey);
                else if (phase == TStatus.PTitleStart) {
                    ttitlemenu.start(TTitleMenu.ModeNormal);
                    phase = TStatus.PTitleTick;
                } else if (phase == TStatus.PTitleMemoryModeReturn) {
                    ttitlemenu.start(TTitleMenu.ModeMemoryMode);
                    phase = TStatus.PTitleTick;
                } else if (phase == TStatus.PTitleTick)
                    ttitlemenu.tick(tKey);
                else if (phase == TStatus.PSaveLoadTick)
                    tSaveLoad.tick();
                else if (phase == TStatus.PSelectTick)
                    tSelect.tick(tKey);
                else if (phase == TStatus.PMapTick)
                    tMap.tick(tKey);
                else if (phase == TStatus.PMapEnd)
                    tMap.end();
                else if (phase == TStatus.PGeneralMapTick)
                    tGeneralMap.tick(tKey);
                else if (phase == TStatus.PGeneralMapEnd)
                    tGeneralMap.end();
                else if (phase == TStatus.PWaitTick)
                    tickWait(tKey);
                else if (phase == TStatus.PWait2Tick)
                    tickWait2(tKey);
                else if (phase == TStatus.PKeyWaitTick)
                    tickKeyWait(tKey);
                else if (phase == TStatus.PSEWaitTick)
                    tickSEWait(tKey);
                else if (phase == TStatus.PVoiceWaitTick)
                    tickVoiceWait(tKey);
                else if (phase == TStatus.PMessageRestart)
                    tMessage.restartMessage();
                else if (phase == TStatus.PMessageTick)
                    tMessage.tickMessage(tKey);
                else if (phase == TStatus.PMessageWait)
                    tMessage.tickMessageWait(tKey);
                else if (phase == TStatus.PStaffRollTick)
                    tStaffRoll.tick(tKey);
                else if (phase == 35)
                    authenticationWait();
                else if (phase == 36)
                    authenticationFailWait();
                else if (phase == TStatus.PGlobalSavedataFail)
                    globalSavedataFail();
                else if (phase == TStatus.PGlobalSavedataFailWait)
                    globalSavedataFailWait();
            }
        }

        // Down opens the backlog, but not while the game menu is busy, and the key is consumed
        // either way. Up hides the message window and sets mes-off. While mes-off is set, any
        // D-pad key shows the window again and is consumed.
        if ((tconfig == null || tconfig.getVisible() != true) && isGameMenuEnabled()) {
            if (!isMesOffFlag() && (phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast))) {
                if (!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (tGameMenuBeta == null || !tGameMenuBeta.isBusy()) {
                        tlog.show();
                    }
                    tKey.clear();
                    tKey.clearKeyCode();
                }
                if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (tMessage.meswin.getVisible()) {
                        setMesOffFlag(true);
                        tMessage.meswin.setVisible(false);
                    }
                    tKey.clear();
                    tKey.clearKeyCode();
                }
            } else if (isMesOffFlag()) {
                if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                        || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    setMesOffFlag(false);
                    tMessage.meswin.setVisible(true);
                    tKey.clear();
                    tKey.clearKeyCode();
                }
            }
        }
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Used before `PScriptWaitedToRead`, so `waitedReadScript` can resume this phase.
     */
    public void setPhaseStack() {
        phaseStack = phase;
    }

    /**
     * Resets per-play state: skip and auto, menus, maps, choices, staff roll, message window mode,
     * all audio, and the stored message, voice, log and camera. Layers and script delays are left
     * intact, and `cleanScript()` clears those too.
     */
    public void cleanScript2() {
        setSkipFlag(false);
        setAutoFlag(false);
        tCanvasDelta.setIconMode(TCanvas.ModeOff);
        setMesOffFlag(false);

        memorymodeFlag = false;
        tHttp.cancel(false);
        tMap.hide();
        tGeneralMap.hide();
        setGameMenuEnabled(false);
        setSaveDisabled(false);
        tStaffRoll.hide();
        tSelect.destroy();
        tMessage.meswin.setVisible(false);
        tMessage.meswin.setMode(TMessage.Message.ModeWindow);
        tMessage.meswin.setKeyWaitEx(false);
        tCanvasDelta.stopMessageWindowShake();

        tmediaplayer.stopall(true);

        localdata.script.setMessage("");
        localdata.script.setMessageMode(TMessage.Message.ModeWindow);
        localdata.script.setVoice(null);
        tlog.clear();
        tCanvasDelta.clearCamera();
    }

    /**
     * Full reset used before returning to the title. It also drops layers and pending script
     * delays and redraws.
     */
    public void cleanScript() {
        cleanScript2();
        tScript.clearDelay();
        tCanvasDelta.clearLayers();
        tCanvasDelta.invalidate();
    }

    /**
     * If the startup script cannot be loaded, everything is cleared and the game goes to the title
     * instead.
     */
    private void initialStartScript() {
        if (tScript.loadScript(settings.startupScript)) {
            phase = TStatus.PScriptStart;
        } else {
            // no file
            cleanScript();
            phase = TStatus.PTitleStart;
        }
    }

    /**
     * On a failed load this parks in `PScriptWaitedToRead` with this phase saved. When HTTP shows
     * no error, the same load is retried on a later tick.
     */
    private void initialStartScript1() {
        if (tScript.loadScript(settings.startupScript01)) {
            phase = TStatus.PScriptStart;
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

    /**
     * Restores a saved game. It loads the script from `getName2()` at the saved counter, then
     * restores the message window mode, font size and possibly its text, the BGM, layer order and
     * layers. It fades in over 500 ms, picks the next phase and enables the game menu. A failed
     * load parks in `PScriptWaitedToRead` and retries.
     */
    private void loadStartScript() {
        if (tScript.loadScript(localdata.script.getStatus().getName2())) {
            tScript.setScriptCounter(localdata.script.getStatus().getCounter());

            String message = null;
            int messageMode = localdata.script.getMessageMode();
            tMessage.meswin.setMode(messageMode);
            tMessage.meswin.clearString();
            tMessage.meswin.setFontSize(localdata.script.getFontSize());

            // Saved text is shown again only when `scriptLoadType` is 1 or the window is in novel
            // mode.
            if (settings.scriptLoadType == 1 || messageMode == TMessage.Message.ModeNovel) {
                message = localdata.script.getMessage();
                if (message != null) {
                    tMessage.meswin.setString(message);
                    tMessage.meswin.flashChar();
                    tMessage.meswin.setKeyWait2();
                }
            }

            // A null or empty saved BGM stops channel 0 instead.
            String fileName = localdata.script.getBGM();
            if (fileName != null && !fileName.equals("")) {
                tmediaplayer.play2(0, fileName, true, localdata.script.getBGMCount());
            } else
                tmediaplayer.stop(0, true);

            tCanvasDelta.clearLayers();
            // Each entry is "prefix:name1,name2". Every listed name gets the entry's list index as
            // its order, and the prefix is ignored. Example: "x:bg,chara" at index 2 gives
            // `setLayerOrder("bg", 2)` and `setLayerOrder("chara", 2)`. Entries without exactly
            // one colon are skipped.
            for (int ii = 0; ii < localdata.layerOrder.size(); ++ii) {
                String v[] = localdata.layerOrder.get(ii).split(":");
                if (v.length != 2)
                    continue;
                v = v[1].split(",");
                for (int jj = 0; jj < v.length; ++jj)
                    tCanvasDelta.setLayerOrder(v[jj], ii);
            }
            // Each saved layer is rebuilt from its parameter string. If `setParam` returns false,
            // that layer is left out.
            for (String key : localdata.layerMap.keySet()) {
                String value = localdata.layerMap.get(key);
                TImageDelta layer = new TImageDelta(this, key);
                if (layer.setParam(value))
                    tCanvasDelta.layerMap.put(key, layer);
            }

            tCanvasDelta.setWipe("fade", 500);
            tCanvasDelta.invalidate();

            // With load type 0, novel mode waits on the message and other modes resume the script.
            // With any other load type, a restored message waits and no message resumes the
            // script. Example: type 1, window mode and a non-null saved message go to
            // `PMessageWait`.
            if (settings.scriptLoadType == 0) {
                if (messageMode == TMessage.Message.ModeNovel) {
                    phase = TStatus.PMessageWait;
                } else {
                    phase = TStatus.PScriptTick;
                }
            } else {
                if (message != null) {
                    phase = TStatus.PMessageWait;
                } else {
                    phase = TStatus.PScriptTick;
                }
            }
            setGameMenuEnabled(true);
            tKey.clear();
            tKey.clearKeyCode();
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

    private void loadStartScript(byte[] base64, int screenshotSize) {
    }

    /**
     * Loads from `getName()`, where `loadStartScript` uses `getName2()`, and resumes at the saved
     * counter.
     */
    private void loadScript() {
        if (tScript.loadScript(localdata.script.getStatus().getName())) {
            tScript.setScriptCounter(localdata.script.getStatus().getCounter());
            phase = TStatus.PScriptTick;
            tKey.clear();
            tKey.clearKeyCode();
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

    /**
     * Enters recollection play. It loads the file, jumps to the label when one is given, and sets
     * `memorymodeFlag`, which `cleanScript2()` clears again.
     */
    private void memoryStartScript() {
        if (tScript.loadScript(memoryScriptFile)) {
            if (memoryLabelName != null)
                tScript.gotoLabelorFile(memoryLabelName);
            phase = TStatus.PScriptTick;
            memorymodeFlag = true;
            setGameMenuEnabled(true);
            tKey.clear();
            tKey.clearKeyCode();
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

    private void startScript() {
        setGameMenuEnabled(true);
        phase = TStatus.PScriptTick;
    }

    /**
     * Reached after a script load failed or is still loading. With no HTTP error, it returns to
     * the saved phase, which retries. Otherwise it parks in `PWaitedToDialog`, which has no
     * handler, until OK or cancel clears the script and goes to the title.
     */
    private void waitedReadScript() {
        if (tHttp.getErrorStatus() == 0) {
            phase = phaseStack;
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("タイトル画面に戻ります");
            dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int what) {
                    cleanScript();
                    phase = TStatus.PTitleStart;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    cleanScript();
                    phase = TStatus.PTitleStart;
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
            phase = TStatus.PWaitedToDialog;
        }
    }

    private boolean memoryStartScript(String targetLabel) {
        setGameMenuEnabled(true);
        return true;
    }

    /**
     * Does nothing while the game menu is busy or config or save/load is open. An
     * `ArrayIndexOutOfBoundsException` from the script stops skip and auto and shows the script
     * name and the analysed line, and the phase is left as it was. If the script started loading a
     * file, whatever phase it left is saved and the game waits in `PScriptWaitedToRead`.
     */
    private void tickScript(TKey key) {
        if (tGameMenuBeta != null && tGameMenuBeta.isBusy())
            return;
        if (tconfig != null && tconfig.getVisible())
            return;
        if (tSaveLoad != null && tSaveLoad.getVisible())
            return;

        try {
            tScript.tick(currentTime);
        } catch (ArrayIndexOutOfBoundsException e) {
            setSkipFlag(false);
            setAutoFlag(false);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("ArrayIndexOutOfBoundsException\n" + localdata.script.getStatus().getName() + ":" + tScript.analysedScript);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int what) {
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                }
            });
            dialog.setCancelable(false);
            dialog.create().show();
        }
        if (tScript.isLoading()) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
        if (isSkip())
            nowait = true;
    }

    public void setInitScriptTick() {
        phase = TStatus.PScriptTick;
    }

    /**
     * The wait ends when effects are off, when skipping, when the timer has passed or on center.
     * The timer is compared with wall-clock time, not with `currentTime`.
     */
    private void tickWait(TKey key) {
        if (!globaldata.environment.getEffectMode() || isSkip() || tScript.scriptWaitTimer <= System.currentTimeMillis() || key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            key.clearKeyCode();
        }
    }

    /**
     * Unlike `tickWait`, this ignores the effect setting and skip, so only time or center end it.
     */
    private void tickWait2(TKey key) {
        if (tScript.scriptWaitTimer <= System.currentTimeMillis() || key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            key.clearKeyCode();
        }
    }

    public void startKeyWait() {
        autoTimer = System.currentTimeMillis();
        phase = TStatus.PKeyWaitTick;
    }

    /**
     * Auto advances after (2 − auto speed) × 1000 ms, measured from `startKeyWait()`, and only
     * once no voice is playing. For example, an auto speed of 1 gives 1000 ms. Center or skip
     * advances at once, cutting off the voice and consuming the key.
     */
    private void tickKeyWait(TKey key) {
        if (isAuto() && autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis() && !tmediaplayer.isPlayingVoice()) {
            localdata.script.setVoice(null);
            tMessage.meswin.setKeyWaitEx(false);
            setInitScriptTick();
        }
        if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingVoice())
                tmediaplayer.stopVoice(false);
            localdata.script.setVoice(null);
            tMessage.meswin.setKeyWaitEx(false);
            setInitScriptTick();
            tKey.clear();
            tKey.clearKeyCode();
        }
    }

    /**
     * Clears the key code so an earlier press does not end the wait on its first tick.
     */
    public void startSEWait() {
        phase = TStatus.PSEWaitTick;
        tKey.clearKeyCode();
    }

    /**
     * Has an effect only on API 19+ and only when hiding is configured, so a visible-by-setting
     * bar is left alone.
     */
    public void showNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (settings.navigationBarHide)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Sticky immersive mode lets a swipe reveal the bars briefly. It is reapplied on resume and
     * whenever window focus returns.
     */
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (settings.navigationBarHide)
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Ends once the sound effect finishes, or early on center or skip, which stops the effect.
     */
    private void tickSEWait(TKey key) {

        if (!tmediaplayer.isPlayingSE()) {
            setInitScriptTick();
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingSE())
                tmediaplayer.stopSE(false);
            setInitScriptTick();
        }
    }

    public void startVoiceWait() {
        phase = TStatus.PVoiceWaitTick;
        tKey.clearKeyCode();
    }

    /**
     * Ends once the voice finishes, or early on center or skip, which stops the voice.
     */
    private void tickVoiceWait(TKey key) {

        if (!tmediaplayer.isPlayingVoice()) {
            setInitScriptTick();
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingVoice())
                tmediaplayer.stopVoice(false);
            setInitScriptTick();
        }
    }

    private void authenticationWait() {
        if (((Avg) context).authentication.bought) {
            phase = 46;
        } else {
            phase = 46;
        }
    }

    private void authenticationFailWait() {
    }

    private void globalSavedataFailWait() {
    }

    /**
     * Skip and auto are exclusive. Turning one on turns the other off, and turning one off leaves
     * the other as it is.
     */
    public void setSkipFlag(boolean flag) {
        skipFlag = flag;
        if (skipFlag) {
            autoFlag = false;
        }
    }

    public boolean getSkipFlag() {
        return skipFlag;
    }

    /**
     * Also true while `TKey` reports a long press or long move, so holding a finger skips without
     * changing `skipFlag`.
     */
    public boolean isSkip() {
        return skipFlag || tKey.getStatus() == TKey.S_LongPress || tKey.getStatus() == TKey.S_LongMove;
    }

    public void setAutoFlag(boolean flag) {
        autoFlag = flag;
        if (autoFlag) {
            skipFlag = false;
        }
    }

    public boolean getAutoFlag() {
        return autoFlag;
    }

    public boolean isAuto() {
        return autoFlag;
    }

    public boolean isSelectFlag() {
        return useSelectFlag;
    }

    public boolean isMemorymodeFlag() {
        return memorymodeFlag;
    }

    public void setGameMenuEnabled(boolean enabled) {
        gamemenuEnabled = enabled;
    }

    public boolean isGameMenuEnabled() {
        return gamemenuEnabled;
    }

    public void setSaveDisabled(boolean disabled) {
        saveDisabled = disabled;
    }

    public boolean getSaveDisabled() {
        return saveDisabled;
    }

    /**
     * The icon is updated only in script phases, up to and including `PWaitLast`. Showing the
     * window again restores the skip or auto icon; if neither is on, the icon is left unchanged.
     */
    public void setMesOffFlag(boolean flag) {
        mesOffFlag = flag;
        if (phase >= TStatus.PScriptInitialStart && phase <= TStatus.PWaitLast) {
            if (!mesOffFlag) {
                if (getSkipFlag()) tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                else if (getAutoFlag()) tCanvasDelta.setIconMode(TCanvas.ModeAuto);
            } else {
                tCanvasDelta.setIconMode(TCanvas.ModeOff);
            }
        }
    }

    public boolean isMesOffFlag() {
        return mesOffFlag;
    }

    /**
     * Set by `onKeyDown` when back closed an overlay, so the matching `onKeyUp` does not also
     * close the menu or ask to quit.
     */
    private boolean backKeyFlag = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                return false;
            else
                return true;
        }
        backKeyFlag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyFlag = true;
            if (tDebug != null && tDebug.getVisibility()) {
                tDebug.back();
                return false;
            } else if (tlog != null && tlog.getVisible()) {
                tlog.hide();
                return false;
            } else if (tconfig != null && tconfig.getVisible()) {
                tconfig.hide();
                return false;
            } else if (tSaveLoad != null && tSaveLoad.getVisible()) {
                tSaveLoad.hide();
                return false;
            } else if (tmovie != null && tmovie.isPlaying()) {
                tmovie.stop();
                return false;
            } else {
                backKeyFlag = false;
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyFlag) {
            // 長押しは無視する
            long delta = event.getEventTime() - event.getDownTime();
            if (delta >= 500) return false;
            // ゲームメニュが表示されていたら戻る
            if (tGameMenuBeta != null && tGameMenuBeta.isShow()) {
                tGameMenuBeta.hide();
                hideNavigationBar();
                return false;
            }
            // タイトル画面だったら選択メニュに戻る
            if (phase == TStatus.PTitleTick) {
                tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
                return false;
            }
            // それ以外は終了確認
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("ゲームを終了しますか");
            dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    avgFinish();
                }
            });
            dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointerCount = event.getPointerCount();

        for (int ii = 0; ii < pointerCount; ++ii) {
            if (event.getX(ii) < 0) {
                return false;
            }
        }

        if (tGameMenuBeta != null) {
            if (tGameMenuBeta.isShow()) {
                tGameMenuBeta.hide();
                return true;
            } else if (tGameMenuBeta.isBusy()) {
                return true;
            }
        }

        // 2本指で離したらゲームメニューを開く
        if (action == MotionEvent.ACTION_POINTER_UP && pointerCount == 2) {
            for (int ii = 0; ii < pointerCount; ++ii) {
                if (event.getX(ii) < 0) {
                    return true;
                }
            }
            mtmenu.openMultiTouchMenu();
            return true;
        }

        if (pointerCount >= 2)
            return true;

        gestureDetector.onTouchEvent(event);
        tKey.onTouchEvent(event);
        return true;
    }

    MultiTouchMenu mtmenu = new MultiTouchMenu();

    /**
     * `openMultiTouchMenu` posts `MESSAGE_MT_MENU` at 100 ms to toggle the menu and
     * `MESSAGE_MT_MENUWAIT` at 500 ms to end suppression. While `multitouch` is true, each tick
     * clears `TKey`, so fingers left from the gesture do not count as taps. The flag also drops
     * once neither message is pending, for example after `onPause` removed them.
     */
    class MultiTouchMenu {
        private boolean multitouch = false;

        private void multiTouchMessage(Message message) {
            if (message.what == MESSAGE_MT_MENU) {
                // Shows the menu when it is allowed to, otherwise hides it if it is already shown.
                if (tGameMenuBeta.canShow()) {
                    tGameMenuBeta.show();
                } else if (tGameMenuBeta.isShow()) {
                    tGameMenuBeta.hide();
                }
            } else if (message.what == MESSAGE_MT_MENUWAIT) {
                multitouch = false;
            }
        }

        private void multiTouchWaitMessage() {
            if (multitouch) {
                tKey.clear();
                tKey.clearKeyCode();
                if (!isMultiTouchMessage()) {
                    multitouch = false;
                }
            }
        }

        private boolean isMultiTouchMessage() {
            boolean hasMessage = false;
            hasMessage |= handler.hasMessages(MESSAGE_MT_MENUWAIT);
            hasMessage |= handler.hasMessages(MESSAGE_MT_MENU);
            return hasMessage;
        }

        private void openMultiTouchMenu() {
            // A new gesture is ignored only when a toggle is still pending and the menu is busy.
            if (isMultiTouchMessage() && tGameMenuBeta != null && tGameMenuBeta.isBusy()) {
                return;
            }
            multitouch = true;
            Message msg = handler.obtainMessage(MESSAGE_MT_MENU);
            if (msg == null) {
                msg = new Message();
                msg.what = MESSAGE_MT_MENU;
            }
            handler.sendMessageDelayed(msg, 100);
            msg = handler.obtainMessage(MESSAGE_MT_MENUWAIT);
            if (msg == null) {
                msg = new Message();
                msg.what = MESSAGE_MT_MENUWAIT;
            }
            handler.sendMessageDelayed(msg, 500);
        }

        private void removeMultiTouchMenuMessage() {
            handler.removeMessages(MESSAGE_MT_MENU);
            handler.removeMessages(MESSAGE_MT_MENUWAIT);
        }
    }

    /**
     * Integer division treats any button whose top edge is 0–63 px as the quit button. For
     * example, top 40 gives 0 and finishes, while top 64 gives 1 and does nothing.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // ボタンで処理の振り分け
            if (((Button) view).getTop() / 64 == 0) {
                avgFinish(); // 終了
            }
        }
    }


    /**
     * `getApplicationInfo` throws `NameNotFoundException` for unknown packages, which is mapped to
     * false.
     */
    private boolean isInstallPackage(String pkg) {
        boolean installed;
        try {
            getPackageManager().getApplicationInfo(pkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reads `res/xml/xml_setting` and assigns each recognised tag's text. `nextText()` leaves the
     * parser on the end tag, and `next()` then moves on. IO and XML errors stop parsing silently,
     * keeping what was read so far. A non-numeric value in a numeric tag throws
     * `NumberFormatException`, which is not caught here.
     */
    private void readSetting() {
        // Default CGI name. The storage "setting" file can replace it through its "cgi" key.
        settings.serverCgi = "get.cgi";
        XmlResourceParser parser = getResources().getXml(R.xml.xml_setting);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("ServerURL")) {
                        settings.serverURL = parser.nextText();
                    } else if (parser.getName().equals("AuthenticationURL")) {
                        settings.authenticationURL = parser.nextText();
                    } else if (parser.getName().equals("AuthenticationURL_SP")) {
                        settings.authenticationURL_SP = parser.nextText();
                    } else if (parser.getName().equals("StoreDLURL")) {
                        settings.storeDLURL = parser.nextText();
                    } else if (parser.getName().equals("StoreDLURL_SP")) {
                        settings.storeDLURL_SP = parser.nextText();
                    } else if (parser.getName().equals("BuyURL")) {
                        settings.buyURL = parser.nextText();
                    } else if (parser.getName().equals("BuyURL_SP")) {
                        settings.buyURL_SP = parser.nextText();
                    } else if (parser.getName().equals("HelpURL")) {
                        settings.helpURL = parser.nextText();
                    } else if (parser.getName().equals("StorePackage")) {
                        settings.storePackage = parser.nextText();
                    } else if (parser.getName().equals("CanvasWidth")) {
                        tScreenStatus.canvasWidth = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("CanvasHeight")) {
                        tScreenStatus.canvasHeight = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("CanvasScale")) {
                        tScreenStatus.canvasScale = Float.parseFloat(parser.nextText());
                    } else if (parser.getName().equals("StoragePath")) {
                        settings.storagePath = parser.nextText();
                    } else if (parser.getName().equals("StartupScript")) {
                        settings.startupScript = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub1")) {
                        settings.startupScript01 = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub2")) {
                        settings.startupScript02 = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub3")) {
                        settings.startupScript03 = parser.nextText();
                    } else if (parser.getName().equals("FileExtIsImg")) {
                        settings.fileExtIsImg = parser.nextText().equals("true");
                    } else if (parser.getName().equals("AdultMode")) {
                        settings.adultMode = parser.nextText().equals("true");
                    } else if (parser.getName().equals("VoiceUse")) {
                        settings.voiceUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuUse")) {
                        settings.otherMenuUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuFlagNot")) {
                        settings.otherMenuFlagNot = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuFlagNum")) {
                        settings.otherMenuFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgFlagNum")) {
                        settings.TitleBgFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgFlagNumUse")) {
                        settings.TitleBgFlagNumUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("TitleBgmFlagNum")) {
                        settings.TitleBgmFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgmFlagNumUse")) {
                        settings.TitleBgmFlagNumUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("TitleSeFlagNum")) {
                        settings.TitleSeFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleSeFlagNumUse")) {
                        settings.TitleSeFlagNumUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("SaveTitleEnabled")) {
                        settings.saveTitleEnabled = parser.nextText().equals("true");
                    } else if (parser.getName().equals("GlobalFlagSize")) {
                        settings.globalFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("SelectFlagSize")) {
                        settings.selectFlagSize = Integer.parseInt(parser.nextText());
                        // Choice flags are in use only when a positive size is configured.
                        useSelectFlag = settings.selectFlagSize > 0;
                    } else if (parser.getName().equals("AlbumFlagSize")) {
                        settings.albumFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("MemoryFlagSize")) {
                        settings.memoryFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("KidokuFlagSize")) {
                        settings.kidokuFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("LocalFlagSize")) {
                        settings.localFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("LocalFlagSize2")) {
                        settings.localFlagSize2 = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("StaffRollColor")) {
                        settings.staffRollColor = TF.strToInt(parser.nextText());
                    } else if (parser.getName().equals("TrialLogoX")) {
                        settings.trialLogoX = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TrialLogoY")) {
                        settings.trialLogoY = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("ScriptLoadType")) {
                        settings.scriptLoadType = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("PackDataType")) {
                        settings.packDataType = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("NewMenuHeight")) {
                        settings.newMenuHeight = Float.parseFloat(parser.nextText());
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }
    }

    /**
     * Sets `notSaveFinish` so nothing is saved. Every path ends in `avgFinish()` and a process
     * exit: after deleting the save directory, after declining, or after dismissing.
     */
    private void delGlobalData() {
        notSaveFinish = true;
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(context);
        dialog.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
        dialog.setPositiveButton("実行", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                tstorage.rmsavedir();
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(context);
                dialog.setMessage("削除しました\n\nアプリを終了します");
                dialog.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        avgFinish();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        avgFinish();
                    }
                });
                dialog.setCancelable(true);
                dialog.create().show();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(context);
                dialog.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
                dialog.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        avgFinish();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        avgFinish();
                    }
                });
                dialog.setCancelable(true);
                dialog.create().show();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(context);
                dialog.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
                dialog.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        avgFinish();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        avgFinish();
                    }
                });
                dialog.setCancelable(true);
                dialog.create().show();
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
    }

    /**
     * Switches to the wait phase before showing the dialog, so the next tick does not open a
     * second one. The wait handler does nothing, so the game stays parked until the dialog ends
     * the app.
     */
    private void globalSavedataFail() {
        phase = TStatus.PGlobalSavedataFailWait;
        delGlobalData();
    }

    /**
     * Informational only: both buttons and cancel do nothing, and the dialog cannot be dismissed
     * with back.
     */
    public void showDialog(final String title, final String message,
                           final String positive, final String negative) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
        return;
    }

    public String getAuthenticationURL() {
        return settings.authenticationURL;
    }

    /**
     * Filled by `readSetting()` and by the storage "setting" file. Fields not set keep Java
     * defaults or the initial values here.
     */
    class Settings {
        String imei;
        String imeienc;
        String serverURL;
        String serverCgi;
        String authenticationURL;
        String authenticationURL_SP;
        String storeDLURL;
        String storeDLURL_SP;
        String buyURL;
        String buyURL_SP;
        String helpURL;
        String storagePath;
        String storePackage;
        String startupScript;
        String startupScript01;
        String startupScript02;
        String startupScript03;
        boolean fileExtIsImg;
        boolean adultMode;
        boolean voiceUse;
        boolean otherMenuUse;
        boolean otherMenuFlagNot;
        int otherMenuFlagNum;
        int TitleBgFlagNum;
        boolean TitleBgFlagNumUse;
        int TitleBgmFlagNum;
        boolean TitleBgmFlagNumUse;
        int TitleSeFlagNum;
        boolean TitleSeFlagNumUse;
        boolean saveTitleEnabled;
        int globalFlagSize;
        int selectFlagSize;
        int albumFlagSize;
        int memoryFlagSize;
        int kidokuFlagSize;
        int localFlagSize;
        int localFlagSize2;
        /**
         * ARGB int for opaque white, used when the XML gives no staff roll color.
         */
        int staffRollColor = 0xFFFFFFFF;
        int trialLogoX;
        int trialLogoY;
        int scriptLoadType = 0;
        /**
         * Selects among the `PackDataType` constants below, and defaults to `PackDataTypeDefault`.
         */
        int packDataType = 0;
        static final int PackDataTypeDefault = 0;
        static final int PackDataTypeTrokiss = 1;
        static final int PackDataTypeBloodyRondo = 2;
        static final int PackDataTypeKimihagu = 3;
        static final int PackDataTypePrincessEvangile = 4;

        float newMenuHeight;
        String titleURL1;
        String titleURL2;
        boolean downloadDisabled;
        boolean navigationBarHide;
    }

    /**
     * Persists whether the navigation bar is hidden. Without a saved value, the default comes from
     * `initial()`.
     */
    class NavigationBar {
        static final String PreferencesName = "NavigationBar";
        static final String KeyNavigationBarHide = "NavigationBarHide";
        boolean hide = true;
        boolean tablet = false;
        boolean wide = false;

        /**
         * `commit()` writes synchronously on the calling thread.
         */
        void save() {
            SharedPreferences sp = getSharedPreferences(PreferencesName, MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KeyNavigationBarHide, hide);
            edit.commit();
        }

        /**
         * Defaults to hidden, except on tablets or displays at least twice as wide as tall, where
         * the bar stays visible.
         */
        boolean initial() {
            boolean hide = true;
            // タブレットは表示する
            if (tablet)
                hide = false;
            // 画面が横長の場合も表示する
            if (wide)
                hide = false;
            return hide;
        }

        /**
         * Aspect check on the real display size. For example, 2400×1080 gives 2.22, so the display
         * is wide and the bar is shown by default, while 1920×1080 gives 1.78. A saved preference
         * always wins over these defaults.
         */
        void load() {
            if (android.os.Build.VERSION.SDK_INT >= 13)
                tablet = TCanvas.isTablet(getResources().getConfiguration().smallestScreenWidthDp);
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point metrics = new Point(0, 0);
                display.getRealSize(metrics);
                if (metrics.x != 0)
                    wide = ((float) metrics.x / (float) metrics.y >= 2.0f);
            }
            SharedPreferences sp = getSharedPreferences(PreferencesName, MODE_PRIVATE);
            hide = sp.getBoolean(KeyNavigationBarHide, initial());
        }
    }

    public NavigationBar navigationbar = new NavigationBar();

    /**
     * Persists the bought flag. `initialize()` loads it, forces it true when no authentication URL
     * exists, and lets the "setting" file override it.
     */
    class Authentication {
        static final String PreferencesName = "Authentication";
        static final String KeyBought = "Bought";
        boolean bought = false;

        void save() {
            SharedPreferences sp = getSharedPreferences(PreferencesName, MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KeyBought, bought);
            edit.commit();
        }

        void load() {
            SharedPreferences sp = getSharedPreferences(PreferencesName, MODE_PRIVATE);
            bought = sp.getBoolean(KeyBought, false);
        }
    }

    public Authentication authentication = new Authentication();
    public Settings settings = new Settings();

    /**
     * Store mode 1 picks the `_sp` variant of the message.
     */
    public int getInfomationMessage() {
        if (globaldata.environment.getStoreMode() == 1) {
            return R.string.infomation_dialog_message_sp;
        } else {
            return R.string.infomation_dialog_message;
        }
    }

    /**
     * Index 0 returns the purchase title, 1 the message, 2 the store download text and 3 the store
     * exec text. Store mode 1 picks the `_sp` variants, and any other index returns 0.
     */
    public int getStoreDlgMessage(int dialog) {
        if (dialog == 0) {
            if (globaldata.environment.getStoreMode() == 1) {
                return R.string.purchase_dialog_title_sp;
            } else {
                return R.string.purchase_dialog_title;
            }
        } else if (dialog == 1) {
            if (globaldata.environment.getStoreMode() == 1) {
                return R.string.purchase_dialog_message_sp;
            } else {
                return R.string.purchase_dialog_message;
            }
        } else if (dialog == 2) {
            if (globaldata.environment.getStoreMode() == 1) {
                return R.string.purchase_dialog_storedl_sp;
            } else {
                return R.string.purchase_dialog_storedl;
            }
        } else if (dialog == 3) {
            if (globaldata.environment.getStoreMode() == 1) {
                return R.string.purchase_dialog_storeexec_sp;
            } else {
                return R.string.purchase_dialog_storeexec;
            }
        } else {
            return 0;
        }
    }

    public String getStoreURL() {
        if (globaldata.environment.getStoreMode() == 1) {
            return settings.storeDLURL_SP;
        } else {
            return settings.storeDLURL;
        }
    }

    public String getBuyURL() {
        if (globaldata.environment.getStoreMode() == 1) {
            return settings.buyURL_SP;
        } else {
            return settings.buyURL;
        }
    }

    /**
     * `finishFlag` makes `onDestroy` end the process after `finish()` tears the Activity down.
     */
    public void avgFinish() {
        finishFlag = true;
        finish();
    }

    /**
     * Starts authentication and moves to phase 35, where `authenticationWait()` handles it.
     */
    public void avgAuthentication() {
        tAuthentication.authentication();
        setPhase(35);
    }

    /**
     * On first run, copies `font.ttf` out of the asset `font.zip` into the app files directory,
     * then loads it. It falls back to the `TCanvas` system font family and style when the file is
     * missing. On an IO error the partial file is deleted, so the next launch tries the copy
     * again.
     */
    private void loadFont() {
        String path = getFilesDir().toString() + "/";
        String font = path + "font.ttf";
        if (!new File(font).exists()) {
            ZipInputStream archive = null;
            try {
                boolean flag = false;
                archive = new ZipInputStream(getResources().getAssets().open("font.zip", AssetManager.ACCESS_STREAMING));
                while (true) {
                    ZipEntry zipEntry = archive.getNextEntry();
                    if (zipEntry == null) break;
                    if (zipEntry.getName().equals("font.ttf")) {
                        BufferedOutputStream buf = null;
                        try {
                            int size;
                            buf = new BufferedOutputStream(new FileOutputStream(font));
                            byte[] buffer = new byte[1024];
                            // Copies in 1 KiB chunks until `read` returns -1 at the end of the
                            // entry.
                            while ((size = archive.read(buffer)) != -1) {
                                buf.write(buffer, 0, size);
                            }
                        } catch (IOException e) {
                            new File(font).delete();
                        } finally {
                            buf.close();
                        }
                        flag = true;
                    }
                    archive.closeEntry();
                    // Stops after the first matching entry, so any later entries in the archive
                    // are never read.
                    if (flag) break;
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                new File(font).delete();
                e1.printStackTrace();
            } finally {
                try { if (archive != null) archive.close(); } catch (IOException e) {}
            }
        }
        if (new File(font).exists()) {
            typeface = Typeface.createFromFile(font);
        } else {
            typeface = Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle());
        }
    }

}
