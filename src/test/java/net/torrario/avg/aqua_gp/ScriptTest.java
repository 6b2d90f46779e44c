package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Script playback (issue 4): each job's script is the game's start script, played from the title's Start. */
public class ScriptTest extends Host {
    /**
     * RGB without alpha, matching px() and screen(), which mask the pixel to 24 bits.
     */
    private static final int BG = 0x96466e, EV02 = 0x3c6e96, RED = 0xdc5050, GREEN = 0x50c850, BLUE = 0x5050dc;

    @Test
    public void messages() throws Exception {
        begin("#fontsize 30\n【アクア】\n一行目\n*\n続き\n**\n#log ログ\\nです\n顔\n+\n#mes cr\n#face char0\n次\n**\n"
                + "#fontsize default\n#mes shake 2 2 20 20 300\n#mes shake wait\n#mes shake 4 0 20 20 0\n二\\n行\n*\n#mes shake stop\n"
                + "#mesmode novel\nノベル\n*\n次\n*\n#mes clear\n三\n*\n#mes off\n#keywait\n#mes on\n#mesmode window\n色\\c0xffff0000赤\\w40遅い\n*\n");
        assertEquals("【アクア】\n一行目", msg());
        assertEquals(30, avg.localdata.script.getFontSize());
        // Non-black here is the name's frame. The later message has no name, so this pixel is 0
        // there.
        assertNotEquals(0, screen(25, 240)); // the name's frame
        next();
        assertEquals("【アクア】\n一行目続き", msg());
        next();
        // "+" went on without a tap, "#mes cr" started a line, "**" appended; the face is drawn in the window
        assertEquals("顔\n次", msg());
        // The face, char0, draws red inside the window.
        assertEquals(RED, screen(40, 300));
        assertEquals(0, screen(25, 240));
        next();
        // "\n" puts the second character on the next line; the window shakes
        assertTrue(count(40, 302, 24, 24, 0xffffff) > 0);
        Set<Integer> edge = new HashSet<>();
        // Over 12 × 15 ms, the window edge at (320, 258) must take exactly two colours while it
        // shakes.
        for (int i = 0; i < 12; i++, run(15)) edge.add(screen(320, 258));
        assertEquals(edge.toString(), 2, edge.size());
        next();
        assertEquals(1, avg.tMessage.meswin.getMode());
        assertEquals("ノベル\n", msg());
        next();
        assertEquals("ノベル\n次\n", msg()); // a novel page fills up
        next();
        assertEquals("三\n", msg()); // until #mes clear
        next();
        // "#mes off" in novel mode hides the window
        assertEquals(54, avg.getPhase());
        assertFalse(avg.tMessage.meswin.getVisible());
        tap(320, 60);
        run(100);
        // "\w40" slows the text down; "\c" colours it
        assertEquals(58, avg.getPhase());
        until(this::stopped, 3000);
        assertTrue(avg.tMessage.meswin.getVisible());
        assertTrue(count(40, 274, 100, 30, 0xff0000) > 0);
        fling("down");
        List<String> log = logLines();
        assertTrue(log.toString(), log.contains("【アクア】\n一行目続き") && log.contains("ログ\nです"));
        ListView list = find(avg.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) assertNull(((TLog.Log) list.getItemAtPosition(i)).getVoice()); // "**" adds no voice
    }

    @Test
    public void layers() throws Exception {
        begin("#layer set bg ev01a 0 0 1.0 255 0 nosync\n#layer set a char0 0 0 2.0 255 1 nosync\n"
                + "#layer set b char1 0 0 1.0 255 1 nosync\n1\n*\n#layer front a\n2\n*\n"
                + "#layer back a\n#layer move b 100 0 200\n#layer opacity a 128 0 nosync\n#layer scale a 1.0 0 nosync\n3\n*\n"
                + "#layer order a 3\n#layer move a 100 0 0 nosync\n#layer opacity a 255 0 nosync\n4\n*\n"
                + "#layer hide a fade 100 sync\n#layer show c char2 -200 0 1.0 255 1 notime nosync\n#layer delete b\n5\n*\n"
                + "#layer moveaction c -100,0,100:0,0,100 nosync\n#layer sync c\n#layer shake bg 0 8 20 20 0 nosync\n6\n*\n"
                + "#layer stopaction bg nosync\n#layer negative true nosync\n7\n*\n"
                + "#layer negative false nosync\n#layer camera 100 0 1.0 0 nosync\n8\n*\n"
                + "#layer camera 0 0 1.0 0 nosync\n#layer set cap black 0 0 1.0 255 5 nosync\n#layer capture cap\n"
                + "#layer file bg ev02\n9\n*\n#layer delete cap\n#layer wipe fade 400\n10\n*\n"
                + "#layer mask bg char5\n#layer wipe black 300\n11\n*\n");
        // b, set after a, is on top at the centre. a, drawn at scale 2, shows around it.
        assertEquals(BG, px(10, 10));
        assertEquals(GREEN, px(320, 180));
        assertEquals(RED, px(260, 150));
        next(); // front
        assertEquals(RED, px(320, 180));
        next(); // back, move (waited for), opacity, scale
        assertEquals(GREEN, px(420, 180));
        assertEquals(BG, px(260, 150));
        // At opacity 128 layer a blends with the bg, so the centre is neither pure colour.
        int half = px(320, 180);
        assertTrue(Integer.toHexString(half), half != RED && half != BG);
        next(); // order
        assertEquals(RED, px(420, 180));
        next(); // hide, show, delete
        assertEquals(BG, px(420, 180));
        assertEquals(BLUE, px(120, 180));
        assertFalse(avg.tCanvasDelta.layerMap.containsKey("b"));
        next(); // moveaction waited for by sync, shake
        assertEquals(BLUE, px(320, 180));
        assertEquals(2, sample(3, 180).size());
        next(); // stopaction, negative
        // After stopaction the pixel stays still, and negative inverts it: one colour, ~BG in 24
        // bits.
        assertEquals(Set.of(~BG & 0xffffff), sample(3, 180));
        next(); // camera
        // The camera moved 100 px, so the right edge at x=600 shows nothing.
        assertEquals(0, px(600, 180));
        assertEquals(BLUE, px(320, 180));
        next(); // capture covers the new bg
        // The capture layer keeps the old picture, so the bg's change to ev02 stays hidden until
        // the capture is deleted and the wipe runs.
        assertEquals(BG, px(10, 10));
        assertEquals(0, px(600, 180));
        tap(320, 60);
        until(avg.tCanvasDelta::isWipe, 1000);
        assertNotEquals(EV02, screen(10, 10));
        until(this::stopped, 3000);
        assertEquals(EV02, px(10, 10));
        next(); // mask
        assertTrue(near(EV02, px(10, 10)));
        assertEquals(0, px(100, 100));
        // a name with no folder that no image has, though a pack has that name: not found
        assertEquals(null, avg.tstorage.loadImage("img", false));
    }

    @Test
    public void masksMadeWhileTransparentAndMasksNotThere() throws Exception {
        begin("#layer set bg ev01a 0 0 1.0 0 0 nosync\n#layer mask bg char5\n1\n*\n#layer opacity bg 255 0 nosync\n2\n*\n"
                + "#layer mask bg none\n3\n*\n#layer wipe none 300\n4\n*\n");
        next(); // the mask was made at opacity 0
        assertTrue(near(BG, px(10, 10)));
        assertEquals(0, px(100, 100));
        next(); // a mask that cannot be loaded: the layer without it
        assertEquals(BG, px(100, 100));
        next(); // a wipe mask that cannot be loaded
        assertEquals("4", msg());
    }

    @Test
    public void flowAndFlags() throws Exception {
        begin("#set f1 7\n#add f1 5\n#sub f1 2\n#mul f1 3\n#div f1 4\n#and f1 6\n#or f1 9\n#xor f1 5\n#rnd f2 3\n"
                + "#set s1 f1\n#set t20 1\n#set w1 4\n#set f3 b\n#set f4 d\n#set f5 p\n#set f6 m\n#set f7 a\n"
                + "#goto skip\n#set f8 1\n#label skip\n#call sub:entry\n#if f10==1\n#else\n#set f8 2\n#endif\n"
                + "#if f10==1 jumped\n#set f8 3\n#label jumped\n#wait 200\n#delay 600\n"
                + "#layer set bg ev01a 0 0 1.0 255 0 nosync\n止まる\n*\n#keywait\n#goto sub:later\n",
                "script/sub.src", "#label entry\n#set f10 1\n#return\n#label later\n次へ\n*\n#next third\n",
                "script/third.src", "三番目\n*\n#goto four\n", "script/four.src", "#title\n");
        assertEquals(51, avg.getPhase());
        // 7, +5 = 12, −2 = 10, ×3 = 30, ÷4 = 7 by integer division, &6 = 6, |9 = 15, ^5 = 10.
        assertEquals(10, f(1));
        assertTrue(f(2) >= 0 && f(2) < 3);
        assertEquals(10, avg.globaldata.flags.getGlobalFlag(1));
        assertTrue(avg.globaldata.flags.getTitleMenuFlag(20));
        // A w flag is stored after the local flags, at localFlagSize + its number.
        assertEquals(4, f(avg.settings.localFlagSize + 1));
        assertEquals(0, f(3));
        // The letter d reads the downloaded-file count, while b, p, m and a all give 0 here.
        assertEquals(avg.globaldata.environment.getDownloadedFiles(), f(4));
        assertTrue(f(4) > 0);
        assertEquals(0, f(5) + f(6) + f(7));
        // #goto skip jumped over #set f8 1. The true #if took its empty branch, and the #if with a
        // label jumped over #set f8 3.
        assertEquals(0, f(8));
        assertEquals(1, f(10));
        waitMsg("止まる"); // #wait runs by the wall clock
        // #delay 600 holds back the layer command. 700 ms later it is drawn.
        assertEquals(0, px(10, 10)); // the delayed layer is not there yet
        run(700);
        assertEquals(BG, px(10, 10));
        next();
        assertEquals(54, avg.getPhase());
        next();
        // #goto sub:later jumps to a label in another file, then #next third and #goto four chain
        // files.
        assertEquals("次へ", msg());
        next();
        assertEquals("三番目", msg());
        tap(320, 60);
        assertTrue(runUntilPhase(6, 3000));
    }

    @Test
    public void choices() throws Exception {
        begin("#setselect 2\n#select a b\nいち\nに\n#label a\nA\n*\n#label b\nB\n*\n#set f1 6\n#set f2 2\n#setselect 3\n"
                + "#fselect f1 f2 c d e\nシー\nディー\nイー\n#label c\n#label d\nD\n*\n#label e\nE\n*\n");
        // Phase 30 is the choice. The tap at y=195 picks the second option, so f0 is 1 and bit 1
        // is set in select flag 2.
        assertEquals(30, avg.getPhase());
        tap(320, 195);
        waitMsg("B");
        assertEquals(1, f(0));
        assertEquals(1 << 1, avg.globaldata.flags.getSelectFlag(2));
        next();
        // two of the three shown, the second one disabled
        assertEquals(30, avg.getPhase());
        assertEquals(0x465a8c, screen(130, 130));
        assertEquals(0x5a5a5a, screen(130, 180));
        tap(320, 195);
        run(200);
        assertEquals(30, avg.getPhase());
        tap(320, 145);
        waitMsg("D");
        assertEquals(0, f(0));
        assertEquals(1 << 1, avg.globaldata.flags.getSelectFlag(3));
    }

    @Test
    public void maps() throws Exception {
        begin("#map clean\n#map bg ev02\n#map set 0 title_start 100 100 1\n#map set 1 title_end 100 200 1 場所\n"
                + "#map set 2 title_site 300 200 f1==1\n#map window 20 20 0xffffffff\n#map disabled 0\n#map disabled 1\n"
                + "#map enabled 1\n#map start\n#set f20 1\n#set f21 2\n#map0\n地図\n*\n");
        assertEquals(33, avg.getPhase());
        run(1000); // the map's fade-in
        assertEquals(EV02, px(50, 50));
        assertNotEquals(EV02, px(150, 110));
        assertNotEquals(EV02, px(150, 210));
        assertEquals(EV02, px(350, 210));
        // Spot 0 was disabled, so the tap leaves the map up.
        tap(150, 110); // disabled
        run(300);
        assertEquals(33, avg.getPhase());
        tap(150, 210);
        until(() -> avg.getPhase() == 31, 4000);
        assertEquals(1, f(0));
        run(1000);
        assertEquals(0x286e3c, px(50, 300));
        assertEquals(RED, px(340, 80));
        assertEquals(GREEN, px(180, 140));
        tap(180, 140);
        waitMsg("地図");
        assertEquals(1, f(19));
    }

    @Test
    public void sound() throws Exception {
        File dir = game("#bgm bgm01\n#se click\n#voice aq001\n【アクア】\n声\n*\n#se2 beep\n#se wait\n#voice aq001\n#voice wait\n"
                + "#bgm stop\n止\n*\n");
        write(dir, "vaq/aq001.snd", "voice");
        toTitle(dir);
        // Volumes 30, 40 and 60 out of 100 reach the players as 0.3, 0.4 and 0.6.
        avg.globaldata.environment.setBGMVolume(30);
        avg.globaldata.environment.setSEVolume(40);
        avg.globaldata.environment.setVoiceVolume(60);
        tap(225, 148);
        until(this::stopped, 4000);
        assertEquals("bgm01.snd", track(0).currentFile);
        assertEquals("se/click.snd", track(1).currentFile);
        assertEquals("vaq/aq001.snd", track(5).currentFile);
        assertEquals(0.3f, shadowOf(track(0).mediaPlayer).getLeftVolume(), 0.001);
        assertEquals(0.4f, shadowOf(track(1).mediaPlayer).getLeftVolume(), 0.001);
        assertEquals(0.6f, shadowOf(track(5).mediaPlayer).getLeftVolume(), 0.001);
        assertTrue(avg.tmediaplayer.isPlayingBGM() && avg.tmediaplayer.isPlayingSE() && avg.tmediaplayer.isPlayingVoice());
        run(6000); // three lengths of the track: the BGM loops on, piling no events on the main looper
        assertTrue(avg.tmediaplayer.isPlayingBGM());
        // Fewer than 10 queued messages, so looping does not post an event per loop.
        assertTrue(((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize() < 10);
        next();
        assertEquals(55, avg.getPhase()); // #se wait
        // #se2 plays on the SE track. #se wait holds at phase 55 while it plays.
        assertEquals("beep.resogg", track(1).currentFile);
        assertTrue(avg.tmediaplayer.isPlayingSE());
        next();
        assertEquals(56, avg.getPhase()); // #voice wait
        assertTrue(avg.tmediaplayer.isPlayingVoice());
        next();
        assertEquals("止", msg());
        assertTrue(until(() -> !avg.tmediaplayer.isPlayingBGM(), 1000));
        // a BGM faded in (as a loaded save's), then the script's next #bgm: the BGM kept over a pause is the new one
        avg.tmediaplayer.play2(0, "bgm/title.snd", true, 0);
        run(200);
        avg.tmediaplayer.play(0, "bgm/bgm01.snd", false, 0);
        controller.pause();
        run(100);
        controller.resume();
        run(100);
        assertEquals("bgm01.snd", track(0).currentFile);
        // the second player: a track that has ended plays again when it is asked for once more
        TMediaPlayer2 se = new TMediaPlayer2(avg);
        Object mp = ReflectionHelpers.getField(se, "mp");
        // Twice: asking again for a track that has ended must start the player again.
        for (int i = 0; i < 2; i++) {
            se.play("se/click.snd", false, 1);
            assertTrue(until(() -> !se.tick() && ((MediaPlayer) ReflectionHelpers.getField(mp, "mediaPlayer")).isPlaying(), 1000));
            assertTrue(until(() -> !se.tick() && !se.isPlaying(), 3000));
        }
    }

    @Test
    public void skipAutoHideAndBacklog() throws Exception {
        // #goto top plays 一 and 二 a second time, now as read text, so the skip runs through them
        // and stops at 三.
        begin("#kidoku 0\n#label top\n#voice aq001\n【アクア】\n一\n*\n二\n*\n#if f1==0\n#set f1 1\n#goto top\n#endif\n"
                + "三\n*\n四\n*\n五\n*\n", "vaq/aq001.snd", "voice");
        next();
        next();
        assertEquals("【アクア】\n一", msg()); // read once; "二" too
        fling("right");
        waitMsg("三"); // the skip stops at unread text
        assertFalse(avg.getSkipFlag());
        // A fling left starts auto and reaches 四. The tap stops auto and keeps the message.
        fling("left");
        assertTrue(until(() -> "四".equals(msg()), 3000));
        tap(320, 60);
        run(300);
        assertEquals("四", msg());
        assertFalse(avg.getAutoFlag());
        fling("up");
        assertFalse(avg.tMessage.meswin.getVisible());
        // Once the window is hidden, a fling left only shows it again and does not start auto.
        fling("left");
        assertTrue(avg.tMessage.meswin.getVisible());
        assertFalse(avg.getAutoFlag());
        fling("down");
        List<String> log = logLines();
        assertEquals(log.toString(), "【アクア】\n一", log.get(0));
        assertTrue(until(() -> !avg.tmediaplayer.isPlayingVoice(), 3000));
        // Once the voice has ended, tapping the first log line plays it again.
        tap(100, 120);
        run(100);
        assertTrue(avg.tmediaplayer.isPlayingVoice());
    }

    @Test
    public void staffRollSavesAlbumAndMemory() throws Exception {
        // With autosave off, the first #savepoint writes nothing. After #autosave on, the next one
        // writes data00.
        begin("#album ev01b\n#setmemory 3\n#endmemory\n#autosave off\n#savepoint\n一\n*\n#autosave on\n#savepoint\n"
                + "#staff 0xffffff00 500\n終\n*\n");
        assertTrue(avg.globaldata.flags.getAlbumFlag(1));
        assertTrue(avg.globaldata.flags.getMemoryFlag(3));
        File save = new File(storage(), "save/data00.save");
        assertFalse(save.exists());
        tap(320, 60);
        assertTrue(until(() -> avg.getPhase() == 64, 1000));
        assertTrue(save.exists());
        run(600);
        // 0xffffff00 draws the staff text in yellow, 0xffff00 once alpha is dropped.
        assertTrue(count(0, 0, 640, 360, 0xffff00) > 0);
        tap(320, 60);
        waitMsg("終");
    }

    @Test
    public void kidokuMarkWithACommentAndGotoToNoScript() throws Exception {
        // The comment after * is ignored, so 一 still waits, and the tap sets read mark 0.
        begin("#kidoku 0\n一\n*      ; 待ち\n#goto nowhere\n");
        assertEquals("一", msg());
        tap(320, 60);
        run(300);
        assertTrue(avg.globaldata.flags.getKidokuFlag(0));
        // the goto stays on its line and says so; the game goes on
        assertEquals(46, avg.getPhase());
        assertEquals("file not found:script/nowhere.src", ShadowToast.getTextOfLatestToast());
    }

    // ---- the rules the jobs rest on

    @Test
    public void inlineCharacterEscape() {
        // The number after the backslash becomes exch plus three digits, 12 giving exch012, and
        // the next character is kept as the character.
        TString s = new TString("\\12絵", 24, 24, null);
        assertEquals("exch012", s.getCharacter(null).excharacter);
        assertEquals('絵', s.getCharacter(null).character);
    }

    @Test
    public void expressionsIfNestingAndCallStack() throws Exception {
        begin("#set f1 3\n#if f1-1==0\n#set f11 1\n#endif\n#if f1-1-1==1\n#set f12 1\n#endif\n"
                + "#if (f1+1)*2==8&&-f1==-3\n#set f13 1\n#endif\n#if !(f1%2==1)||f1/2!=1\n#set f14 1\n#endif\n"
                + "#if f1>2&&f1<=3&&(f1&1)==1&&(f1|4)==7&&(f1^1)==2\n#set f15 1\n#endif\n"
                + "#if f1==4\n#if f1==3\n#set f16 1\n#else\n#set f16 2\n#endif\n#set f16 3\n"
                + "#else\n#if f1==3\n#set f17 1\n#else\n#set f17 2\n#endif\n#endif\n"
                + "#if f1==3\n#if f1==4\n#else\n#set f18 1\n#endif\n#else\n#set f18 2\n#endif\n"
                + "#call a\n#mul f2 10\n#add f2 4\n終\n*\n",
                "script/a.src", "#mul f2 10\n#add f2 1\n#call b:x\n#mul f2 10\n#add f2 3\n#return\n",
                "script/b.src", "#set f19 9\n#label x\n#mul f2 10\n#add f2 2\n#return\n");
        assertEquals("終", msg());
        // binary '-' binds as '+' does, from the left: f1-1==0 is (f1-1)==0
        assertEquals(0, f(11));
        assertEquals(1, f(12));
        assertEquals(1, f(13));
        // f1 is 3: !(3%2==1) is false, and 3/2 is 1 by integer division, so the whole condition is
        // false.
        assertEquals(0, f(14));
        assertEquals(1, f(15));
        // a false #if skips a nested #if/#else/#endif to its own #else; a true branch's #else skips to its #endif
        assertEquals(0, f(16));
        assertEquals(1, f(17));
        assertEquals(1, f(18));
        // nested calls return in order, each to the line after its #call
        assertEquals(1234, f(2));
        assertEquals(0, f(19));
    }

    // ---- helpers

    /** The example game with this start script and extra files, from the title's Start to the script's first stop. */
    private void begin(String script, String... files) throws IOException {
        File dir = game(script);
        // Files come in name/text pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) write(dir, files[i], files[i + 1]);
        toTitle(dir);
        tap(225, 148);
        until(this::stopped, 4000);
    }

    private void write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("Shift_JIS"));
    }

    /** The script waits for the player (a message, a choice, a map, a staff roll, a wait). */
    private boolean stopped() {
        int p = avg.getPhase();
        // && binds tighter than ||, so only phase 59 also needs the window shown.
        return p == 59 && avg.tMessage.meswin.getVisible() || p >= 30 && p <= 33 || p >= 51 && p <= 56 || p == 64;
    }

    private boolean until(BooleanSupplier done, long maxMs) {
        // Runs in 20 ms steps up to maxMs, and returns the final check so a success on the last
        // step counts.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 20) run(20);
        return done.getAsBoolean();
    }

    /** A tap on the screen, then on until the script waits again. */
    private void next() {
        tap(320, 60);
        until(this::stopped, 3000);
    }

    private void waitMsg(String text) {
        until(() -> text.equals(msg()) && stopped(), 4000);
        assertEquals(text, msg());
    }

    private String msg() {
        return avg.localdata.script.getMessage();
    }

    private int f(int i) {
        return avg.localdata.flags.getLocalFlag(i);
    }

    /** A pixel of the game's canvas (the layers), RGB. */
    private int px(int x, int y) {
        frame();
        return avg.tCanvasDelta.backImage.getPixel(x, y) & 0xffffff;
    }

    /** A pixel of the screen as the player sees it (layers, message window, choices), RGB. */
    private int screen(int x, int y) {
        frame();
        return screen.getPixel(x, y) & 0xffffff;
    }

    /** Screen pixels near this colour in the rectangle. */
    private int count(int x0, int y0, int w, int h, int rgb) {
        frame();
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (near(rgb, screen.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    /**
     * Sum of the three channel differences, alpha ignored, must be under 60. 0xdc5050 against
     * 0xd04a58 differs by 12+6+8 = 26, so it is near.
     */
    private static boolean near(int rgb, int p) {
        int d = 0;
        for (int s = 0; s < 24; s += 8) d += Math.abs((p >> s & 0xff) - (rgb >> s & 0xff));
        return d < 60;
    }

    /** The colours one canvas pixel takes over a few frames. */
    private Set<Integer> sample(int x, int y) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            seen.add(px(x, y));
            run(15);
        }
        return seen;
    }

    private TMediaPlayer.MediaStatus track(int i) throws Exception {
        Field f = TMediaPlayer.class.getDeclaredField("mediaStatus");
        f.setAccessible(true);
        return ((TMediaPlayer.MediaStatus[]) f.get(avg.tmediaplayer))[i];
    }

    /** The backlog's lines, once it is shown. */
    private List<String> logLines() {
        // Waits for the backlog list to appear, then 400 ms for it to fill.
        until(() -> find(avg.getWindow().getDecorView()) != null, 1000);
        run(400);
        ListView list = find(avg.getWindow().getDecorView());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) lines.add(((TLog.Log) list.getItemAtPosition(i)).getMessage());
        return lines;
    }

    private ListView find(View v) {
        // Only a shown ListView whose adapter class name contains TLog matches, so other lists on
        // screen are skipped.
        if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter().getClass().getName().contains("TLog")) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
