package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start (Avg to the title screen) and the global save. */
public class StartTest extends Host {
    /**
     * Phase 6 is the same phase the other tests wait for before they touch the title.
     */
    @Test
    public void startShowsTitleWithItsButtons() {
        start();
        assertTrue(runUntilPhase(6, 3000));
        run(500);
        // the Start button (listtitle: 150,130) is drawn over the title background
        assertNotEquals(avg.tCanvasDelta.backImage.getPixel(5, 5), avg.tCanvasDelta.backImage.getPixel(225, 148));
        assertTrue(status(), status().contains("サーバーからダウンロードします"));
    }

    @Test
    public void globalSaveKeepsSettingsAndFlagsAcrossRuns() {
        start();
        runUntilPhase(6, 3000);
        // These values must come back from storage in a new activity, so they prove the global
        // save was written.
        avg.globaldata.environment.setMessageSpeed(2);
        avg.globaldata.flags.setGlobalFlag(3, 7);
        // The first activity is paused and stopped before a new Avg is built, so the values must
        // be on storage by then.
        controller.pause().stop();
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
        assertTrue(runUntilPhase(6, 3000));
        assertEquals(2, avg.globaldata.environment.getMessageSpeed());
        assertEquals(7, avg.globaldata.flags.getGlobalFlag(3));
    }

    @Test
    public void brokenGlobalSaveAsksToDeleteAllSaveData() throws Exception {
        start();
        runUntilPhase(6, 3000);
        // The byte is flipped only after pause, so a save written on pause cannot replace the
        // damaged file.
        controller.pause();
        try (RandomAccessFile f = new RandomAccessFile(new File(storage(), "save/global.save"), "rw")) {
            // This flips the low bit of the second-to-last byte and keeps the file length the
            // same, so the damage has to be found from the content, not the size.
            f.seek(f.length() - 2);
            int b = f.read();
            f.seek(f.length() - 2);
            f.write(b ^ 1);
        }
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
        run(300);
        assertEquals(38, avg.getPhase());
        assertTrue(status(), status().contains("全セーブデータの削除を行います"));
        button("実行");
        assertTrue(status(), status().contains("アプリを終了します"));
        assertTrue(!new File(storage(), "save/global.save").exists());
    }
}
