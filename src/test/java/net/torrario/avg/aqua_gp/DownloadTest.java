/*
 * Drives the game's data downloads end to end against a local GameServer. Each test builds a game
 * folder, then either lets Host run the first-run download or starts Avg directly. It then checks
 * the stored files or the server's request log to see what the client fetched. The server's own
 * list, read by listed(), is the reference for names, sizes and MD5 sums, and gets() and
 * server.count() count the requests kept in server.requests. Time moves only through run(), so
 * every wait is a bounded polling loop that stops early once its condition holds.
 */
package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

/**
 * The data download jobs: the first title, a file fetched again, a refused connection, #downloadfiles, #movie, the CG viewer,
 * a server that sends no length, files that cannot be written, a late cancel.
 */
public class DownloadTest extends Host {
    @Test
    public void firstTitleDownloadsTrialDataAndStartRunsTheDownloadedScript() throws Exception {
        toTitle(game("【テスト】\nダウンロードした台本です。\n*\n"));
        // After the trial download getDownloadedFiles() is 1; PurchaseTest sees 2 after the full
        // one.
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
        assertEquals(1, server.count("listtry"));
        assertEquals(0, server.count("listbuy"));
        List<String[]> list = listed();
        assertEquals(8, list.size());
        // Each row is local name, server name, size and MD5, and every assert names the file so a
        // failure shows which one it was.
        for (String[] f : list) {
            byte[] got = Files.readAllBytes(new File(storage(), f[0]).toPath());
            assertEquals(f[0], Integer.parseInt(f[2]), got.length);
            assertEquals(f[0], f[3], md5(got));
            assertEquals(f[0], 1, gets(f[1]));
        }
        // The packs that the script, images and sounds are read from must all be known to tstorage
        // before Start is tapped.
        assertTrue(avg.tstorage.getKeysPack().containsAll(List.of("img", "script", "se")));
        // Start on the title; the loop waits at most 100 × 50 ms for phase 59, and the message
        // check then shows whether the downloaded script is the one that ran.
        tap(225, 148);
        for (int i = 0; i < 100 && avg.getPhase() != 59; i++) run(50);
        assertEquals(status(), "【テスト】\nダウンロードした台本です。", avg.localdata.script.getMessage());
    }

    @Test
    public void refusedConnectionOffersRetryAndAFileWithWrongMd5IsFetchedAgain() throws Exception {
        File game = game("#title\n");
        int port;
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening,
        // so the first download attempt is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        write("setting", ("url=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
        start();
        run(500);
        button("実行");
        // status() shows the failure dialog's buttons in angle brackets, as <終了> <再実行>.
        for (int i = 0; i < 50 && !status().contains("通信に失敗しました"); i++) run(100);
        assertTrue(status(), status().contains("通信に失敗しました <終了> <再実行>"));
        // A server on that same port lets the retry reach it without changing setting.
        server = new GameServer(game, port);
        server.start();
        // The first pack data sent is spoiled, so the client asks for it a second time, while its
        // header is fetched only once.
        server.corruptNextGet("script.mkp");
        button("再実行");
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() == 0; i++) run(100);
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
        assertEquals(2, gets("script.0001.mkp"));
        assertEquals(1, gets("script.0001.mkh"));
        // Even though one file was fetched twice, every stored file must end with the listed MD5.
        for (String[] f : listed()) {
            assertEquals(f[0], f[3], md5(Files.readAllBytes(new File(storage(), f[0]).toPath())));
        }
    }

    @Test
    public void downloadFilesInAScriptFetchesAnOlderPackAgainAndResumesAPartFile() throws Exception {
        toTitle(game("#downloadfiles\n【テスト】\n確認しました。\n*\n"));
        // Rewriting four bytes at offset 4 of the image pack's header makes it an older version,
        // which the update must notice.
        try (RandomAccessFile f = new RandomAccessFile(new File(storage(), "img.mkh"), "rw")) {
            f.seek(4);
            f.write("0000".getBytes(StandardCharsets.US_ASCII)); // an older version of the pack
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(storage(), "bgm01.snd"), "rw")) {
            f.setLength(14); // a download cut short
        }
        // After Start, #downloadfiles asks to check for updates, and 実行 runs the check before the
        // script goes on.
        tap(225, 148);
        for (int i = 0; i < 60 && !status().contains("アップデートを確認します"); i++) run(50);
        button("実行");
        for (int i = 0; i < 100 && avg.getPhase() != 59; i++) run(50);
        assertEquals(status(), "【テスト】\n確認しました。", avg.localdata.script.getMessage());
        // The first run made 8 gets; the update adds img's header and data again (2) and the
        // resumed bgm01.snd (1), so 8 + 2 + 1 = 11, along with a second listtry.
        assertEquals(2, server.count("listtry"));
        assertEquals(11, server.count("get"));
        assertEquals(2, gets("img.0001.mkh"));
        assertEquals(2, gets("img.0001.mkp"));
        // The resume asks from the truncated length, offset 14, not from 0.
        assertTrue(server.requests.contains("mode=get&file=bgm01.snd&offset=14"));
        for (String[] f : listed()) {
            assertEquals(f[0], f[3], md5(Files.readAllBytes(new File(storage(), f[0]).toPath())));
        }
    }

    @Test
    public void movieThatIsMissingIsFetchedAndPlayedAndOneThatCannotBeOpenedIsPassed() throws Exception {
        // The shadow player takes each movie's length from Host's media info, so the files'
        // contents only matter for the byte check after the fetch.
        File game = game("#movie op\n【テスト】\n映像の後です。\n*\n#movie bad\n【テスト】\n壊れた映像の後です。\n*\n");
        Files.write(new File(game, "op.dat").toPath(), "not a real movie".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(game, "bad.dat").toPath(), "cut short".getBytes(StandardCharsets.UTF_8));
        toTitle(game);
        // the device cannot open this one (e.g. a download cut short)
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(storage(), "bad.dat").getPath()), new IOException("corrupt"));
        File movie = new File(storage(), "op.dat");
        assertTrue(movie.delete()); // the movie is not in storage (e.g. removed to free space)
        tap(225, 148);
        // The player is read by reflection from tmovie's view once that view exists, polling up to
        // 100 × 50 ms.
        MediaPlayer mp = null;
        for (int i = 0; i < 100 && mp == null; i++) {
            run(50);
            Object view = ReflectionHelpers.getField(avg.tmovie, "view");
            if (view != null) mp = ReflectionHelpers.getField(view, "mediaPlayer");
        }
        assertNotNull(status(), mp);
        // Exactly one request counted as GET: the missing movie is fetched once, and the stored
        // bytes equal what the server holds.
        assertEquals(1, server.count("GET"));
        assertEquals("not a real movie", new String(Files.readAllBytes(movie.toPath()), StandardCharsets.UTF_8));
        run(200);
        // The player must be playing the copy just written to storage.
        assertEquals(DataSource.toDataSource(movie.getPath()), shadowOf(mp).getDataSource());
        assertTrue(avg.tmovie.isPlaying());
        assertTrue(shadowOf(mp).isReallyPlaying());
        for (int i = 0; i < 100 && avg.getPhase() != 59; i++) run(50);
        assertEquals(status(), "【テスト】\n映像の後です。", avg.localdata.script.getMessage());
        // Tapping past the first message reaches #movie bad; that source throws when opened, so
        // the script goes on to the next message and no movie is left playing.
        tap(320, 180);
        for (int i = 0; i < 40 && !status().contains("壊れた"); i++) run(50);
        assertEquals(status(), "【テスト】\n壊れた映像の後です。", avg.localdata.script.getMessage());
        assertFalse(avg.tmovie.isPlaying());
    }

    @Test
    public void cgViewerFetchesAPackEntryNotImportedYet() throws Exception {
        File game = game("#album ev01a\n#title\n");
        // ev01a.img is replaced by a real PNG so that the stored entry can be compared byte for
        // byte.
        byte[] ev = Files.readAllBytes(new File("src/main/assets/image/ev01a.png").toPath());
        Files.write(new File(game, "img/ev01a.img").toPath(), ev);
        toTitle(game);
        // the entry comes after bg01.img and chara01.img; a stored first byte 0 marks it "not imported yet"
        long offset = new File(game, "img/bg01.img").length() + new File(game, "img/chara01.img").length();
        // Only the first byte of the entry is zeroed; the rest of the pack stays as stored.
        try (RandomAccessFile f = new RandomAccessFile(new File(storage(), "img.mkp"), "rw")) {
            f.seek(offset);
            f.write(0);
        }
        tap(225, 148); // Start: the script sees the CG and goes back to the title
        // Waits up to 100 × 50 ms for phase 6, then one second more before the menu taps.
        for (int i = 0; i < 100 && avg.getPhase() != 6; i++) run(50);
        run(1000);
        tap(415, 240); // Extra
        tap(320, 148); // CG mode
        run(500);
        tap(50, 40); // the first CG
        // Opening the CG must make the client ask for that entry with mode=file; the wait ends at
        // the first such request, and a further 500 ms lets the reply be written.
        for (int i = 0; i < 60 && server.count("file") == 0; i++) run(50);
        run(500);
        assertTrue(server.requests.toString(), server.requests.contains("mode=file&file=img/ev01a.img&ver=0001"));
        byte[] stored = new byte[ev.length];
        try (RandomAccessFile f = new RandomAccessFile(new File(storage(), "img.mkp"), "r")) {
            f.seek(offset);
            f.readFully(stored);
        }
        // The pack holds each byte XOR 0xa7, so undoing the mask must give back the PNG exactly.
        for (int i = 0; i < stored.length; i++) stored[i] ^= (byte) 0xa7;
        assertArrayEquals(ev, stored);
        // Once written, the entry no longer reads as missing, and the viewer's ViewFlipper is
        // shown.
        assertEquals(TStorage.FileExists, avg.tstorage.isFileExistsPack("img/ev01a.img"));
        View flipper = find(avg.getWindow().getDecorView(), android.widget.ViewFlipper.class);
        assertEquals(View.VISIBLE, flipper.getVisibility());
    }

    @Test
    public void serverThatSendsNoLengthServesTheWholeDownload() throws Exception {
        // With chunked set, the server sends no Content-Length, so the client has to read each
        // body to its end.
        serve(game("#title\n")).chunked = true;
        start();
        run(500);
        button("実行");
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() == 0; i++) run(100);
        assertEquals(status(), 1, avg.globaldata.environment.getDownloadedFiles());
        // One get per listed file shows that no file was fetched again for lacking a length.
        assertEquals(listed().size(), server.count("get")); // each file once
        File bgm = new File(storage(), "bgm01.snd");
        byte[] want = Files.readAllBytes(bgm.toPath());
        assertTrue(bgm.delete());
        // Direct mode writes to the named storage path; ended() polls until THttp is idle and
        // returns its status.
        avg.tHttp.execute("bgm01.snd", "direct", false); // saved as it comes, as a missing movie is
        assertEquals(THttp.StatusNoError, ended());
        assertArrayEquals(want, Files.readAllBytes(bgm.toPath()));
    }

    @Test
    public void listStillOnItsWayWaitsAndFilesThatCannotBeOpenedEndInAnError() throws Exception {
        serve(game("#title\n"));
        start();
        run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 実行
        run(5);
        // Three ticks while the reply is pending must not break the download, which still
        // completes below.
        for (int i = 0; i < 3; i++) avg.tDownloadFiles2.tick(); // the list is asked for and is still on its way
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() == 0; i++) run(100);
        assertEquals(status(), 1, avg.globaldata.environment.getDownloadedFiles());
        // A plain file named x makes any path under x/ impossible to create.
        Files.write(new File(storage(), "x").toPath(), new byte[1]); // a file where a folder should be
        File mkp = new File(storage(), "img.mkp");
        // With img.mkp turned into a folder, the pack data cannot be opened.
        assertTrue(mkp.delete() && mkp.mkdir()); // the pack's data cannot be opened
        TDownloadFiles update = new TDownloadFiles(avg);
        // A fresh TDownloadFiles runs Task2 on img alone, and after 200 ms its phase field is read
        // by reflection.
        update.new Task2(avg).execute("img");
        run(200);
        assertEquals(25, (int) ReflectionHelpers.getField(update, "phase")); // PhaseFileEnd: nothing to fetch
        // Each of the next four downloads targets something that cannot be written: a path under
        // x, or an entry of the unopenable img.mkp. The none.img and ev01a.img requests end with
        // different statuses, IOError and Error.
        avg.tHttp.execute("x/op.dat", "direct", false);
        assertEquals(THttp.StatusIOError, ended());
        avg.tHttp.executeCgi("img/none.img", "this", "pack", false);
        assertEquals(THttp.StatusIOError, ended());
        avg.tHttp.executeCgi("img/ev01a.img", "this", "pack", false);
        assertEquals(THttp.StatusError, ended());
        // THttp2 reports the failure through its own status constants once isBusy() turns false.
        avg.tHttp2.execute("x/bgm01.snd", "bgm01.snd");
        for (int i = 0; i < 50 && avg.tHttp2.isBusy(); i++) run(50);
        assertEquals(THttp2.StatusIOError, avg.tHttp2.getErrorStatus());
    }

    @Test
    public void cancelThatComesAfterTheDownloadRanStillEndsIt() throws Exception {
        serve(game("#title\n"));
        start();
        run(500);
        // overrideExecutor hands each AsyncTask's background work to this list instead of running
        // it, so the test chooses when that work runs.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        avg.tHttp.execute("title.snd", "", false);
        avg.tHttp2.execute("title.snd", "title.snd");
        for (Runnable r : background) r.run(); // both run to their end
        avg.tHttp.cancel(false); // before their results reach the main thread
        avg.tHttp2.cancel();
        // Only here are the results posted to the main looper; a cancel that came after the
        // background work must still leave both idle with the cancel status.
        run(100);
        assertFalse(avg.tHttp.isBusy());
        assertFalse(avg.tHttp2.isBusy());
        assertEquals(THttp.StatusCancel, avg.tHttp.getErrorStatus());
        assertEquals(THttp2.StatusCancel, avg.tHttp2.getErrorStatus());
    }

    /** Runs until THttp's download has ended; its error status. */
    private int ended() {
        // This waits at most 50 × 50 ms, 2.5 s of game time; if THttp is still busy after that,
        // whatever status it holds is returned.
        for (int i = 0; i < 50 && avg.tHttp.isBusy(); i++) run(50);
        return avg.tHttp.getErrorStatus();
    }

    /** The server's trial list: local, server, size, md5. */
    private List<String[]> listed() throws IOException {
        // POSTs mode=listtry to get.cgi on the running server, as the client does.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/get.cgi").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("mode=listtry".getBytes(StandardCharsets.UTF_8));
        List<String[]> list = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            // The list is Shift_JIS text with one file a line and fields separated by commas.
            for (String line : new String(in.readAllBytes(), "Shift_JIS").split("\n")) list.add(line.split(","));
        }
        return list;
    }

    /** How many times the client asked for this file (server name) with mode=get. */
    private int gets(String name) {
        int n = 0;
        synchronized (server.requests) {
            // The trailing & stops a name from matching a longer one with the same start. The lock
            // is held because server threads add to requests while the test reads it.
            for (String r : server.requests) if (r.startsWith("mode=get&file=" + name + "&")) n++;
        }
        return n;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lower-case hex, two digits a byte, to compare with the list's MD5 column.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first, returns the first view of the type found, and returns null if
        // there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
