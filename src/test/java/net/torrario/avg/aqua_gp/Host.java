package net.torrario.avg.aqua_gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

/**
 * The device's part under Robolectric, and no more: mounted external storage, media that plays for a
 * length (and loops in place), a 640x360 landscape screen, the main looper run in 5 ms steps while background
 * threads get real time, and the window drawn every 16 ms into an off-screen bitmap as a screen refresh does,
 * with the surfaces of the views in it created and a video's size reported once it is prepared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    protected ActivityController<Avg> controller;
    protected Avg avg;
    protected GameServer server;
    /**
     * The same size as the screen qualifiers and the decor layout in frame().
     */
    protected final Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
    private long lastFrame;
    private long realStart, virtualStart;
    private final Set<SurfaceHolder> surfaces = new HashSet<>();

    /** The app's storage folder, mounted as on a device. */
    protected File storage() {
        // Set on every call, since getExternalFilesDir returns null while storage is not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        return dir;
    }

    /** Starts the game server stand-in on a free port and points the game at it (the storage file `setting`). */
    protected GameServer serve(File gameDir) throws IOException {
        // Port 0 picks a free port; the setting is written after start so that getPort is the real
        // one.
        server = new GameServer(gameDir, 0);
        server.start();
        write("setting", ("url=http://127.0.0.1:" + server.getPort() + "/\n").getBytes("UTF-8"));
        return server;
    }

    protected void write(String name, byte[] data) throws IOException {
        File f = new File(storage(), name);
        // Names may contain folders.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A game folder for the server: the example game with this start script. */
    protected File game(String startScript) throws IOException {
        // A fresh copy for each call, so a test can change its files without touching
        // example/game.
        File dir = Files.createTempDirectory("game").toFile();
        Path from = new File("example/game").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    File to = new File(dir, from.relativize(p).toString());
                    to.getParentFile().mkdirs();
                    Files.copy(p, to.toPath());
                }
            }
        }
        // The start script is replaced and stored in Shift_JIS.
        Files.write(new File(dir, "script/start.src").toPath(), startScript.getBytes("Shift_JIS"));
        return dir;
    }

    /** From the real start to the title: the first-run download from the game's server, then the title help closed. */
    protected void toTitle(File gameDir) throws IOException {
        serve(gameDir);
        start();
        run(500);
        button("実行");
        // Waits at most 10 s for the first download to be recorded.
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() == 0; i++) run(100);
        run(500);
        tap(320, 180);
        tap(320, 180);
        run(300);
    }

    /** Builds and shows Avg, then runs it until the given phase or time. */
    protected Avg start() {
        // Storage must be mounted before the activity is built.
        storage();
        ShadowMediaPlayer.setMediaInfoProvider(source -> media());
        // a video reports its size after it is prepared (the event runs once the code that made the player returns)
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.postEvent((p, s) -> {
            MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(p, "mOnVideoSizeChangedListener");
            if (l != null) l.onVideoSizeChanged(p, 640, 360);
        }));
        // the display's frames come with the clock, as a device's vsync does (by default each frame asked for
        // moves the clock on by 15 ms, so the game's time ran ahead of the steps)
        ShadowChoreographer.setPaused(true);
        // Both clocks start together, so run() can keep the game clock from running ahead of wall
        // time.
        realStart = realTime();
        virtualStart = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
        return avg;
    }

    /**
     * Every medium lasts 2 s. The shadow's own end restarts a looping player and then schedules its end once
     * more, so the pending ends double at every loop; this end drops the player's pending events first.
     */
    private static ShadowMediaPlayer.MediaInfo media() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The default events are dropped so that only the end below runs.
        info.events.clear();
        info.scheduleEventAtOffset(2000, (mp, shadow) -> {
            shadow.doStop();
            if (mp.isLooping()) {
                // A looping player starts over in place, without a completion.
                shadow.setCurrentPosition(0);
                shadow.doStart();
            } else {
                shadow.invokeCompletionListener();
            }
        });
        return info;
    }

    /** The wall clock, which Robolectric does not replace (System's time calls read the shadow clock). */
    private static long realTime() {
        return Instant.now().toEpochMilli();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper for ms of game time, task by task, as a device's 5 ms handler loop does. */
    protected void run(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Game time moves in 5 ms steps; the runs after the last step may go past ms by up to 5
        // ms.
        for (long t = 0; t < ms; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            long now = SystemClock.uptimeMillis();
            // At most 200 tasks per step, so a task that reposts itself for the same time cannot
            // hang the loop.
            for (int n = 0; n < 200; n++) {
                Duration next = looper.getNextScheduledTaskTime();
                // Zero means no task is pending.
                if (next.isZero() || next.toMillis() > now) break;
                looper.runOneTask();
            }
            // One frame per 16 ms of game time.
            if (now - lastFrame >= 16) {
                lastFrame = now;
                frame();
            }
            // Sleeps so background threads, such as the server and downloads, get at least as much
            // real time as game time has passed: after 500 ms of game time and 300 ms of real
            // time, it sleeps 200 ms.
            long ahead = (now - virtualStart) - (realTime() - realStart);
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    // An interrupt ends the run early.
                    return;
                }
            }
        }
    }

    /** Runs until the phase is reached; false after maxMs. */
    protected boolean runUntilPhase(int phase, long maxMs) {
        for (long t = 0; t < maxMs; t += 20) {
            if (avg.getPhase() == phase) return true;
            run(20);
        }
        // A final check after the last step.
        return avg.getPhase() == phase;
    }

    /** The screen refresh: the window, and a dialog on top of it, at the looper's time (for animations). */
    protected void frame() {
        View decor = avg.getWindow().getDecorView();
        Object info = ReflectionHelpers.getField(decor, "mAttachInfo");
        // Drawing time follows the shadow clock, so animations move with run().
        if (info != null) ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis());
        // The decor is laid out once, while it has no size yet.
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 640, 360);
        }
        createSurfaces(decor);
        Canvas canvas = new Canvas(screen);
        screen.eraseColor(0xff000000);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            if (d.getWidth() == 0) {
                // A dialog is at most 560x340 and is centred below.
                d.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(340, View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            }
            // Save and restore keep the translation from staying on the canvas.
            canvas.save();
            canvas.translate((640 - d.getWidth()) / 2f, (360 - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /** A surface is created once its view is shown in the window. */
    private void createSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            // add is false for a holder already seen, so surfaceCreated runs once per holder while
            // the test runs.
            if (surfaces.add(holder)) {
                // A copy, since a callback may change the holder's callback list.
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceCreated(holder);
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    protected void shot(File file) throws IOException {
        // Draws first, so the file shows the current state.
        frame();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected void touch(int action, float x, float y, long down) {
        // The down time is shared by every event of one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        avg.dispatchTouchEvent(e);
        e.recycle();
    }

    protected void tap(float x, float y) {
        press(x, y, 60);
    }

    protected void hold(float x, float y) {
        press(x, y, 900);
    }

    private void press(float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        run(ms);
        touch(MotionEvent.ACTION_UP, x, y, down);
        run(60);
    }

    /** A quick swipe of 200 px from the middle of the screen. */
    protected void fling(String dir) {
        // Each move steps 50 px across or 40 px down; a right fling ends at x = 520, a down fling
        // at y = 340.
        float dx = "right".equals(dir) ? 1 : "left".equals(dir) ? -1 : 0;
        float dy = "down".equals(dir) ? 1 : "up".equals(dir) ? -1 : 0;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 320, 180, down);
        for (int i = 1; i <= 4; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            touch(MotionEvent.ACTION_MOVE, 320 + dx * 50 * i, 180 + dy * 40 * i, down);
        }
        touch(MotionEvent.ACTION_UP, 320 + dx * 200, 180 + dy * 160, down);
        run(60);
    }

    /** A two-finger tap. */
    protected void menu() {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = 280; c[0].y = 180; c[1].x = 360; c[1].y = 180;
        touch(MotionEvent.ACTION_DOWN, 280, 180, down);
        // The pointer index, 1, is encoded in the action bits, so these events act on the second
        // finger.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
            avg.dispatchTouchEvent(e);
            e.recycle();
            run(30);
        }
        touch(MotionEvent.ACTION_UP, 280, 180, down);
        run(600);
    }

    protected void back() {
        long down = SystemClock.uptimeMillis();
        avg.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        run(50);
        // Uses the same down time as the key down, so the two events form one press.
        avg.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        run(50);
    }

    /** Presses the button (or list item) of that text in the dialog on top, else in the game's window. */
    protected boolean button(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog on top is searched first; the window is searched only when the dialog has no
        // match.
        boolean ok = dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text);
        ok = ok || click(avg.getWindow().getDecorView(), text);
        // Runs 100 ms whether or not anything was pressed.
        run(100);
        return ok;
    }

    private boolean click(View v, String text) {
        // A hidden view and its children are never pressed.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                // Items are matched by their String.valueOf text.
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The phase, the message, the top dialog's message and buttons, and the latest toast. */
    protected String status() {
        StringBuilder s = new StringBuilder("phase=" + avg.getPhase());
        // localdata is null until the game has started.
        if (avg.localdata != null)
            s.append(" message=").append(String.valueOf(avg.localdata.script.getMessage()).replace("\n", "\\n"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append(" dialog=[");
            texts(dialog.getWindow().getDecorView(), s);
            s.append("]");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) s.append(" toast=").append(toast);
        return s.toString();
    }

    private void texts(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons appear in <>, list items in {}; the tests' status checks, such as "<終了> <再実行>",
        // depend on this format.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(v instanceof Button ? "<" : "").append(((TextView) v).getText().toString().replace("\n", "\\n"))
                    .append(v instanceof Button ? ">" : "").append(' ');
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) s.append('{').append(list.getItemAtPosition(i)).append("} ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
