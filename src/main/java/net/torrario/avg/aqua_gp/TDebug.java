/*
 * Builds a debug overlay on top of the game's FrameLayout. It is a translucent full-screen list
 * that opens on a main menu and leads into pages that show and edit flag values, plus a keypad
 * dialog for numeric flags, a five-column grid for jumping to a script, and two optional text
 * readouts. The int field mode is the shared state: the list item-click listener, the list
 * adapter's row rendering and back() all switch on it, and makeMainMenu/makeFlagMenu rebuild the
 * rows and set mode together. show() refills ScriptMenuID each time the overlay opens, and the
 * script page and grid read it. All game state is reached by casting the Context to Avg.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Owns every view it adds to frameLayout and removes them again through back(), hideTextView,
 * hideTextView2 and hideScriptJump.
 */
public class TDebug {
    private Context context;
    private FrameLayout frameLayout;
    private LinearLayout layout;
    private ListView listView;

    private ListAdapter listAdapter;
    private GridAdapter gridAdapter;
    private GridView gridView;

    /**
     * textView is the bottom-aligned status readout and textView2 the top-aligned one; a null
     * field means that readout is off, and the main-menu toggles and statusRender test exactly
     * that.
     */
    private TextView textView, textView2;
    /**
     * Holds one of the Mode constants; values 2 to 9 are passed to makeFlagMenu as its id and
     * stored here unchanged, so they double as page identifiers.
     */
    private int mode;
    /**
     * Row index of the most recent list click, recorded before any dispatch so the keypad dialog's
     * confirm handler knows which flag to write.
     */
    private int lastPosition;
    private TextView tvFlagMenu;
    private String stringFlagMenu;
    private String buildDate;
    /**
     * Kept as long so a typed value can grow past the int range and be clamped in ClickListener
     * before the dialog casts it to int.
     */
    private long intFlagMenu;
    /**
     * Script names laid out for the five-column grid, with empty strings as padding cells; built
     * in show().
     */
    private String[] ScriptMenuID;
    /**
     * True when the canvas is wider than 16:9, in which case the readouts are sized to the game
     * surface instead of filling the frame.
     */
    private boolean w16over;
    /**
     * Appended as-is after the script counter in the bottom readout by statusRender.
     */
    public String debugString = "";
    public String debugStatusText = "";

    private static final int FontSize = 24;

    private static final String DebugMenuCaptionGlobalFlag = "global flag";
    private static final String DebugMenuCaptionTitleFlag = "title flag";
    private static final String DebugMenuCaptionAlbumFlag = "album flag";
    private static final String DebugMenuCaptionMemoryFlag = "memory flag";
    private static final String DebugMenuCaptionSelectFlag = "select flag";
    private static final String DebugMenuCaptionLocalFlag = "local flag";
    private static final String DebugMenuCaptionScript = "script jump";
    private static final String DebugMenuCaptionStatus = "status on/off";
    private static final String DebugMenuCaptionOrder = "order on/off";
    private static final String DebugMenuCaptionOtherFlag = "other flag";

    /**
     * These indices must match the order of addItem calls in makeMainMenu, because onItemClick
     * switches on the clicked row position.
     */
    private static final int MainMenuIDGlobalFlag = 0;
    private static final int MainMenuIDTitleFlag = 1;
    private static final int MainMenuIDAlbumFlag = 2;
    private static final int MainMenuIDMemoryFlag = 3;
    private static final int MainMenuIDSelectFlag = 4;
    private static final int MainMenuIDOtherFlag = 5;
    private static final int MainMenuIDLocalFlag = 6;
    private static final int MainMenuIDScript = 7;
    private static final int MainMenuIDStatus = 8;
    private static final int MainMenuIDOrder = 9;
    private static final int MainMenuIDBuildDate = 10;

    private static final String DebugMenuCaptionAdultFlag = "adult(a)";
    private static final String DebugMenuCaptionBuyFlag = "buy(b)";

    /**
     * Row positions on the "other flag" page, which makeFlagMenu fills with exactly two rows.
     */
    private static final int OtherMenuIDAdult = 0;
    private static final int OtherMenuIDBuy = 1;

    private static final int ModeHidden = 0;
    private static final int ModeMainMenu = 1;
    private static final int ModeGlobalFlagMenu = 2;
    private static final int ModeTitleFlagMenu = 3;
    private static final int ModeAlbumFlagMenu = 4;
    private static final int ModeMemoryFlagMenu = 5;
    private static final int ModeSelectFlagMenu = 6;
    private static final int ModeOtherFlagMenu = 7;
    private static final int ModeLocalFlagMenu = 8;
    private static final int ModeScriptMenu = 9;
    private static final int ModeScriptHidden = 10;

    /**
     * ARGB values: 0xC0 alpha makes the overlay black at about three quarters opacity, and 0x80
     * makes the pressed-row highlight a half-transparent grey.
     */
    private static final int BackgroundColor = 0xC0000000;
    private static final int SelectCursorColor = 0x80808080;

    /**
     * Column count for the script grid; show() pads ScriptMenuID in multiples of this so each
     * prefix group starts on a new row.
     */
    private static final int ScriptJumpColmun = 5;
    private static final int ScriptJumpFontSize = 18;

    /**
     * Sets up the overlay views without attaching them (mode starts hidden), measures the canvas
     * aspect ratio, and reads a build timestamp from the installed package.
     */
    TDebug(Context context, FrameLayout frame) {
        this.context = context;
        frameLayout = frame;
        layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(BackgroundColor);
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable selector = new GradientDrawable();
        selector.setShape(GradientDrawable.RECTANGLE);
        selector.setColor(SelectCursorColor);
        // Only the pressed state gets the grey rectangle, so rows are highlighted while touched
        // and show no color otherwise.
        drawable.addState(new int[]{android.R.attr.state_pressed}, selector);

        listAdapter = new ListAdapter(context);
        listView = new ListView(context);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        listView.setCacheColorHint(0); // スクロール時に違和感のある黒が表示されなくなる
        listView.setSelector(drawable);
        listView.setMinimumHeight(48);
        layout.addView(listView);
        mode = ModeHidden;

        Avg avg = (Avg) context;
        float w = avg.tCanvasDelta.getWidth();
        float h = avg.tCanvasDelta.getHeight();
        // 1.7777778 is 16/9; for example a 2400x1080 canvas gives 2.22, so w16over becomes true,
        // while 1920x1080 gives exactly 1.7778 and leaves it false.
        if (w / h > 1.7777778f) w16over = true;

        try {
            // The APK is opened as a zip, and the modification time stored on its
            // META-INF/MANIFEST.MF entry is used as the build date; the time is read from the
            // entry after the archive is closed.
            File file = new File(((Avg) context).getApplicationInfo().sourceDir);
            ZipFile zipfile = new ZipFile(file);
            ZipEntry entry = zipfile.getEntry("META-INF/MANIFEST.MF");
            zipfile.close();
            long time = entry.getTime();

            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss", Locale.JAPAN);
            buildDate = "build date " + format.format(date);
            LogUtil.log(buildDate);

        } catch (Exception e) {
            // On any failure, including a missing manifest entry, the trace is printed and
            // buildDate stays unset.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the overlay is already showing, so repeated calls don't add the layout
     * twice.
     */
    public void show() {

        if (mode != ModeHidden) return;

        makeMainMenu();
        frameLayout.addView(layout);

        // Groups script file names by their first two characters so the grid shows one block per
        // prefix. When the prefix changes, padding moves the next block to the start of a row and
        // adds a blank row. For example, 3 names under one prefix leave size 3, r 3, and 10-3 = 7
        // blanks are added, so the next block starts at index 10. A block of exactly five gets
        // five blanks. lastSection starts as a five-character string, so it never equals a
        // two-character prefix and the first name triggers the change branch with count 0, adding
        // nothing.
        String[] str = ((Avg) context).tstorage.getFileList("script");
        String lastSection = "cm_00";
        int currentSection = 0;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < str.length; i++) {
            try {
                // A name shorter than two characters throws here and is skipped.
                String section = str[i].substring(0, 2);
                if (!lastSection.equals(section)) {
                    int count = list.size();
                    int r = count % ScriptJumpColmun;
                    if (currentSection == ScriptJumpColmun) {
                        for (int j = 0; j < ScriptJumpColmun; j++) {
                            list.add("");
                        }
                    } else if (r != 0) {
                        for (int j = 0; j < ScriptJumpColmun * 2 - r; j++) {
                            list.add("");
                        }
                    }
                    currentSection = 0;
                    lastSection = section;
                }

                // indexOf returns -1 when ".src" is absent, so substring throws and the name is
                // dropped. Any padding and section change for a new prefix has already happened by
                // then.
                list.add(str[i].substring(0, str[i].indexOf(".src")));
                currentSection++;
            } catch (Exception e) {
                // entries without ".src" are skipped
            }
        }

        // Copied into an array because GridAdapter and getFlagName index it directly by grid or
        // row position.
        ScriptMenuID = new String[list.size()];
        for (int i = 0; i < ScriptMenuID.length; i++) {
            ScriptMenuID[i] = list.get(i);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Walks one level up from the current page. From the main menu it detaches the overlay. From
     * any sub-page it tears down the script grid, unhides the list and rebuilds the main menu.
     * ModeScriptHidden is set only by the grid click handler just before calling back(), and it
     * closes everything, including the title menu, in one step.
     */
    public void back() {

        switch (mode) {
            case ModeHidden:
                break;

            case ModeMainMenu:
                frameLayout.removeView(layout);
                mode = ModeHidden;
                ((Avg) context).hideNavigationBar();
                break;

            case ModeGlobalFlagMenu:
            case ModeTitleFlagMenu:
            case ModeAlbumFlagMenu:
            case ModeMemoryFlagMenu:
            case ModeSelectFlagMenu:
            case ModeOtherFlagMenu:
            case ModeLocalFlagMenu:
            // The script page hid the list to show the grid, so the list must be made visible
            // again here before the main menu rows are rebuilt.
            case ModeScriptMenu:
                hideScriptJump();
                listView.setVisibility(View.VISIBLE);
                makeMainMenu();
                break;

            case ModeScriptHidden:
                hideScriptJump();
                listView.setVisibility(View.VISIBLE);

                frameLayout.removeView(layout);
                ((Avg) context).ttitlemenu.hide();
                mode = ModeHidden;
                ((Avg) context).hideNavigationBar();
                break;

            default:
                break;
        }
    }

    /**
     * Also true during ModeScriptHidden, which only lasts while back() runs after a script jump.
     */
    public boolean getVisibility() {
        return mode != ModeHidden;
    }

    /**
     * Creates the bottom readout once; further calls while it exists do nothing. Its text is
     * filled only by statusRender.
     */
    public void showTextView() {
        if (textView == null) {
            textView = new TextView(context);
            if (w16over) {
                // On wide screens the view takes the game surface's width and left offset so the
                // text stays over the game image rather than the side margins.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                param.leftMargin = ((Avg) context).tScreenStatus.left;
                textView.setLayoutParams(param);
            } else {
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            textView.setGravity(Gravity.BOTTOM);
            textView.setShadowLayer(1, 2, 2, 0xFF202020);
            frameLayout.addView(textView);
        }
    }

    public void showTextView2() {
        if (textView2 == null) {
            textView2 = new TextView(context);
            if (w16over) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                param.leftMargin = ((Avg) context).tScreenStatus.left;
                textView2.setLayoutParams(param);
            } else {
                textView2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            textView2.setGravity(Gravity.TOP);
            textView2.setShadowLayer(1, 2, 2, 0xFF202020);
            textView2.setTextColor(0xFFC0C0C0);
            textView2.setTextSize(16);
            frameLayout.addView(textView2);
        }
    }

    /**
     * Nulling the field after removal is what lets the main-menu toggle and statusRender treat the
     * readout as off.
     */
    private void hideTextView() {
        if (textView != null) {
            frameLayout.removeView(textView);
            textView = null;
        }
    }

    private void hideTextView2() {
        if (textView2 != null) {
            frameLayout.removeView(textView2);
            textView2 = null;
        }
    }


    /**
     * The row order here defines the MainMenuID values. The build date row at index 10 has no
     * click action because onItemClick has no case for it.
     */
    private void makeMainMenu() {
        listAdapter.clearItem();
        listAdapter.addItem(DebugMenuCaptionGlobalFlag);
        listAdapter.addItem(DebugMenuCaptionTitleFlag);
        listAdapter.addItem(DebugMenuCaptionAlbumFlag);
        listAdapter.addItem(DebugMenuCaptionMemoryFlag);
        listAdapter.addItem(DebugMenuCaptionSelectFlag);
        listAdapter.addItem(DebugMenuCaptionOtherFlag);
        listAdapter.addItem(DebugMenuCaptionLocalFlag);
        listAdapter.addItem(DebugMenuCaptionScript);
        listAdapter.addItem(DebugMenuCaptionStatus);
        listAdapter.addItem(DebugMenuCaptionOrder);
        listAdapter.addItem(buildDate);
        listAdapter.notifyDataSetChanged();
        mode = ModeMainMenu;
        ((Avg) context).showNavigationBar();
    }

    /**
     * Fills the list with caption-less rows. Only the count matters, because getView gets each
     * row's text from getFlagName using the mode set at the end. The count follows the matching
     * settings size, two rows for the other page, and the combined size of both local flag ranges.
     */
    private void makeFlagMenu(int id) {
        listAdapter.clearItem();

        if (id == ModeGlobalFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.globalFlagSize; i++) {
                listAdapter.addItem(null);
            }

        } else if (id == ModeTitleFlagMenu) {
            for (int i = 0; i < TTitleMenu.MenuBufferCount; i++) {
                listAdapter.addItem(null);
            }

        } else if (id == ModeAlbumFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.albumFlagSize; i++) {
                listAdapter.addItem(null);
            }

        } else if (id == ModeMemoryFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.memoryFlagSize; i++) {
                listAdapter.addItem(null);
            }

        } else if (id == ModeSelectFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.selectFlagSize; i++) {
                listAdapter.addItem(null);
            }

        } else if (id == ModeOtherFlagMenu) {
            listAdapter.addItem(null);
            listAdapter.addItem(null);

        } else if (id == ModeLocalFlagMenu) {
            for (int i = 0; i < (((Avg) context).settings.localFlagSize + ((Avg) context).settings.localFlagSize2); i++) {
                listAdapter.addItem(null);
            }


        } else if (id == ModeScriptMenu) {
            for (int i = 0; i < ScriptMenuID.length; i++) {
                listAdapter.addItem(null);
            }
        }

        // mode is set after the rows so the adapter's next rendering uses the new page's
        // formatter.
        listAdapter.notifyDataSetChanged();

        mode = id;
    }

    /**
     * Formats one row from the live flag value on every call, so the list shows current values
     * after any notifyDataSetChanged. Example: global flag 3 holding 12 gives "g03 12".
     */
    private String getFlagName(final int position) {
        if (mode == ModeGlobalFlagMenu) {
            return String.format(Locale.JAPANESE, "g%02d %d", position, ((Avg) context).globaldata.flags.getGlobalFlag(position));

        } else if (mode == ModeTitleFlagMenu) {
            // The title menu's name is right-aligned in 10 characters and the boolean is
            // left-aligned in 5, which lines the values up in a column.
            return String.format(Locale.JAPANESE, "%10s(t%02d) %-5s", ((Avg) context).ttitlemenu.getFlagName(position), position, ((Avg) context).globaldata.flags.getTitleMenuFlag(position));

        } else if (mode == ModeAlbumFlagMenu) {
            return String.format(Locale.JAPANESE, "CG%03d %-5s", position, ((Avg) context).globaldata.flags.getAlbumFlag(position));

        } else if (mode == ModeMemoryFlagMenu) {
            return String.format(Locale.JAPANESE, "Memory%02d %-5s", position, ((Avg) context).globaldata.flags.getMemoryFlag(position));

        } else if (mode == ModeSelectFlagMenu) {
            return String.format(Locale.JAPANESE, "Select%02d %d", position, ((Avg) context).globaldata.flags.getSelectFlag(position));

        } else if (mode == ModeOtherFlagMenu) {
            if (position == OtherMenuIDAdult) {
                return String.format(Locale.JAPANESE, "%8s %-5s", DebugMenuCaptionAdultFlag, ((Avg) context).settings.adultMode);

            } else if (position == OtherMenuIDBuy) {
                return String.format(Locale.JAPANESE, "%8s %-5s", DebugMenuCaptionBuyFlag, ((Avg) context).authentication.bought);

            }
            // Only positions 0 and 1 exist on this page, so this fallback isn't reached from the
            // list.
            return null;

        } else if (mode == ModeLocalFlagMenu) {
            // Local flags are one flat index range; positions from localFlagSize on also show an
            // offset into the second range. With localFlagSize 100, position 105 reads "f105(w05)
            // v".
            if (position < ((Avg) context).settings.localFlagSize) {
                return String.format(Locale.JAPANESE, "f%02d %d", position, ((Avg) context).localdata.flags.getLocalFlag(position));

            } else {
                return String.format(Locale.JAPANESE, "f%02d(w%02d) %d", position, position - ((Avg) context).settings.localFlagSize, ((Avg) context).localdata.flags.getLocalFlag(position));

            }

        } else if (mode == ModeScriptMenu) {
            return ScriptMenuID[position];
        }

        return null;
    }

    /**
     * Opens a keypad dialog for entering a signed integer for the row at lastPosition. Entry
     * always starts at 0, not at the flag's current value, and the confirm button writes the typed
     * value for whichever numeric page opened it.
     */
    private void showFlagMenuDialog() {
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout n = new LinearLayout(context);
        n.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.HORIZONTAL);
        // Pushes the sign and clear keys to the right end of the top row, next to the label.
        right.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        right.setLayoutParams(param);

        tvFlagMenu = new TextView(context);
        // The label and two blank lines are kept separately so ClickListener can redraw the label
        // plus the current number on each key press.
        stringFlagMenu = getFlagName(lastPosition) + "\n\n";
        intFlagMenu = 0;
        tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        tvFlagMenu.setPadding(8, 4, 0, 4);

        ClickListener clickListener = new ClickListener();
        
        // Tags 0 to 9 are digit values, 10 toggles the sign and 11 clears; ClickListener reads
        // only the tag, not the button text.
        final Button btn0 = new Button(context);
        btn0.setText(" ０ ");
        btn0.setTag(0);
        btn0.setOnClickListener(clickListener);
        final Button btn1 = new Button(context);
        btn1.setText(" １ ");
        btn1.setTag(1);
        btn1.setOnClickListener(clickListener);
        final Button btn2 = new Button(context);
        btn2.setText(" ２ ");
        btn2.setTag(2);
        btn2.setOnClickListener(clickListener);
        final Button btn3 = new Button(context);
        btn3.setText(" ３ ");
        btn3.setTag(3);
        btn3.setOnClickListener(clickListener);
        final Button btn4 = new Button(context);
        btn4.setText(" ４ ");
        btn4.setTag(4);
        btn4.setOnClickListener(clickListener);
        final Button btn5 = new Button(context);
        btn5.setText(" ５ ");
        btn5.setTag(5);
        btn5.setOnClickListener(clickListener);
        final Button btn6 = new Button(context);
        btn6.setText(" ６ ");
        btn6.setTag(6);
        btn6.setOnClickListener(clickListener);
        final Button btn7 = new Button(context);
        btn7.setText(" ７ ");
        btn7.setTag(7);
        btn7.setOnClickListener(clickListener);
        final Button btn8 = new Button(context);
        btn8.setText(" ８ ");
        btn8.setTag(8);
        btn8.setOnClickListener(clickListener);
        final Button btn9 = new Button(context);
        btn9.setText(" ９ ");
        btn9.setTag(9);
        btn9.setOnClickListener(clickListener);
        final Button btnBkSp = new Button(context);
        btnBkSp.setText(" － ");
        btnBkSp.setTag(10);
        btnBkSp.setOnClickListener(clickListener);
        final Button btnC = new Button(context);
        btnC.setText(" Ｃ ");
        btnC.setTag(11);
        btnC.setOnClickListener(clickListener);

        right.addView(btnBkSp);
        right.addView(btnC);

        top.addView(tvFlagMenu);
        top.addView(right);

        // Digits are split into two rows of five below the label row.
        n.addView(btn0);
        n.addView(btn1);
        n.addView(btn2);
        n.addView(btn3);
        n.addView(btn4);

        bottom.addView(btn5);
        bottom.addView(btn6);
        bottom.addView(btn7);
        bottom.addView(btn8);
        bottom.addView(btn9);

        main.addView(top);
        main.addView(n);
        main.addView(bottom);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(main);
        dialog.setPositiveButton("決定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the global, select and local pages open this dialog, so these three
                // branches cover every way it is reached. The cast is safe because ClickListener
                // clamps the value to the int range.
                if (mode == ModeGlobalFlagMenu) {
                    ((Avg) context).globaldata.flags.setGlobalFlag(lastPosition, (int) intFlagMenu);

                } else if (mode == ModeSelectFlagMenu) {
                    ((Avg) context).globaldata.flags.setSelectFlag(lastPosition, (int) intFlagMenu);

                } else if (mode == ModeLocalFlagMenu) {
                    ((Avg) context).localdata.flags.setLocalFlag(lastPosition, (int) intFlagMenu);
                }

                // Refreshes the rows so the edited flag's new value appears at once.
                listAdapter.notifyDataSetChanged();
            }
        });
        // Cancelling, or dismissing via back or outside touch, discards the typed value.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setCancelable(true);

        dialog.create().show();
    }

    /**
     * Dispatches a row tap by the current page: on the main menu the position picks a sub-page or
     * toggles a readout. Boolean pages flip the tapped flag in place. Numeric pages open the
     * keypad dialog.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Recorded first because showFlagMenuDialog and its confirm handler read lastPosition
            // rather than the click argument.
            lastPosition = position;

            switch (mode) {
                case ModeMainMenu:
                    switch (position) {
                        case MainMenuIDGlobalFlag:
                            makeFlagMenu(ModeGlobalFlagMenu);
                            break;
                        case MainMenuIDTitleFlag:
                            makeFlagMenu(ModeTitleFlagMenu);
                            break;
                        case MainMenuIDAlbumFlag:
                            makeFlagMenu(ModeAlbumFlagMenu);
                            break;
                        case MainMenuIDMemoryFlag:
                            makeFlagMenu(ModeMemoryFlagMenu);
                            break;
                        case MainMenuIDSelectFlag:
                            makeFlagMenu(ModeSelectFlagMenu);
                            break;
                        case MainMenuIDOtherFlag:
                            makeFlagMenu(ModeOtherFlagMenu);
                            break;
                        case MainMenuIDLocalFlag:
                            makeFlagMenu(ModeLocalFlagMenu);
                            break;
                        case MainMenuIDScript:
                            // Script jump uses the grid, not the list: the list is still rebuilt
                            // and mode set, then hidden behind the grid. back() reverses both.
                            makeFlagMenu(ModeScriptMenu);
                            listView.setVisibility(View.INVISIBLE);
                            showScriptJump();
                            break;
                        case MainMenuIDStatus:
                            // Each of these two entries toggles its readout based on whether the
                            // view exists, so a second tap removes it.
                            if (textView == null) {
                                showTextView();
                            } else {
                                hideTextView();
                            }
                            break;
                        case MainMenuIDOrder:
                            if (textView2 == null) {
                                showTextView2();
                            } else {
                                hideTextView2();
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case ModeGlobalFlagMenu:
                    showFlagMenuDialog();
                    break;

                case ModeTitleFlagMenu:
                    ((Avg) context).globaldata.flags.setTitleMenuFlag(position, !((Avg) context).globaldata.flags.getTitleMenuFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeAlbumFlagMenu:
                    ((Avg) context).globaldata.flags.setAlbumFlag(position, !((Avg) context).globaldata.flags.getAlbumFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeMemoryFlagMenu:
                    ((Avg) context).globaldata.flags.setMemoryFlag(position, !((Avg) context).globaldata.flags.getMemoryFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeSelectFlagMenu:
                    showFlagMenuDialog();
                    break;

                case ModeOtherFlagMenu:

                    // The adult setting is only flipped in memory here, while the bought state is
                    // also persisted through authentication.save().
                    if (position == OtherMenuIDAdult) {
                        ((Avg) context).settings.adultMode = !((Avg) context).settings.adultMode;
                    } else if (position == OtherMenuIDBuy) {
                        ((Avg) context).authentication.bought = !((Avg) context).authentication.bought;
                        ((Avg) context).authentication.save();
                    }

                    listAdapter.notifyDataSetChanged();
                    break;
                case ModeLocalFlagMenu:
                    showFlagMenuDialog();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returning true marks the long press as handled, so a long press on a row does nothing.
     */
    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

            return true;
        }
    };

    /**
     * Writes the current values into whichever readouts exist and skips those that are off. The
     * bottom line shows the script status name, the script counter over the source size, then
     * debugString; for example "\nmain: 12/340".
     */
    public void statusRender() {
        if (textView != null) {
            String str = "\n" + ((Avg) context).localdata.script.getStatus().getName() + ": " + ((Avg) context).tScript.getScriptCounter() + "/" + ((Avg) context).tScript.getScriptSourceSize() + debugString;
            textView.setText(str);
        }
        if (textView2 != null) textView2.setText(debugStatusText);
    }

    /**
     * Builds a new grid and adapter on every call and places the grid exactly over the game
     * surface using its size and top-left offsets. Padding cells are blank and can't be tapped,
     * because GridAdapter disables empty entries.
     */
    private void showScriptJump() {
        gridAdapter = new GridAdapter(context);
        gridView = new GridView(context);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth, ((Avg) context).tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
        param.leftMargin = ((Avg) context).tScreenStatus.left;
        param.topMargin = ((Avg) context).tScreenStatus.top;
        gridView.setLayoutParams(param);
        gridView.setNumColumns(ScriptJumpColmun);
        gridView.setVerticalSpacing(10);
        gridView.setCacheColorHint(0); // スクロール時に違和感のある黒が表示されなくなる
        gridView.setAdapter(gridAdapter);
        frameLayout.addView(gridView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Avg) context).cleanScript();
                ((Avg) context).tScript.nextScript(ScriptMenuID[position]);
                ((Avg) context).tCanvasDelta.setWipe("fade", 1000);
                ScriptStatus status = new ScriptStatus();
                // The pushed entry uses the first name in the list, ScriptMenuID[0], with counter
                // 1, not the name that was tapped.
                status.name = ScriptMenuID[0];
                status.counter = 1;
                ((Avg) context).localdata.script.pushStack(status);
                ((Avg) context).setPhase(TStatus.PScriptStart);
                mode = ModeScriptHidden;
                back();
            }
        });
    }

    /**
     * Dropping both references means the next script jump starts from newly built views.
     */
    private void hideScriptJump() {
        frameLayout.removeView(gridView);
        gridView = null;
        gridAdapter = null;
    }

    /**
     * Handles every keypad button; the button's Integer tag goes through string concatenation so
     * parseInt can read it.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int num = Integer.parseInt(view.getTag() + "");
            if (num <= 9) {
                // Digits extend the number away from zero in its current sign. For example, -1
                // then 2 gives -1*10-2 = -12. At 214748364, pressing 8 gives 2147483648, which is
                // clamped to Integer.MAX_VALUE.
                if (intFlagMenu >= 0) {
                    intFlagMenu = intFlagMenu * 10 + num;
                    if (intFlagMenu > Integer.MAX_VALUE) {
                        intFlagMenu = Integer.MAX_VALUE;
                    }
                } else {
                    intFlagMenu = intFlagMenu * 10 - num;
                    if (intFlagMenu < Integer.MIN_VALUE) {
                        intFlagMenu = Integer.MIN_VALUE;
                    }
                }

            } else if (num == 10) {
                // Negating 0 leaves 0, so a minus sign only takes effect after a non-zero digit.
                // Negating Integer.MIN_VALUE gives 2147483648, which is clamped back to MAX_VALUE.
                intFlagMenu = intFlagMenu * (-1);
                if (intFlagMenu > Integer.MAX_VALUE) {
                    intFlagMenu = Integer.MAX_VALUE;
                }

            } else if (num == 11) {
                intFlagMenu = 0;
            }

            // Redraws the label and current number after every key so the display always matches
            // intFlagMenu.
            tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        }
    }

    /**
     * Backs the main list. Each row holds a caption, but only main-menu rows use it; sub-page rows
     * are built with null and their text comes from getFlagName.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;
        private List<Status> list;

        public ListAdapter(Context context) {
            this.context = context;
            list = new ArrayList<Status>();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {

            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its cached TextView when there is one, and builds a
            // centered text row otherwise. The text is chosen by mode on every bind, so a refresh
            // after a flag change re-renders the current values.
            View view;
            Status status = (Status) getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.tvCaption = new TextView(context);
                holder.tvCaption.setPadding(0, 4, 0, 4);
                holder.tvCaption.setTextSize(FontSize);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

                LinearLayout linear = new LinearLayout(context);
                linear.setGravity(Gravity.CENTER_HORIZONTAL);
                linear.addView(holder.tvCaption);

                view = linear;
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // In the hidden and script-hidden modes no case matches, so a reused row keeps
            // whatever text it had.
            switch (mode) {
                case ModeMainMenu:
                    holder.tvCaption.setText(status.getCaption());
                    break;

                case ModeGlobalFlagMenu:
                case ModeTitleFlagMenu:
                case ModeAlbumFlagMenu:
                case ModeMemoryFlagMenu:
                case ModeSelectFlagMenu:
                case ModeOtherFlagMenu:
                case ModeLocalFlagMenu:
                case ModeScriptMenu:
                    holder.tvCaption.setText(getFlagName(position));
                    break;
            }

            return view;
        }

        public void addItem(String caption) {
            list.add(new Status(caption));
        }

        public void clearItem() {
            list.clear();
        }
    }

    /**
     * Stored as the row's tag so a recycled row's TextView is found without searching the view
     * tree.
     */
    private class ViewHolder {
        TextView tvCaption;
    }

    /**
     * Only a caption holder for the main list's rows.
     */
    private class Status {
        private String caption;

        public Status(String caption) {
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }
    }

    /**
     * Reads ScriptMenuID directly, so its cell count and contents include the empty padding
     * strings placed by show().
     */
    private class GridAdapter extends BaseAdapter {
        private Context context;

        public GridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return ScriptMenuID.length;
        }

        @Override
        public Object getItem(int position) {
            return ScriptMenuID[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {

            // Empty padding cells are disabled so taps on them never reach the jump handler, which
            // would otherwise load a blank script name.
            return !ScriptMenuID[position].equals("");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                view = new TextView(context);

                view.setTextSize(ScriptJumpFontSize);
            } else {
                view = (TextView) convertView;
            }

            // Padding cells get empty text, which keeps a gap in the grid while holding their row
            // positions.
            view.setText(ScriptMenuID[position]);

            return view;
        }
    }
}
