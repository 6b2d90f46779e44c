/*
 * Shows a sliding list of background music tracks over the game surface and plays the chosen one.
 * The constructor builds the list and close button and fills the list from listbgm.txt. show()
 * attaches the layout; then tick(), called by the host with the current key, runs the slide-in,
 * plays tracks picked from the list, and removes the layout after hide(). Listeners only set phase
 * or loadFilename, and tick() does the work. Closing while tHttp is busy cancels the request, and
 * a progress dialog holds tick() until the request ends.
 */
package net.torrario.avg.aqua_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TBgmMode
{
  private Context context;
  private int fontSize;
  private static final int BgmModeBackgroundColor = 0xc0000000;
  private static final int BgmModeSelectCursorColor = 0x80808080;
  private ListAdapter listAdapter;
  private LinearLayout layout;
  private FrameLayout frameLayout;
  private ListView listView;
  private Button button;
  private ProgressDialog progressDialog;
  /**
   * True while a slide animation runs. During it, taps on rows are ignored and the close button
   * and back key don't start hide().
   */
  private boolean isAnime;
  /**
   * -1 means inactive, which makes isBusy() false. It is set by the constructor and again once
   * PhaseFinish has removed the layout.
   */
  private int phase;

  /**
   * Asset path of the next track to play. The click listener builds it, and it is cleared when the
   * slide-in starts.
   */
  private String loadFilename;

  private static final int PhaseShow = 0;
  private static final int PhaseShowWait = 1;
  private static final int PhaseTick = 2;
  private static final int PhasePlay = 3;
  private static final int PhaseHide = 4;
  private static final int PhaseFinish = 5;

  private TScreenStatus tScreenStatus;

  private static final int FontSize = 24;

  private final AdapterView.OnItemClickListener bgmOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick ( AdapterView<?> parent, View view, final int position, long id )
    {
      // Taps during a slide are dropped here; the adapter's isEnabled also disables rows then.
      if(isAnime){
        return;
      }
      final ListView listview = (ListView)parent;
      final Status status = (Status)listview.getItemAtPosition(position);

      // A row with file opening becomes bgm/opening.snd. Playback happens on the next tick(), in
      // PhasePlay.
      loadFilename = "bgm/" + status.getFile() + ".snd";
      phase = PhasePlay;
    }
  };

  //---------------------------------------------
  //  リストアイテム長押し
  //---------------------------------------------
  private final AdapterView.OnItemLongClickListener bgmOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick ( AdapterView<?> parent, View view, int position, long id )
    {
      // Returning true consumes the long press, so it does not also count as a tap.
      return true;
    }
  };

  TBgmMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus)
  {
    int i;
    this.context = context;
    this.frameLayout = frameLayout;
    this.tScreenStatus = tScreenStatus;

    // 24 × 1.5 = 36, so magnification 1.0 with density 2.0 gives a text size of 18. A fontsize
    // line in listbgm.txt overrides this value.
    fontSize = (int)(FontSize * 1.5f * tScreenStatus.magnification / tScreenStatus.density);

    // Height of the close-button strip. Dense screens get 32 pixels per density unit, e.g. 96 at
    // density 3.0; others get a fixed 48.
    int scrollHeight = TCanvas.getPixelDensity(context) >= 2.0f ? (int)(32.0f * TCanvas.getPixelDensity(context)) : 48;

    layout = new LinearLayout(context);
    {
      FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
                   tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
                   Gravity.LEFT | Gravity.TOP
                  );
      // The margins place the panel exactly over the game surface.
      params.leftMargin = tScreenStatus.left;
      params.topMargin = tScreenStatus.top;
      layout.setLayoutParams(params);
    }
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(BgmModeBackgroundColor);

    // リスト下の閉じるボタン
    LinearLayout closeButtonLayout = new LinearLayout(context);
    closeButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    closeButtonLayout.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
    closeButtonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // リストのカーソル
    StateListDrawable sld = new StateListDrawable();
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.RECTANGLE);
    gd.setColor(BgmModeSelectCursorColor);
    // Only the pressed state gets the grey cursor; other states draw nothing.
    int[] ids = { android.R.attr.state_pressed };
    sld.addState(ids, gd);
      
    listAdapter = new ListAdapter(context);
    listView = new ListView(context);
    // The list takes the surface height minus the button strip, which leaves room for
    // closeButtonLayout below it.
    listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - scrollHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
    listView.setAdapter(listAdapter);
    listAdapter.notifyDataSetChanged();
    listView.setOnItemClickListener(bgmOnItemClickListener);
    listView.setOnItemLongClickListener(bgmOnItemLongClickListener);
    // A cache color hint of zero keeps the translucent background from being painted over while
    // the list scrolls.
    listView.setCacheColorHint(0);
    listView.setSelector(sld);

    button = new Button(context);
    button.setBackgroundResource(R.drawable.xml_close_button);
    button.setHeight(scrollHeight);
    // Keeps the button at an 80:48 shape, e.g. 80 pixels wide at height 48 and 160 at height 96.
    button.setWidth((int)(scrollHeight / 48.0f * 80.0f));
    button.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v) {

          // A running request is cancelled and a progress dialog is shown. tick() then waits for
          // the request to end and hides the list itself.
          if(((Avg)context).tHttp.isBusy()){
            ((Avg)context).tHttp.cancel(false);
            showWaitProgress();
          }else if(isAnime == false){
            hide();
          }
        }
      });
    closeButtonLayout.addView(button);

    layout.addView(listView);
    layout.addView(closeButtonLayout);

    //--リストデータファイル読込--
    List<String> textlist = ((Avg)context).tstorage.loadText("listbgm.txt");

    // Each line is key:value. fontsize sets the text size, and data adds a row written as
    // file,caption; other keys are skipped. For example, data: opening,Title\nSub gives file
    // opening and a two-line caption, because a literal backslash-n becomes a newline.
    for (i = 0; i < textlist.size(); i++) {
      String value = textlist.get(i);
      int dataseparator1;

      dataseparator1 = value.indexOf(':');
      String keystr = value.substring(0, dataseparator1);
      String param = value.substring(dataseparator1 + 1).trim();

      if("fontsize".equals(keystr)){
        fontSize = Integer.parseInt(param);
      }else if("data".equals(keystr)){
        int dataseparator2;

        dataseparator2 = param.indexOf(',');  // , 
        String key = param.substring(0, dataseparator2);
        String caption = param.substring(dataseparator2 + 1);
        caption = caption.replaceAll("\\\\" + "n", "\n"); // \n

        listAdapter.addItem(key, caption);
      }
    }
//--リスト読込ここまで--

    layout.setVisibility(View.INVISIBLE);
    isAnime = false;
    // Starts hidden, with phase -1 keeping isBusy() false until show() is called.
    phase = -1;
  }

  public void show()
  {
    // Only attaches the layout here; the slide-in itself starts from tick() in PhaseShow.
    // hideWaitProgress clears any dialog left over from an earlier close.
    frameLayout.addView(layout);

    hideWaitProgress();

    phase = PhaseShow;
  }

  private void show2()
  {
    // Slides from one layout height above its place down into place over 250 ms. Fill-after keeps
    // the layout at the end position.
    TranslateAnimation anime = new TranslateAnimation(
      0,
      0,
      -layout.getHeight(),
      0
    );

    anime.setDuration(250);
    anime.setFillAfter(true);
    anime.setFillEnabled(true);
    
    anime.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The layout becomes visible only when the animation starts, and any pending track choice
        // is dropped.
        loadFilename = null;
        layout.setVisibility(View.VISIBLE);
      }
      
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      
      @Override
      public void onAnimationEnd(Animation animation) {
        isAnime = false;
        phase = PhaseTick;
      }
    });
    
    layout.setAnimation(anime);
    isAnime = true;

    phase = PhaseShowWait;

    listAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();
  }

  // リストを隠す
  public void hide()
  {
    // The reverse of show2: the layout slides up by its own height. At the end it turns invisible
    // and PhaseFinish lets tick() remove it.
    TranslateAnimation anime = new TranslateAnimation(
       0,
       0,
       0,
       -layout.getHeight()
    );

    anime.setDuration(250);
    anime.setFillAfter(true);
    anime.setFillEnabled(true);
    
    anime.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      
      @Override
      public void onAnimationEnd(Animation animation) {
        layout.setVisibility(View.INVISIBLE);
        isAnime = false;
        phase = PhaseFinish;
      }
    });
    
    layout.setAnimation(anime);
    isAnime = true;

    phase = PhaseHide;

    listAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();
  }

  public boolean getVisibility()
  {
    return layout.getVisibility() == View.VISIBLE ? true : false;
  }

  /**
   * Returns true while the screen stays open and false once it is removed. With the wait dialog
   * up, it returns false on each call until tHttp is idle and no slide runs. It then closes the
   * dialog, starts hide() and returns true.
   */
  public boolean tick(TKey key)
  {
    if(progressDialog != null){
      if(! ((Avg)context).tHttp.isBusy()){
        ((Avg)context).tHttp.clearErrorStatus();
        if(! isAnime){
          hideWaitProgress();
          hide();
          return true;
        }
      }
      return false;
    }

    boolean rc = true;

    // Back acts like the close button and skips the phase switch for this call.
    if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if(((Avg)context).tHttp.isBusy()){
        ((Avg)context).tHttp.cancel(false);
        showWaitProgress();
      }else if(! isAnime){
        hide();
      }
      return rc;
    }

    switch(phase){
    case PhaseShow:
      show2();
    break;

    case PhaseShowWait:
    break;

    case PhaseHide:
    break;

    case PhaseTick:
    break;

    // Playback starts here rather than in the click listener. Returning to PhaseTick makes each
    // tap play the track once.
    case PhasePlay:
      ((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
      phase = PhaseTick;
    break;

    // Removes the layout and goes inactive; rc false tells the caller the mode is over.
    case PhaseFinish:
      frameLayout.removeView(layout);
      phase = -1;
      rc = false;
    break;
    }
    return rc;
  }

  public boolean isBusy()
  {
    return phase == -1 ? false : true;
  }

  private void showWaitProgress()
  {
    // Non-cancelable spinner. Only hideWaitProgress, called from tick() or show(), dismisses it,
    // and a non-null progressDialog puts tick() into wait mode.
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage("通信切断中");
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  private void hideWaitProgress()
  {
    if(progressDialog != null){
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private class Status
  {
    private String file;
    private String caption;

    public Status(String file, String caption)
    {
      set(file, caption);
    }

    public void set(String file, String caption)
    {
      this.file = file;
      this.caption =  caption;
    }

    public String getFile()
    {
      return file;
    }

    public String getCaption()
    {
      return caption;
    }
  }

  /**
   * Backs the list with Status rows in file order; an item's id is its position.
   */
  private class ListAdapter extends BaseAdapter
  {
    private Context context;
    private List<Status> list;

    public ListAdapter(Context context)
    {
      this.context = context;
      this.list = new ArrayList<Status>();
    }

    @Override
    public int getCount()
    {
      return list.size();
    }

    @Override
    public Object getItem(int position)
    {
      return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
      // Disables every row while a slide animation runs.
      return isAnime == false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder vh;

      Status status = (Status)getItem(position);
          
      // Rows are built once and then reused. The ViewHolder stored as the tag gives back the
      // caption view without a lookup.
      if ( convertView == null ) {
        vh = new ViewHolder();

        vh.tvCaption = new TextView(context);
        vh.tvCaption.setPadding(0, 4, 0, 4);
        vh.tvCaption.setTextSize(fontSize);
        vh.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

        convertView = new LinearLayout(context);
        ((LinearLayout)convertView).setGravity(Gravity.CENTER_HORIZONTAL);
        ((LinearLayout)convertView).addView(vh.tvCaption);
        convertView.setTag(vh);

      } else {
        vh = (ViewHolder)convertView.getTag();
      }
          
      vh.tvCaption.setText(status.getCaption());

      return convertView;
    }

    public void addItem(String bgm, String caption)
    {
      list.add(new Status(bgm, caption));
    }
  }

  private class ViewHolder
  {
    TextView tvCaption;
  }
}
