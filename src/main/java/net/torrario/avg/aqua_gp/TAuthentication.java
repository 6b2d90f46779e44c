/*
 * Drives the unlock flow for the paid scenario key on top of TBilling, keeping its progress in
 * phase. authentication() and upDate() both clean and rebuild the billing connection, and the
 * result comes back through onBillingResult. That method routes a first check to AuthChecked and a
 * finished purchase to AuthFinished. When upDate() finds nothing bought, the flow moves to
 * PhaseDetails, and tick(), polled by the caller, waits for the product query before starting the
 * purchase. On success the host's bought flag is set and saved and a non-cancelable dialog is
 * shown; the ticks after OK reset the flow and may update the title screen.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TAuthentication
{
  Context context;
  TBilling tBilling;
  /**
   * Current step of the flow. tick() returns false only while this is PhaseNone, so any other
   * value keeps the caller polling.
   */
  private int phase;
  private static final int PhaseNone = 0;
  private static final int PhaseWait = 1;
  private static final int PhaseBuyCheck = 2;
  private static final int PhaseUpdate = 3;
  private static final int PhaseDetails = 4;
  private static final int PhasePurchase = 5;
  private static final int PhaseBought = 6;
  private static final int PhaseBoughtWait = 7;
  private static final int PhaseCloseWait = 8;
  private static final int PhaseCancel = 9;
  private static final int PhaseError = 10;

  TAuthentication(Context context)
  {
    this.context = context;

    // The context must be the Avg activity, because the cast throws for any other Context.
    tBilling = new TBilling((Avg)context);

  }

  // インアッププレイ販売の呼び出し
  public void upDate()
  {
    // Setting this before create() makes onBillingResult send the first result to AuthChecked,
    // which goes on to the product query when nothing was bought yet.
    phase = PhaseUpdate;
    tBilling.clean();
    tBilling.create(TBilling.MODE_PURCHASE);
  }

  // アップ購入されたか？
  public void authentication()
  {
    // With PhaseBuyCheck, a negative result in AuthChecked ends in PhaseNone instead of leading to
    // a purchase.
    phase = PhaseBuyCheck;
    tBilling.clean();
    tBilling.create(TBilling.MODE_BUYCHECK);
  }

  /**
   * Reached from onBillingResult for a result that arrives while phase is PhasePurchase. found is
   * true when the purchases returned include the configured product.
   */
  public void AuthFinished(boolean found)
  {
    if(found){
      // PhaseWait keeps tick() returning true while the dialog is up. The dialog can't be
      // cancelled or touched away, so only OK moves the flow on to PhaseBought.
      phase = PhaseWait;
      
      ((Avg)context).authentication.bought = true;
      ((Avg)context).authentication.save();

      AlertDialog.Builder dlg = new AlertDialog.Builder(context);
      dlg.setTitle(R.string.app_name);
      dlg.setMessage("ロック解除しました(アップデート）");
      dlg.setCancelable(false);
      dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(final DialogInterface dialog, final int which) {
              phase = PhaseBought;
              dialog.dismiss();
          }
      });
      AlertDialog alertDialog = dlg.create();
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();
    }else{
      phase = PhaseNone;
      tBilling.clean();
    }
  }

  /**
   * Handles the first billing result for both authentication() and upDate(), with the same unlock
   * dialog as AuthFinished on success.
   */
  public void AuthChecked(boolean found)
  {
    if(found){
      phase = PhaseWait;

      ((Avg)context).authentication.bought = true;
      ((Avg)context).authentication.save();

      AlertDialog.Builder dlg = new AlertDialog.Builder(context);
      dlg.setTitle(R.string.app_name);
      dlg.setMessage("ロック解除しました(チェック処理)");
      dlg.setCancelable(false);
      dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(final DialogInterface dialog, final int which) {
              phase = PhaseBought;
              dialog.dismiss();
          }
      });

      AlertDialog alertDialog = dlg.create();
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();
    }else{
      // Only an upgrade request on a copy not yet unlocked goes on to query the product. A plain
      // check, or an already-bought state, just ends the flow.
      if(phase == PhaseUpdate && ! ((Avg)context).authentication.bought){
        phase = PhaseDetails;
        // details() answers asynchronously, so tick() polls tBilling.isBusy() in PhaseDetails
        // before it calls purchase().
        tBilling.details();
      }else{
        phase = PhaseNone;
        tBilling.clean();
      }
    }
  }

  // インアッププレイ購入促進ダイアログ
  public void showPurchaseDialog()
  {
    // PhaseWait holds tick() at true until a button or cancel resets it. The upgrade button calls
    // upDate(), which replaces the phase with PhaseUpdate.
    phase = PhaseWait;

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setIcon(R.drawable.icon);
    builder.setTitle(((Avg)context).getString(R.string.app_name));
    builder.setMessage("シナリオロック解除キーを購入すると、本編をすべてプレイできる製品版へアップグレードされます。");
    builder.setNeutralButton("アップグレードする", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        upDate();
      }
    });

    builder.setNegativeButton(R.string.purchase_dialog_close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         phase = PhaseNone;
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
         phase = PhaseNone;
      }
    });
    builder.setCancelable(true);
    builder.create().show();
  }

  // メッセージダイアログ
  public void showDialog(String message)
  {
    // The billing connection is dropped before the message is shown. Both OK and cancel clean
    // again and return the flow to PhaseNone.
    tBilling.clean();
    phase = PhaseCloseWait;

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setIcon(R.drawable.icon);
    builder.setTitle(((Avg)context).getString(R.string.app_name));
    builder.setMessage(message);
    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        tBilling.clean();
        phase = PhaseNone;
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        tBilling.clean();
        phase = PhaseNone;
      }
    });
    builder.setCancelable(true);
    builder.create().show();
  }

  /**
   * Advances the flow by one step per call and returns false only in PhaseNone. PhaseBought and
   * PhaseBoughtWait each take one call, so the cleanup runs on the second tick after OK is
   * pressed.
   */
  public boolean tick()
  {
    boolean rc = true;

    switch(phase)
    {
    case PhaseNone:
      rc = false;
    break;

    case PhaseDetails:
      // Waits until the product query has finished. purchase() returns false when the query did
      // not find the product, and an error message is then shown.
      if(! tBilling.isBusy()){
        if(! tBilling.purchase()){
          showDialog("エラーが発生しました。");
        }
        phase = PhasePurchase;
      }
    break;

    case PhaseBought:
      {
        phase = PhaseBoughtWait;
      }
    break;

    case PhaseBoughtWait:
      {
        phase = PhaseNone;
        tBilling.clean();
        // The title menu is changed only when the host's phase is 6, and files are downloaded only
        // when the downloaded-files value is not 2.
        if(((Avg)context).getPhase() == 6){
          ((Avg)context).ttitlemenu.siteButtonhide();
          if(((Avg)context).globaldata.environment.getDownloadedFiles() != 2){
            ((Avg)context).tDownloadFiles2.start(true);
          }
        }
      }
    break;

    }

    return rc;
  }

  /**
   * Runs on the UI thread through TBilling.run. Cancel and error end the flow whatever the phase.
   * Any other result is routed by the phase that started the request, and found means the result
   * was RESULTE_UPDATE.
   */
  public void onBillingResult(int mode, int result)
  {
    if(result == TBilling.RESULTE_CANCEL){
      tBilling.clean();
      phase = PhaseNone;
    }else if(result == TBilling.RESULTE_ERROR){
      tBilling.clean();
      phase = PhaseNone;
    }else if (phase == PhaseBuyCheck || phase == PhaseUpdate) {
      AuthChecked(result == TBilling.RESULTE_UPDATE);
    }
    else if (phase == PhasePurchase) {
      AuthFinished(result == TBilling.RESULTE_UPDATE);
    }
    else{
      phase = PhaseNone;
      tBilling.clean();
    }
    
  }
}
