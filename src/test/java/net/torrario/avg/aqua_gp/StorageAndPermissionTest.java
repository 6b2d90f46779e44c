package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** API 23-28 only: the permission requests and the move of old data from shared storage (SDK_INT set to 28). */
public class StorageAndPermissionTest extends Host {
    /**
     * This is read once at class load, before any test sets it to 28, so restoreSdk has the real
     * value to put back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * JUnit runs this after every test, including failed ones, so a changed SDK_INT never reaches
     * the next test.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private void asApi28() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    /** The system's answer to the last request, as the permission screen gives it. */
    private void answer(String permission, boolean grant) {
        // The app must have asked for exactly this permission last, so the order of requests
        // (WRITE, then READ) is checked too.
        assertEquals(permission, shadowOf(avg).getLastRequestedPermission().requestedPermissions[0]);
        // Only a granted permission is recorded in the shadow application, so later permission
        // checks by the app see the same answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result is handed to the activity by hand; the test plays the system's part here.
        avg.onRequestPermissionsResult(1, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        run(100);
    }

    @Test
    public void refusedPermissionEndsTheApp() {
        asApi28();
        start();
        run(200);
        assertTrue(status(), status().contains("【ストレージ】"));
        button("OK");
        // One refusal is enough. WRITE is granted and only READ is refused.
        answer(WRITE, true);
        answer(READ, false);
        assertTrue(status(), status().contains("ゲームを実行するための権限が得られませんでした"));
        button("OK");
        assertTrue(avg.isFinishing());
        // The app ends before any global data is loaded.
        assertEquals(null, avg.globaldata);
    }

    @Test
    public void oldDataIsMovedIntoTheAppFolder() throws Exception {
        // the old version: data downloaded and saved at the title, in what becomes the old shared folder
        toTitle(game("#title\n"));
        // The first run is stopped before its files are moved out from under it.
        controller.pause().stop();
        File old = new File(Environment.getExternalStorageDirectory(), "/torrario/aqua_gp/");
        old.mkdirs();
        String[] packs = {"script.mkh", "script.mkp", "img.mkh", "img.mkp"};
        // These bytes are read before the move so they can be compared after it.
        byte[] script = Files.readAllBytes(new File(storage(), "script.mkp").toPath());
        for (String name : packs) assertTrue(new File(storage(), name).renameTo(new File(old, name)));
        assertTrue(new File(storage(), "save").renameTo(new File(old, "save")));
        // the old version kept no record of a move
        RuntimeEnvironment.getApplication().getSharedPreferences("StorageChange", Context.MODE_PRIVATE)
                .edit().clear().commit();
        // Permissions are granted in advance, so the first dialog is the move question, not a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        // Free space is registered for the app folder so the space check passes. The full-storage
        // test registers none.
        ShadowStatFs.registerStats(storage(), 100000, 50000, 50000);
        asApi28();
        start();
        run(300);
        assertTrue(status(), status().contains("シナリオデータの再配置を行います。"));
        // A global save already exists in the app folder before the move is confirmed, so the move
        // must handle a save on both sides.
        assertTrue(new File(storage(), "save/global.save").exists());
        button("はい");
        assertTrue(runUntilPhase(6, 5000));
        // the progress dialog was the last one, and it is closed
        assertEquals("データの再配置", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String name : packs) {
            assertTrue(name, new File(storage(), name).exists());
            assertFalse(name, new File(old, name).exists());
        }
        // The pack is moved byte for byte unchanged.
        assertArrayEquals(script, Files.readAllBytes(new File(storage(), "script.mkp").toPath()));
        // the moved data is the game's: no download asked for
        run(500);
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
        assertFalse(status(), status().contains("ダウンロード"));
    }

    @Test
    public void newerSaveDataInTheAppFolderIsKeptOverTheOldOne() throws Exception {
        start();
        assertTrue(runUntilPhase(6, 3000));
        File save = new File(storage(), "save/global.save");
        File old = new File(Environment.getExternalStorageDirectory(), "/torrario/aqua_gp/save/global.save");
        old.getParentFile().mkdirs();
        Files.copy(save.toPath(), old.toPath());
        // The old copy is dated 86400000 ms (one day) earlier, so the app-folder save is the newer
        // one.
        assertTrue(old.setLastModified(save.lastModified() - 86400000L));
        // This is set after the copy, so only the app-folder save holds 2. If the older copy won,
        // the assert below would fail.
        avg.globaldata.environment.setMessageSpeed(2);
        controller.pause().stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("StorageChange", Context.MODE_PRIVATE)
                .edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        asApi28();
        start();
        assertTrue(runUntilPhase(6, 3000));
        assertEquals(2, avg.globaldata.environment.getMessageSpeed());
    }

    @Test
    public void declinedMoveOrFullStorageEndsTheAppAndKeepsTheOldData() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "/torrario/aqua_gp/script.mkh");
        old.getParentFile().mkdirs();
        // Three bytes in one old pack file are enough to make the app offer the move.
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        asApi28();
        start();
        run(300);
        button("アプリ終了");
        assertTrue(avg.isFinishing());
        // The declined run recorded no move, so a new start asks again.
        start();
        run(300);
        // No StatFs stats are registered in this test, so the space check finds too little room.
        button("はい");
        assertTrue(status(), status().contains("空き容量が足りません。アプリを終了します。"));
        button("閉じる");
        assertTrue(avg.isFinishing());
        // After a failed or declined move, the old data stays in place and nothing is copied into
        // the app folder.
        assertTrue(old.exists());
        assertFalse(new File(storage(), "script.mkh").exists());
    }
}
