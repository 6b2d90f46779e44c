package net.torrario.avg.aqua_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ext.billing.library.BillingManager;

/** The purchase: the title's Site button and the script commands, against the billing stand-in. */
public class PurchaseTest extends Host {
    /** The product TBilling asks for: the second line of res/raw/gpdata. */
    private static final String PRODUCT = "net.torrario.avg.aqua_gp.full";

    @After
    public void noPurchase() {
        // Clears the owned purchase so it cannot carry over into the next test.
        BillingManager.resetForTest();
    }

    private boolean boughtSaved() {
        // Reads the Bought flag in the Authentication preferences, which is false if it was never
        // written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Authentication", Context.MODE_PRIVATE)
                .getBoolean("Bought", false);
    }

    private void runUntil(String text, long maxMs) {
        // Polls in 50 ms steps until status() shows the text, then fails with the full status if
        // it never appeared.
        for (long t = 0; t < maxMs && !status().contains(text); t += 50) run(50);
        assertTrue(status(), status().contains(text));
    }

    @Test
    public void siteButtonUpgradesOnlyWithAPurchase() throws Exception {
        toTitle(game("#title\n"));
        assertEquals(1, server.count("listtry"));
        // In trial mode, title menu flag 6 is set and the pixel at the button's spot differs from
        // the corner, so the button is drawn; after the purchase both checks flip.
        assertTrue(avg.globaldata.flags.getTitleMenuFlag(6));
        assertTrue(avg.tCanvasDelta.backImage.getPixel(5, 5) != avg.tCanvasDelta.backImage.getPixel(415, 286));
        tap(415, 286);
        runUntil("シナリオロック解除キーを購入すると", 1000);
        // Upgrading with no owned purchase leaves the game unbought, and the title answers a
        // second tap.
        button("アップグレードする");
        run(300);
        // unpaid: still the trial, and the title answers again
        assertFalse(avg.authentication.bought);
        tap(415, 286);
        runUntil("シナリオロック解除キーを購入すると", 1000);
        // the player buys on the store's screen, after the check of owned purchases
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs only main-looper tasks that are already due, without moving the clock, until
        // billing turns busy, so the owned purchase is set during the store step.
        while (!avg.tAuthentication.tBilling.isBusy() && !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) looper.runOneTask();
        assertTrue(avg.tAuthentication.tBilling.isBusy());
        BillingManager.setOwnedPurchaseForTest(PRODUCT);
        runUntil("ロック解除しました(アップデート）", 1000);
        button("OK");
        runUntil("アップデートを確認します", 1000);
        assertTrue(boughtSaved());
        assertFalse(avg.globaldata.flags.getTitleMenuFlag(6));
        button("実行");
        // The full download raises getDownloadedFiles() to 2 and asks for the buy list once.
        for (int i = 0; i < 100 && avg.globaldata.environment.getDownloadedFiles() != 2; i++) run(100);
        assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
        assertEquals(1, server.count("listbuy"));
        run(300);
        assertEquals(avg.tCanvasDelta.backImage.getPixel(5, 5), avg.tCanvasDelta.backImage.getPixel(415, 286));
    }

    @Test
    public void scriptChecksThePurchaseOpensTheDialogAndClearsTheFlag() throws Exception {
        // The messages trial, full and again show only if b holds 0, 1 and 0 after the first
        // #buycheck, the second #buycheck and #clearboughtflag.
        toTitle(game("#buycheck x android\n#if b==0\ntrial\n*\n#endif\n"
                + "#buycheck x android\n#if b==1\nfull\n*\n#endif\n"
                + "#clearboughtflag\n#if b==0\nagain\n*\n#endif\n#storedialog\nend\n*\n"));
        tap(225, 148);
        runUntil("phase=59 message=trial", 3000);
        BillingManager.setOwnedPurchaseForTest(PRODUCT);
        tap(320, 180);
        runUntil("ロック解除しました(チェック処理)", 1000);
        button("OK");
        runUntil("message=full", 2000);
        assertTrue(boughtSaved());
        tap(320, 180);
        runUntil("message=again", 2000);
        // #clearboughtflag also clears the stored flag, not only b.
        assertFalse(boughtSaved());
        tap(320, 180);
        runUntil("シナリオロック解除キーを購入すると", 2000);
        button("閉じる");
        runUntil("message=end", 2000);
    }
}
