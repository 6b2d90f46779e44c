/*
 * Builds a full-surface overlay that lists scenes read from the memory-list XML resource. Each row
 * shows its thumbnail and caption when its memory flag is set, and a mask image with a question
 * mark when it is not. show() attaches the overlay, then the owner's repeated tick() calls drive a
 * phase value through slide-in, idle, slide-out and removal, with animation callbacks advancing
 * the phase. Picking an unlocked row stores its script file and label on the Avg activity, stops
 * the background music and slides the overlay away.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/******************************************************************************
 *
 *
 * メモリーモード関連ルーチン
 *
 *****************************************************************************/

public class TMemoryMode {

    private final static int MemoryModeBackgroundColor = 0xc0000000;	///<背景色
    private final static int MemoryModeEnabledColor = Color.WHITE;	///<通常文字色
    private final static int MemoryModeDisabledColor = 0xff808080;	///<無効文字色
    private final static int MemoryModeSelectCursorColor = 0x80808080;

    private final static String MaskPartsFileName = "img/thum_mask.img";

    private final static int FontSize = 24;

    /**
     * Phase values read by tick(); the constructor sets -1, which does nothing until show() sets
     * PhaseShow.
     */
    private final static int PhaseShow = 0;
    private final static int PhaseShowWait = 1;
    private final static int PhaseTick = 2;
    private final static int PhaseStart = 3;
    private final static int PhaseHide = 4;
    private final static int PhaseFinish = 5;

    private FrameLayout frameLayout;
    private LinearLayout layout;
    private Button button;				///<クローズボタン
    private ListView listView;
    private TScreenStatus tScreenStatus;
    private Context context;
    private ListAdapter listAdapter;
    /**
     * Caption text size; it is computed from magnification and density, but a FontSize element in
     * the memory-list XML replaces it.
     */
    private int fontSize;
    /**
     * True from the start of a slide animation until its end callback; while set, row clicks, the
     * close button, row enabling and the back key are all ignored.
     */
    private boolean isAnime;
    private int phase;
    /**
     * File the PhaseStart branch of tick() waits for and plays on the BGM track; it is cleared
     * when the slide-in begins.
     */
    private String loadFilename;

    /**
     * コンストラクタ
     *
     * @param cx Context
     * @param fl FrameLayout
     * @param ts TScreenStatus
     */
    TMemoryMode(Context cx, FrameLayout fl, TScreenStatus ts) {
        context = cx;
        frameLayout = fl;
        tScreenStatus = ts;

        // Example: magnification 1.5 and density 2.0 give 1.5 × 24 × 1.5 / 2 = 54 / 2 = 27.
        fontSize = (int) ((tScreenStatus.magnification * FontSize * 1.5F) / tScreenStatus.density);

        int buttonHeight;
        // On dense screens the button height scales with pixel density, so density 3.0 gives 96;
        // otherwise it stays at 48. The list is shortened by the same height so the button row
        // fits below it.
        if (TCanvas.getPixelDensity(cx) >= 2.0F) {
            buttonHeight = (int) (TCanvas.getPixelDensity(cx) * 32.0F);
        } else {
            buttonHeight = 48;
        }

        //レイアウトを設定する
        layout = new LinearLayout(cx);
        // The overlay copies the game surface's size and offset inside the frame, so it covers
        // exactly the drawn area.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
        flp.leftMargin = tScreenStatus.left;
        flp.topMargin = tScreenStatus.top;
        layout.setLayoutParams(flp);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(MemoryModeBackgroundColor);

        //ボタンの枠
        LinearLayout li = new LinearLayout(cx);
        li.setGravity(Gravity.CENTER);

        BitmapDrawable buttonbackground = (BitmapDrawable) cx.getResources().getDrawable(R.drawable.close_back);
        li.setBackgroundDrawable(buttonbackground);
        li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //リストビューのセレクタ
        StateListDrawable stateDrawable = new StateListDrawable();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(MemoryModeSelectCursorColor);
        // Only the pressed state gets a drawable, so the cursor colour appears only while a row is
        // touched.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);

        //リストビュー
        listAdapter = new ListAdapter(cx);
        listView = new ListView(cx);
        listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(memoryOnItemClickListener);
        listView.setOnItemLongClickListener(memoryOnItemLongClickListener);
        // A cache colour hint of 0 stops the list from painting a solid background while
        // scrolling, which keeps the translucent overlay see-through.
        listView.setCacheColorHint(0);
        listView.setSelector(stateDrawable);

        //クローズボタン
        button = new Button(cx);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(buttonHeight);
        // Width keeps an 80:48 ratio to the height; a height of 96 gives a width of 160.
        button.setWidth((int) ((buttonHeight / 48.0F) * 80.0F));
        button.setOnClickListener(new View.OnClickListener() {

                                       public void onClick(View v) {
                                           if (!isAnime)
                                               hide();
                                       }
                                   }
        );
        li.addView(button);

        //レイアウトを配置する
        layout.addView(listView);
        layout.addView(li);

        //メモリーリストの読み込み
        ArrayList<String> memorylist = new ArrayList<String>();
        // Each file element holds one comma-separated entry. Parse errors are swallowed, so
        // entries read before an error are kept.
        XmlResourceParser parser = context.getResources().getXml(R.xml.xml_memorylist);
        try {
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // nextText() consumes the element's text and its end tag, so the following
                        // next() continues after that element.
                        if (parser.getName().equals("file"))
                            memorylist.add(parser.nextText());
                        else if (parser.getName().equals("FontSize"))
                            fontSize = Integer.parseInt(parser.nextText());
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }
        parser.close();

        // The first pass finds the largest leading number so the array can be indexed by it;
        // numbers 0, 1 and 2 give max 2 and an array of 3.
        int max = 0;
        for (int t = 0; t < memorylist.size(); t++) {
            String[] s = memorylist.get(t).split(",");
            int i = Integer.parseInt(s[0]);
            if (i > max)
                max = i;
        }
        max++;
        String[][] entries = new String[max][];

        for (int t = 0; t < memorylist.size(); t++) {
            String s = memorylist.get(t);

            // Entry format is number,file,label,caption,thumbnail;
            // "2,s02.txt,start,Scene,th02.img" fills slot 2 with {s02.txt, start, Scene,
            // th02.img}. A repeated number overwrites the earlier entry.
            int index = s.indexOf(',');
            int number = Integer.parseInt(s.substring(0, index));
            entries[number] = s.substring(index + 1).split(",");
        }

        // Rows are added in number order, so list position equals the entry number and the
        // memory-flag index used by isEnabled and getView. Every number from 0 to max is expected
        // to be present.
        for (int t = 0; t < max; t++) {
            String s = entries[t][1];
            // A blank or whitespace-only label is stored as null.
            if (s.trim().equals(""))
                entries[t][1] = null;

            listAdapter.addItem(entries[t][0], entries[t][1], entries[t][2], entries[t][3]);
        }

        // Starts hidden, so getVisibility() reports false until the slide-in begins.
        layout.setVisibility(View.INVISIBLE);
        isAnime = false;
        phase = -1;
    }

    /**
     * Only attaches the overlay; the next tick() starts the animation through show2().
     */
    public void show() {
        frameLayout.addView(layout);
        phase = PhaseShow;
    }

    private void show2() {
        // Slides down from one layout height above its place; fill-after keeps the final position
        // after the animation ends.
        TranslateAnimation taAnimation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        taAnimation.setDuration(250);
        taAnimation.setFillAfter(true);
        taAnimation.setFillEnabled(true);
        taAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {

            public void onAnimationStart(Animation arg0) {
                loadFilename = null;
                // The layout becomes visible only once motion begins, so it never flashes in its
                // resting spot.
                layout.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                isAnime = false;
                // PhaseTick leaves tick() idle until a row click, the close button or the back key
                // calls hide().
                phase = PhaseTick;
            }
        });
        layout.setAnimation(taAnimation);
        isAnime = true;
        phase = PhaseShowWait;

        // Refreshing the adapter re-runs isEnabled now that isAnime is set, which disables every
        // row during the slide.
        listAdapter.notifyDataSetChanged();
        ((Avg) context).tCanvasDelta.invalidate();
    }

    public void hide() {
        // Mirrors show2: it slides up by the layout height, then hides the layout and sets
        // PhaseFinish so the next tick() detaches it.
        TranslateAnimation taAnimation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
        taAnimation.setDuration(250);
        taAnimation.setFillAfter(true);
        taAnimation.setFillEnabled(true);
        taAnimation.setAnimationListener(
                new TranslateAnimation.AnimationListener() {
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationEnd(Animation arg0) {
                        layout.setVisibility(View.INVISIBLE);
                        isAnime = false;
                        phase = PhaseFinish;
                    }

                    public void onAnimationStart(Animation arg0) {
                    }
                }
        );
        layout.setAnimation(taAnimation);
        isAnime = true;
        phase = PhaseHide;

        listAdapter.notifyDataSetChanged();
        ((Avg) context).tCanvasDelta.invalidate();
    }

    public boolean getVisibility() {
        if (layout.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * Returns true while the overlay should keep running, and false once it has removed itself.
     * The back key hides the overlay unless a slide is already running.
     */
    public boolean tick(TKey tkey) {
        if (tkey.getKeyCode() == KeyEvent.KEYCODE_BACK && !isAnime) {
            hide();
            return true;
        }

        switch (phase) {
            case PhaseShow:
                show2();
                break;
            case PhaseStart:
                // Polls storage on each tick. A missing file waits, and an existing file is played
                // on the BGM track and returns to PhaseTick. Any other status reads and clears the
                // HTTP error, returning to PhaseTick on cancel and re-requesting the file
                // otherwise.
                int fileStatus = ((Avg) context).tstorage.isFileExistsPack(loadFilename);
                if (fileStatus == TStorage.FileNotExists) {
                    //待機
                } else if (fileStatus == TStorage.FileExists) {
                    ((Avg) context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
                    phase = PhaseTick;
                } else {
                    int status = ((Avg) context).tHttp.getErrorStatus();
                    ((Avg) context).tHttp.clearErrorStatus();
                    if (status == THttp.StatusCancel) {
                        phase = PhaseTick;
                    } else {
                        ((Avg) context).tHttp.executeCgi(loadFilename, "this", "pack", true);
                    }
                }
                break;
            case PhaseFinish:
                //動作停止
                frameLayout.removeView(layout);
                return false;
            case PhaseTick:
            default:
                break;
        }
        return true;
    }

    /**
     * Holds the rows in entry-number order; enabling and rendering both look up the memory flag by
     * list position.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;
        private List<Status> list;
        private Bitmap thumnail;
        private Bitmap maskBitmap;

        public ListAdapter(Context c) {
            context = c;
            list = new ArrayList<Status>();
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public boolean isEnabled(int position) {
            // Every row is disabled during a slide; otherwise only rows whose memory flag is set
            // can be clicked.
            if (isAnime)
                return false;

            return ((Avg) context).globaldata.flags.getMemoryFlag(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            Status status = (Status) getItem(position);

            // A new row builds its image-plus-caption layout once and keeps both views in a
            // ViewHolder tag; recycled rows reuse them.
            if (convertView == null) {
                holder = new ViewHolder();

                holder.tvCaption = new TextView(context);
                holder.tvCaption.setPadding(0, 12, 0, 12);
                holder.tvCaption.setTextSize(fontSize);
                holder.tvCaption.setGravity(Gravity.CENTER);

                holder.imCaption = new ImageView(context);
                holder.imCaption.setPadding(8, 8, 8, 8);

                LinearLayout li = new LinearLayout(context);
                li.addView(holder.imCaption);
                li.addView(holder.tvCaption, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                v = li;

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            if (((Avg) context).globaldata.flags.getMemoryFlag(position)) {
                holder.tvCaption.setTextColor(MemoryModeEnabledColor);
                holder.tvCaption.setText(status.getCaption());

                // The thumbnail is loaded from storage each time the row is bound, and scaled by
                // the screen magnification.
                thumnail = TCanvas.scalingBitmap(((Avg) context).tstorage.loadImage(status.getthumnail()), ((Avg) context).tScreenStatus.magnification);

                holder.imCaption.setImageBitmap(thumnail);
            } else {
                holder.tvCaption.setTextColor(MemoryModeDisabledColor);

                // A locked row shows the mask image and a question mark in place of the caption.
                maskBitmap = TCanvas.scalingBitmap(((Avg) context).tstorage.loadImage(MaskPartsFileName), ((Avg) context).tScreenStatus.magnification);

                holder.imCaption.setImageBitmap(maskBitmap);
                holder.tvCaption.setText("？");
            }

            return v;
        }

        public void addItem(String file, String label, String caption, String thumnail) {
            list.add(new Status(file, label, caption, thumnail));
        }
    }

    private class ViewHolder {
        public ImageView imCaption;
        public TextView tvCaption;
    }

    /**
     * One list entry: the script file and label passed to the activity on click, plus the caption
     * and thumbnail path shown in the row.
     */
    private class Status {
        private String file;    ///<シナリオファイル
        private String label;   ///<ラベル
        private String caption; ///<キャプション
        private String thumnail;///<サムネイル

        public Status(String f, String l, String c, String t) {
            set(f, l, c, t);
        }

        public void set(String f, String l, String c, String t) {
            file = f;
            label = l;
            caption = c;
            thumnail = t;
        }

        public String getFile() {
            return file;
        }

        public String getLabel() {
            return label;
        }

        public String getCaption() {
            return caption;
        }

        public String getthumnail() {
            return thumnail;
        }
    }

    private final AdapterView.OnItemClickListener memoryOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            //アニメーション中は無視する
            if (isAnime)
                return;

            // Reached only for enabled rows, meaning unlocked entries while no slide is running.
            Status status = (Status) ((ListView) arg0).getItemAtPosition(arg2);
            ((Avg) context).memoryScriptFile = status.getFile();
            ((Avg) context).memoryLabelName = status.getLabel();
            // hide() sets isAnime, so later clicks are ignored while the overlay slides out.
            hide();

            //音楽は止めておきたい
            ((Avg) context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            ((Avg) context).localdata.script.setBGM(null, 0);
        }
    };

    private final AdapterView.OnItemLongClickListener memoryOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Returning true consumes long presses so they trigger nothing else.
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            return true;
        }
    };
}
