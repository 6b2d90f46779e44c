/*
 * Exercises the player's title, game menu, save and load lists, config, backlog, galleries and
 * scene replay end to end. It does this through simulated taps, drags, long presses and back or
 * menu keys on the running activity. Each test builds a game from a script (most use GAME),
 * reaches the title and plays on from there. Assertions read activity state, files under storage,
 * started intents and rendered pixels. The helpers at the bottom find views by text or class, tap
 * a point inside them and advance the clock, and every wait is a bounded loop, so a screen that
 * never comes fails an assertion instead of hanging.
 */
package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Test;

/** The player's screens and menus (issue 5): one test per job, driven by touch and keys from the real start. */
public class ScreensTest extends Host {
    /** A short game: BGM, a background, two CGs and scene 0 unlocked, two messages, back to the title; scene 0 at memory0. */
    static final String GAME = "#menu on\n#bgm bgm01\n#layer set bg bg01 0 0 1.0 255 0 nosync\n#album ev01a\n#album ev01b\n"
            + "#setmemory 0\n【アクア】\n一つ目のメッセージ。\n*\n#set f1 5\n二つ目のメッセージ。\n*\n#title\n"
            + "#label memory0\n回想のメッセージ。\n*\n#endmemory\n";

    // ---------------------------------------------------------------- jobs

    @Test
    public void job1TitlePagesStartAndHelpKeptOff() throws Exception {
        File game = game(GAME);
        Files.write(new File(game, "script/start1.src").toPath(), "サブシナリオ。\n*\n#title\n".getBytes("Shift_JIS"));
        serve(game);
        start();
        run(500);
        button("実行");
        // Waits up to 10 s (100 steps of 100 ms) for the download started by Run to count a file,
        // then up to 5 s more for the help overlay to make the title menu busy.
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() == 0; i++) run(100);
        for (int i = 0; i < 50 && !avg.ttitlemenu.isBusy(); i++) run(100);
        assertTrue(avg.ttitlemenu.isBusy()); // the help overlay
        button("次回から表示しない");
        tap(320, 180);
        tap(320, 180);
        run(300);
        assertFalse(avg.ttitlemenu.isBusy());
        // The Start button's pixel on page 0 is the marker: it must change when Extra shows page 1
        // and come back after the back key.
        int start = pixel(225, 148);
        tap(415, 240); // Extra: page 1 hides Start
        assertNotEquals(start, pixel(225, 148));
        back(); // page 1 -> page 0
        run(100);
        assertEquals(start, pixel(225, 148));
        tap(225, 240); // Start2 runs StartupScript_sub1
        assertTrue(untilMessage("サブシナリオ。"));
        tap(320, 180);
        // After a #title the tests wait for phase 6, here up to 3 s.
        assertTrue(runUntilPhase(6, 3000));
        // the help stays off on the next start, as kept in the preferences
        controller.pause().stop();
        // A fresh start after stopping the activity: no Run tap and no help dismissal happen this
        // time, so a busy menu would mean the ticked setting was lost.
        start();
        assertTrue(runUntilPhase(6, 5000));
        run(1200); // the title's fade-in
        assertFalse(avg.ttitlemenu.isBusy());
        tap(415, 332); // End
        assertTrue(avg.isFinishing());
    }

    @Test
    public void job2GameMenuShareHelpVersionAndBackToTitle() throws Exception {
        play(GAME);
        menu();
        assertTrue(avg.tGameMenuBeta.isShow());
        tapText("共有");
        // Share must start an ACTION_SEND intent whose stream is a content URI and leave exactly
        // one file in the cache's screenshots folder.
        Intent send = shadowOf(avg).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(1, new File(avg.getCacheDir(), "screenshots").list().length);
        // A slow drag that starts 2 px from the left edge must leave the menu open.
        swipe(2, 180, 400, 180); // a drag from the left edge
        assertTrue(avg.tGameMenuBeta.isShow());
        tapText("ヘルプ");
        run(300);
        Intent view = shadowOf(avg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/help/", view.getDataString());
        menu();
        // The label keeps its trailing space; matching is by contains, so the space must be
        // present in the shown text.
        tapText("バージョン情報 ");
        // status() is passed as the failure message so a mismatch shows the current screen state.
        assertTrue(status(), status().contains("avg version 4.01.1006"));
        button("閉じる");
        menu();
        tapText("メニューを閉じる");
        run(300);
        assertFalse(avg.tGameMenuBeta.isBusy());
        menu();
        tapText("タイトルに戻る");
        button("はい");
        assertTrue(runUntilPhase(6, 3000));
        // Lets the title settle before the menu key, or the key may reach the fade-in instead of
        // the menu.
        run(1000);
        menu();
        tapText("ゲームを終了する");
        button("はい");
        assertTrue(avg.isFinishing());
    }

    @Test
    public void job3SaveOverwriteDeleteAndLoadResumes() throws Exception {
        play(GAME);
        menu();
        tapText("セーブ");
        // Phase 20 is what the Save item leads to.
        assertEquals(20, avg.getPhase());
        // A tap on an empty slot saves at once, writing both the save and its thumbnail.
        tapText("DATA01");
        assertTrue(new File(storage(), "save/data01.save").exists());
        assertTrue(new File(storage(), "save/thumb01.jpg").exists());
        assertTrue(textStartingWith("DATA01 new ") != null);
        // The slot is now used, so the same tap asks before overwriting.
        tapText("DATA01"); // overwrite asks
        assertTrue(status(), status().contains("上書きしますか？"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma as the decimal separator
        button("上書き");
        Locale.setDefault(locale);
        tapText("DATA02");
        // DATA02 is saved by the first tap, then deleted by the long press and its confirm button,
        // so its file must be gone.
        holdText("DATA02"); // long press deletes
        button("削除");
        assertFalse(new File(storage(), "save/data02.save").exists());
        back();
        assertTrue(runUntilPhase(59, 2000));
        tap(320, 180);
        // The second message runs after #set f1 5, so local flag 1 reads 5 here.
        assertTrue(untilMessage("二つ目"));
        assertEquals(5, avg.localdata.flags.getLocalFlag(1));
        menu();
        tapText("ロード");
        // Slot 1 holds the state at the first message: flag 1 back to 0, the bg layer present and
        // the BGM playing again.
        tapText("DATA01");
        assertTrue(untilMessage("一つ目"));
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        assertTrue(avg.tCanvasDelta.layerMap.containsKey("bg"));
        run(1000);
        assertTrue(String.valueOf(avg.tmediaplayer.getFilenamePlayingBGM()), avg.tmediaplayer.isPlayingBGM());
        // a copy (as the load list makes) is its own: flags, script position, call stack, status list
        int counter = avg.localdata.script.getStatus().getCounter();
        // Each change below is made on the copy; the asserts after them check the original kept
        // its flag, counter, stack frame and status list.
        LocalData copy = avg.localdata.clone();
        copy.flags.setLocalFlag(1, 9);
        copy.script.getStatus().setCounter(counter + 1);
        copy.script.getStack()[0].setCounter(7);
        copy.script.getTwStatus().add(new TwStatus("a", "b"));
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        assertEquals(counter, avg.localdata.script.getStatus().getCounter());
        assertEquals(0, avg.localdata.script.getStack()[0].getCounter());
        assertTrue(avg.localdata.script.getTwStatus().isEmpty());
        // a status entry with no text loads
        avg.localdata.loadBeta("[script]\nTwStatus:a`;\n".getBytes());
        // The TwStatus line has nothing after its separator; the entry loads and its text is an
        // empty string.
        assertEquals("", avg.localdata.script.getTwStatus().get(0).text);
    }

    @Test
    public void job4ConfigValuesKeptInTheGlobalSave() throws Exception {
        toTitle(game(GAME));
        // The title's config button.
        tap(415, 194);
        run(500);
        assertTrue(avg.tconfig.getVisible());
        tapText("文字表示速度"); // normal -> fast
        tapText("スキップ");
        // Tapping at fraction 0.0 of the seek bar's width hits its left end, which sets the BGM
        // volume to 0.
        tapView(find(row("BGM音量"), android.widget.SeekBar.class), 0.0f); // BGM volume to 0
        assertEquals(0, avg.globaldata.environment.getBGMVolume());
        back();
        run(500);
        assertFalse(avg.tconfig.getVisible());
        // Stopping and starting again means the checked values can only come from what was saved.
        controller.pause().stop();
        start();
        assertTrue(runUntilPhase(6, 5000));
        assertEquals(2, avg.globaldata.environment.getMessageSpeed());
        assertTrue(avg.globaldata.environment.getSkipMode());
        assertEquals(0, avg.globaldata.environment.getBGMVolume());
    }

    @Test
    public void job5BacklogCgBgmAndSceneReplay() throws Exception {
        play(GAME);
        tap(320, 180);
        assertTrue(untilMessage("二つ目"));
        run(300); // not a double tap
        // A downward fling opens the backlog, which must list the first message.
        fling("down");
        run(500);
        assertTrue(avg.tlog.getVisible());
        assertNotNull(textStartingWith("一つ目のメッセージ。"));
        back();
        run(500);
        assertFalse(avg.tlog.getVisible());
        tap(320, 180);
        assertTrue(runUntilPhase(6, 3000));
        run(1000);
        tap(415, 240); // Extra
        tap(320, 148); // CG
        run(600);
        // Cell 0 of the CG grid opens the image viewer, a ViewFlipper.
        tapView(find(android.widget.GridView.class).getChildAt(0), 0.5f);
        run(800);
        assertTrue(find(android.widget.ViewFlipper.class).getVisibility() == View.VISIBLE);
        back();
        run(600);
        // Two backs: one closes the viewer, one the gallery, leaving the title menu idle.
        back();
        run(600);
        assertFalse(avg.ttitlemenu.isBusy());
        tap(320, 194); // BGM
        run(600);
        // This music-room entry plays bgm/bgm01.snd, the file GAME's #bgm used.
        tapText("02 日常");
        run(100);
        assertEquals("bgm/bgm01.snd", avg.tmediaplayer.getFilenamePlayingBGM());
        back();
        run(600);
        tap(320, 240); // scene replay
        run(600);
        // Scene 1 is label memory0, unlocked by #setmemory 0 during play.
        tapText("シーン1");
        assertTrue(untilMessage("回想のメッセージ。"));
        assertTrue(avg.isMemorymodeFlag());
        // #endmemory ends the replay in phase 6 with the scene list shown again.
        tap(320, 180); // #endmemory: back to the scene list
        run(1500);
        assertEquals(6, avg.getPhase());
        assertTrue(avg.tmemorymode.getVisibility());
    }

    @Test
    public void job6BackKeyClosesPanelsElseAsksToQuit() throws Exception {
        play(GAME);
        back();
        // With nothing open during play, back asks whether to quit; No keeps playing.
        assertTrue(status(), status().contains("ゲームを終了しますか"));
        button("いいえ");
        menu();
        tapText("環境設定");
        run(300);
        assertTrue(avg.tconfig.getVisible());
        back();
        run(500);
        assertFalse(avg.tconfig.getVisible());
        // status() contains "dialog=" while a dialog is up, so a config closed by back must leave
        // none behind.
        assertFalse(status().contains("dialog="));
        menu();
        back();
        run(300);
        assertFalse(avg.tGameMenuBeta.isBusy());
        assertFalse(status().contains("dialog="));
        // Only when no panel is open does back ask to quit again; Yes then finishes.
        back();
        button("はい");
        assertTrue(avg.isFinishing());
    }

    @Test
    public void job7DebugMenuEditsFlagsAndJumpsToAScript() throws Exception {
        // A file named testfile is written before the title; the test then finds a debug item in
        // the title menu.
        write("testfile", new byte[] {'1'});
        toTitle(game(GAME));
        menu();
        tapText("debug");
        tapText("global flag");
        // The g03 row opens a number pad: 7 then confirm sets global flag 3 to 7.
        tapText("g03 0");
        button(" ７ ");
        button("決定");
        assertEquals(7, avg.globaldata.flags.getGlobalFlag(3));
        back();
        tapText("script jump");
        tapText("start");
        assertTrue(untilMessage("一つ目のメッセージ。"));
    }

    // ---------------------------------------------------------------- rules the screens rest on

    @Test
    public void titleDrawsTheTrialLogoAndPlaysItsSe() throws Exception {
        toTitle(game(GAME));
        assertTrue(avg.tmediaplayer.isPlaying(1)); // listtitle [se] sys_button
        // The trial logo's own pixel at (80, 20) must equal the screen's there.
        assertEquals(avg.tstorage.loadImage("trial").getPixel(80, 20), pixel(80, 20));
        tap(415, 286); // Site, shown in the trial only
        assertTrue(status(), status().contains("アップグレードする"));
    }

    @Test
    public void titleStartButtonsRunTheirStartupScripts() throws Exception {
        File game = game("メイン。\n*\n#title\n");
        for (int i = 1; i <= 3; i++)
            Files.write(new File(game, "script/start" + i + ".src").toPath(), ("サブ" + i + "。\n*\n#title\n").getBytes("Shift_JIS"));
        toTitle(game);
        // Start1 plays the main script; Start3 and Start4 play start2.src and start3.src, so
        // button n from 2 up runs start(n-1).src. Start2 with start1.src is covered in job1.
        int[][] buttons = {{225, 194}, {225, 286}, {225, 332}}; // Start1, Start3, Start4
        String[] messages = {"メイン。", "サブ2。", "サブ3。"};
        for (int i = 0; i < 3; i++) {
            // Waits out the title's fade-in before each tap.
            run(1000);
            tap(buttons[i][0], buttons[i][1]);
            assertTrue(messages[i], untilMessage(messages[i]));
            tap(320, 180);
            assertTrue(runUntilPhase(6, 3000));
        }
    }

    @Test
    public void helpOverlayClosedByBackComesAgainUntilTicked() throws Exception {
        serve(game(GAME));
        for (int run = 0; run < 2; run++) {
            // The second pass restarts the activity, keeping the prefs written by the first.
            if (run > 0) controller.pause().stop();
            start();
            run(500);
            // Run is tapped only on the first pass; on the second the help must appear without it.
            if (run == 0) button("実行");
            for (int i = 0; i < 100 && !avg.ttitlemenu.isBusy(); i++) run(100);
            assertTrue(avg.ttitlemenu.isBusy());
            // Closing by back leaves the box unticked, so the second pass must see the overlay
            // again.
            back();
            run(1200); // the title's fade-in, then the key
            assertFalse(avg.ttitlemenu.isBusy());
        }
    }

    @Test
    public void configRowsMapToTheirItemsWithTheOtherSwitch() throws Exception {
        toTitle(game(GAME));
        tap(415, 194);
        run(500);
        tapText("文字表示速度");
        // This row flips global flag 50 from 0 to 1.
        tapView(row("その他の表示を切り替えます"), 0.5f);
        assertEquals(1, avg.globaldata.flags.getGlobalFlag(50));
        boolean hide = avg.navigationbar.hide;
        tapView(row("ナビゲーションバーの表示を切り替えます"), 0.5f);
        assertEquals(!hide, avg.getSharedPreferences("NavigationBar", 0).getBoolean("NavigationBarHide", hide));
        tapView(row("すべての設定を初期状態に戻します"), 0.5f);
        assertTrue(status(), status().contains("設定を初期状態に戻しますか？"));
        button("はい");
        assertEquals(1, avg.globaldata.environment.getMessageSpeed());
        assertEquals(hide, avg.navigationbar.hide);
        tapView(row("ヘルプページを表示します"), 0.5f); // the last row is Help, not the dead Download row
        Intent view = shadowOf(avg).getNextStartedActivity();
        assertEquals("http://127.0.0.1/help/", view.getDataString());
        assertEquals(null, textStartingWith("データダウンロード"));
    }

    @Test
    public void autosaveSlotResumesFromContinue() throws Exception {
        play("#menu on\n#autosave on\n【アクア】\n一つ目のメッセージ。\n*\n#savepoint\n二つ目のメッセージ。\n*\n#title\n");
        tap(320, 180);
        assertTrue(untilMessage("二つ目"));
        // data00 is the autosave slot, written at #savepoint before the second message.
        assertTrue(new File(storage(), "save/data00.save").exists());
        tap(320, 180);
        assertTrue(runUntilPhase(6, 3000));
        run(1000);
        tap(415, 148); // Continue
        run(600);
        tapText(" AUTO ");
        assertTrue(untilMessage("二つ目"));
    }

    @Test
    public void sceneReplayLocksUnsetScenesAndItsMenuGoesBackToTheList() throws Exception {
        toTitle(game(GAME + "#label memory1\n二つ目の回想。\n*\n#endmemory\n"));
        avg.globaldata.flags.setMemoryFlag(0, true);
        tap(415, 240);
        tap(320, 240);
        run(600);
        // A locked scene shows as ？, and tapping it must leave the title in phase 6.
        tapText("？"); // scene 2 is locked
        run(300);
        assertEquals(6, avg.getPhase());
        tapText("シーン1");
        assertTrue(untilMessage("回想のメッセージ。"));
        menu();
        // Save is not taken during a replay: the phase stays at 59.
        tapText("セーブ"); // no saving in a replay
        assertEquals(59, avg.getPhase());
        tapText("回想メニューに戻る");
        assertTrue(status(), status().contains("回想メニューに戻りますか"));
        button("はい");
        run(2500); // the fade out of the scene, then the list's fade-in
        assertTrue(avg.tmemorymode.getVisibility());
    }

    @Test
    public void cgGalleryMasksLockedItemsAndPagesItsImagesWithSwipes() throws Exception {
        play(GAME);
        tap(320, 180);
        assertTrue(untilMessage("二つ目"));
        tap(320, 180);
        assertTrue(runUntilPhase(6, 3000));
        run(1000);
        tap(415, 240);
        tap(320, 148);
        run(600);
        android.widget.GridView grid = find(android.widget.GridView.class);
        // Cell 1 shows thum_mask at its sample point, and tapping it opens no viewer.
        android.graphics.Bitmap locked = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) grid.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(avg.tstorage.loadImage("thum_mask").getPixel(40, 30), locked.getPixel(40, 30));
        tapView(grid.getChildAt(1), 0.5f);
        run(500);
        assertEquals(null, find(android.widget.ViewFlipper.class)); // a locked item opens nothing
        tapView(grid.getChildAt(0), 0.5f);
        run(800);
        assertEquals(avg.tstorage.loadImage("ev01a").getPixel(320, 180), pixel(320, 180));
        // A slow leftward drag moves the viewer to the next image, ev01b.
        swipe(500, 180, 200, 180);
        assertEquals(avg.tstorage.loadImage("ev01b").getPixel(320, 180), pixel(320, 180));
        swipe(320, 300, 320, 60); // up: back to the list
        assertEquals(null, find(android.widget.ViewFlipper.class));
    }

    @Test
    public void titleMenuVersionCheckAndDataDelete() throws Exception {
        toTitle(game(GAME));
        // The server's count of listtry requests before the check; the version check must make
        // exactly one more.
        int lists = server.count("listtry");
        menu();
        tapText("バージョンチェック");
        run(300);
        button("実行");
        for (int i = 0; i < 50 && server.count("listtry") == lists; i++) run(100);
        assertEquals(lists + 1, server.count("listtry"));
        // Waits for the check's download to end before using the menu again.
        for (int i = 0; i < 50 && avg.tDownloadFiles2.isBusy(); i++) run(100);
        run(500);
        menu();
        tapText("データ削除");
        // Cancel leaves the title as it was.
        button("取消");
        assertEquals(6, avg.getPhase());
        menu();
        tapText("データ削除");
        button("セーブデータ");
        button("実行");
        // Deleting save data removes the whole save folder.
        assertFalse(new File(storage(), "save").exists());
        button("終了");
        assertTrue(avg.isFinishing());
        // Pausing after the delete must not write global.save back.
        controller.pause();
        assertFalse(new File(storage(), "save/global.save").exists());
    }

    @Test
    public void backOnTheTitleClosesTheLoadListThenLeaves() throws Exception {
        toTitle(game(GAME));
        // Continue opens the load list.
        tap(415, 148);
        run(600);
        assertTrue(avg.tSaveLoad.getVisible());
        back();
        run(600);
        assertFalse(avg.tSaveLoad.getVisible());
        assertEquals(6, avg.getPhase());
        assertFalse(avg.isFinishing());
        // On the title, back with nothing open finishes at once, with no confirm as during play.
        back();
        run(100);
        assertTrue(avg.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** From the real start to the first message of the game. */
    private void play(String script) throws Exception {
        toTitle(game(script));
        // Start1 on page 0.
        tap(225, 148);
        assertTrue(untilMessage("一つ目のメッセージ。"));
    }

    /**
     * Polls 200 times, 20 ms apart (about 4 s of game time). It returns true once the message
     * contains the text while the phase is 59, otherwise false.
     */
    private boolean untilMessage(String text) {
        for (int i = 0; i < 200; i++) {
            String m = avg.localdata.script.getMessage();
            if (m != null && m.contains(text) && avg.getPhase() == 59) return true;
            run(20);
        }
        return false;
    }

    private int pixel(int x, int y) {
        // Runs 100 ms and draws a frame so the screen bitmap holds the latest state before it is
        // read.
        run(100);
        frame();
        return screen.getPixel(x, y);
    }

    private <T extends View> T find(Class<T> c) {
        return find(avg.getWindow().getDecorView(), c);
    }

    /**
     * c::isInstance is the predicate, and the match is cast back to the asked type.
     */
    private <T extends View> T find(View v, Class<T> c) {
        return c.cast(find(v, c::isInstance));
    }

    /**
     * Matches by contains anywhere in the text, not by prefix; the first view in search order
     * wins.
     */
    private TextView textStartingWith(String text) {
        return (TextView) find(avg.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** The top-most shown (or animating) view that matches. */
    private View find(View v, Predicate<View> match) {
        // Hidden subtrees are skipped unless animating, so a panel that is fading in or out is
        // still found.
        if (v.getVisibility() != View.VISIBLE && v.getAnimation() == null) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            // Children are searched last to first, so the one drawn on top is found first.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View r = find(((ViewGroup) v).getChildAt(i), match);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The list row that shows this text, scrolled into view as the player does (slow swipes up). */
    private View row(String text) {
        // Up to five drags, each moving the list up 150 px, until the row's centre is within the
        // band onScreen accepts.
        for (int i = 0; i < 5 && (textStartingWith(text) == null || !onScreen(textStartingWith(text))); i++) {
            swipe(320, 250, 320, 100);
        }
        View v = textStartingWith(text);
        while (!(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
        return v;
    }

    private boolean onScreen(View v) {
        // Only the vertical centre counts: strictly between 0 and 300 in window coordinates.
        int[] p = at(v, 0.5f);
        return p[1] > 0 && p[1] < 300;
    }

    /** Taps the text on screen (a menu item, a list row) where the player sees it. */
    private void tapText(String text) {
        TextView v = textStartingWith(text);
        // The status is in the failure message to show what was on screen instead.
        assertNotNull(text + " not on screen: " + status(), v);
        tapView(v, 0.5f);
    }

    private void holdText(String text) {
        int[] p = at(textStartingWith(text), 0.5f);
        hold(p[0], p[1]);
    }

    /**
     * fx is the fraction of the width to tap at: 0.5 the centre, 0.0 the left edge. A 200 ms run
     * lets the tap take effect.
     */
    private void tapView(View v, float fx) {
        int[] p = at(v, fx);
        tap(p[0], p[1]);
        run(200);
    }

    private int[] at(View v, float fx) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // Example: a view at (100, 50) that is 200 wide and 40 high, with fx 0.5, is tapped at
        // (200, 70).
        return new int[] {loc[0] + (int) (v.getWidth() * fx), loc[1] + v.getHeight() / 2};
    }

    /** A slow drag (a finger moved and lifted without flinging). */
    private void swipe(float x0, float y0, float x1, float y1) {
        // Every event shares this down time so they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0, down);
        // Ten moves 30 ms apart cover the distance in even steps, e.g. 30 px each for x 500 to
        // 200. The 100 ms rest before lifting keeps the speed low, so no fling is seen.
        for (int i = 1; i <= 10; i++) {
            run(30);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
        }
        run(100);
        touch(MotionEvent.ACTION_UP, x1, y1, down);
        run(600);
    }
}
