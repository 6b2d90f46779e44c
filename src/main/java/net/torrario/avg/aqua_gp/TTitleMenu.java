/*
 * Builds the title screen from the sections of listtitle.txt and runs it as a phase-driven state
 * machine. The constructor parses button layouts, per-layout offsets, background images, BGM names
 * and SE names into parallel lists. initialize (through start or restart) picks one entry of each
 * list by global flag, loads the bitmaps and resets per-game state. Each tick then advances phase:
 * a downloaded-file check on the first pass, music start, touch handling through keyAction, or
 * handing input to a sub-screen until it reports done. render reads the items and bg that
 * initialize built, so initialize must run before render or tick.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
	/**
	 * Menu ids are used as indices into each MenuStatus array, into items and into the title menu
	 * flags.
	 */
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuConfig = 5;
	public static final int MenuSite = 6;
	public static final int MenuEnd = 7;
	public static final int MenuExtra = 8;
	public static final int MenuReturn = 9;
	public static final int MenuStart1 = 10;
	public static final int MenuStart2 = 11;
	public static final int MenuStart3 = 12;
	public static final int MenuStart4 = 13;

	/**
	 * Length of every per-layout MenuStatus array and of items, covering ids 0 to 13.
	 */
	public static final int MenuBufferCount = 14;

	/**
	 * Phase values checked by tick; tick also sets -1 while the cancel dialog is open, which
	 * matches no case, so tick does nothing until the dialog sets PEnd.
	 */
	private static final int PNone = 0;
	private static final int PInitialize = 1;
	private static final int PCheckDownLoad = 2;
	private static final int PCheckDownLoadWait = 3;
	private static final int PLoadBGM = 4;
	private static final int PTick = 5;
	private static final int PTick2 = 6;
	private static final int PTickCGMode = 7;
	private static final int PTickBGMMode = 8;
	private static final int PTickMemoryMode = 9;
	private static final int PEnd = 10;
	private static final int PTitleHelpMode = 100;

	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeStart1 = 2;

	/**
	 * Set after the first PInitialize pass so that later restarts skip the downloaded-file check.
	 */
	private boolean checkDownLoad = false;
	private Avg avg;
	private Bitmap bg = null;
	private Bitmap trial = null;
	private String bgm = null;
	private String se = null;
	private int selected;
	private int page;
	private int mode;
	private TVIEW tview;
	/**
	 * listMenu and listOffset gain one entry together for each [menu] header, so they share
	 * indices.
	 */
	private List<MenuStatus[]> listMenu;
	private List<TPoint> listOffset;
	private List<String> listImage;
	private List<String> listBGM;
	private List<String> listSE;
	private TMenu[] items;
	private int phase;
	private boolean playVoice;
	/**
	 * A value of -1 selects entry 0 of the matching list; any other value names a global flag
	 * whose value is used as the list index.
	 */
	private int flagMenu = -1;
	private int flagImage = -1;
	private int flagBGM = -1;
	private int flagSE = -1;
	private TTitleHelp tthelp;

	/**
	 * Indices 14 and above return null; a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public String getFlagName(int index) {
		String[] defaultStatus = {
				"Start",
				"Continue",
				"CGMode",
				"BGMMode",
				"MemoryMode",
				"Config",
				"Site",
				"End",
				"Extra",
				"Return",
				"Start1",
				"Start2",
				"Start3",
				"Start4"
		};
		if (index < MenuBufferCount) {
			return defaultStatus[index];
		}
		return null;
	}

	/**
	 * One button of a layout; a true flag makes initialize switch that button's title menu flag
	 * on.
	 */
	class MenuStatus {
		String file;
		int x;
		int y;
		boolean flag;

		MenuStatus(String file, int x, int y, boolean flag) {
			this.file = file;
			this.x = x;
			this.y = y;
			this.flag = flag;
		}
	}

	/**
	 * Only visible is read by render; start resets cursor and page.
	 */
	class TVIEW {
		int cursor;
		int page;
		boolean visible;
	}

	TTitleMenu(Context c) {
		String[] param;
		int section;
		int offset;

		avg = (Avg) c;
		phase = PNone;
		playVoice = true;
		tview = new TVIEW();
		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();

		List<String> items = avg.tstorage.loadText("listtitle.txt");
		// current section: 0 flag, 1 menu, 2 image, 3 bgm, 4 se
		section = 0;
		for (int i = 0; i < items.size(); ++i) {
			String s = items.get(i).trim();
			// Blank lines and lines starting with ';' are skipped.
			if (s.length() == 0 || ';' == s.charAt(0)) {
				continue;
			}
			if ("[flag]".equals(s)) {
				section = 0;
				continue;
			}
			if ("[menu]".equals(s)) {
				// A menu key must follow a [menu] header, because listMenu.size() - 1 is the index
				// of the layout it fills.
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				section = 1;
				continue;
			}
			if ("[image]".equals(s)) {
				section = 2;
				continue;
			}
			if ("[bgm]".equals(s)) {
				section = 3;
				continue;
			}
			if ("[se]".equals(s)) {
				section = 4;
				continue;
			}
			// Every non-header line needs a ':', or substring(0, -1) throws. The key is not
			// trimmed, so "start: a,1,2" gives key "start" and value "a,1,2", but "start : ..."
			// matches no key.
			offset = s.indexOf(':');
			String key = s.substring(0, offset);
			String value = s.substring(offset + 1).trim();
			// In sections 2 to 4 the key is ignored and the values are appended in file order,
			// which gives the indices that the flags pick from.
			switch (section) {
			case 0:
				if ("menu".equals(key)) {
					flagMenu = Integer.parseInt(value);
					break;
				}
				if ("image".equals(key)) {
					flagImage = Integer.parseInt(value);
					break;
				}
				if ("bgm".equals(key)) {
					flagBGM = Integer.parseInt(value);
					break;
				}
				if ("se".equals(key)) {
					flagSE = Integer.parseInt(value);
				}
				break;
			case 1:
				if ("start".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuStart, value);
					break;
				}
				if ("continue".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuContinue, value);
					break;
				}
				if ("cgmode".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuCGMode, value);
					break;
				}
				if ("bgmmode".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuBGMMode, value);
					break;
				}
				if ("memorymode".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuMemoryMode, value);
					break;
				}
				if ("config".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuConfig, value);
					break;
				}
				if ("site".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuSite, value);
					break;
				}
				if ("end".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuEnd, value);
					break;
				}
				if ("extra".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuExtra, value);
					break;
				}
				if ("return".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuReturn, value);
					break;
				}
				if ("start1".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuStart1, value);
					break;
				}
				if ("start2".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuStart2, value);
					break;
				}
				if ("start3".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuStart3, value);
					break;
				}
				if ("start4".equals(key)) {
					setTMenu(listMenu.size() - 1, MenuStart4, value);
					break;
				}
				if ("offset".equals(key)) {
					// "offset: 10,20" replaces the layout's TPoint with (10, 20). Parts are not
					// trimmed, so " 20" throws NumberFormatException; fewer than two parts keep
					// the default TPoint.
					param = value.split(",");
					if (param.length >= 2) {
						listOffset.set(listOffset.size() - 1, new TPoint(Integer.parseInt(param[0]), Integer.parseInt(param[1])));
					}
				}
				break;
			case 2:
				listImage.add(value);
				break;
			case 3:
				listBGM.add(value);
				break;
			case 4:
				listSE.add(value);
				break;
			}
		}
	}

	/**
	 * Parses "file,x,y[,flag]" with each part trimmed. For example "btn_start, 100, 200, true"
	 * stores file btn_start at (100, 200) with flag true. Any fourth part other than "true" leaves
	 * flag false, and fewer than three parts throw.
	 */
	private void setTMenu(int index, int menu, String param) {
		String[] data = param.split(",");
		boolean flag = false;
		if (data.length >= 4) {
			flag = data[3].trim().equals("true");
		}
		listMenu.get(index)[menu] = new MenuStatus(data[0].trim(), Integer.parseInt(data[1].trim()), Integer.parseInt(data[2].trim()), flag);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * While mode is ModeStart1, cursor, page, selected and mode are kept as they are; otherwise
	 * they are reset and m becomes the mode.
	 */
	public void start(int m) {
		if (mode == ModeStart1) {
			mode = ModeStart1;
		} else {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			mode = m;
		}
		initialize();
	}

	public void restart() {
		initialize();
	}

	public void initialize() {
		int index;
		MenuStatus[] status;
		TPoint offset;

		if (bg != null) {
			bg.recycle();
		}
		items = null;
		// Drops the previous button array before the new bitmaps are loaded.
		System.gc();
		items = new TMenu[MenuBufferCount];
		// The chosen index must lie within listMenu, or get throws.
		if (flagMenu == -1) {
			index = 0;
		} else {
			index = avg.globaldata.flags.getGlobalFlag(flagMenu);
		}
		status = listMenu.get(index);
		offset = listOffset.get(index);
		for (int i = 0; i < MenuBufferCount; i++) {
			if (status[i] != null) {
				if (status[i].flag) {
					avg.globaldata.flags.setTitleMenuFlag(i, true);
				}
				// Position is the entry position plus the layout offset: x 100 with offset x 10
				// draws at 110.
				items[i] = new TMenu(avg.tstorage.loadImage(status[i].file), status[i].x + offset.x, status[i].y + offset.y);
			}
		}

		if (bg != null) {
			bg.recycle();
			bg = null;
		}
		bg = avg.tstorage.loadImage(listImage.get(flagImage == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagImage)));
		trial = avg.tstorage.loadImage("trial");

		avg.tmediaplayer.stopall(true);
		// Without any [se] entries, se keeps its previous value, which is null on the first call.
		bgm = listBGM.get(flagBGM == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagBGM)) + ".snd";
		if (listSE.size() > 0)
			se = listSE.get(flagSE == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagSE)) + ".resogg";
		// title voice picked at random
		String voice = String.format("sys_title_%02d.resogg", (int) (Math.random() * 5.0));
		// (int)(Math.random() * 5.0) yields 0 to 4, so the file is sys_title_00 through
		// sys_title_04, played once on SE track 0.
		avg.tmediaplayer.play(TMediaPlayer.TrackSE0, voice, false, 1);
		// Index 6 is MenuSite, so the site button is enabled only while the app is not bought.
		avg.globaldata.flags.setTitleMenuFlag(6, !avg.authentication.bought);
		avg.tstorage.saveGlobalData();
		tview.visible = true;
		avg.setGameMenuEnabled(false);
		// Clears the memory-mode target, local script, local flags and log, so that a game started
		// from the title begins with empty local state.
		avg.memoryScriptFile = null;
		avg.memoryLabelName = null;
		avg.localdata.script.initialize();
		avg.localdata.flags.initialize();
		avg.tlog.clear();
		phase = PInitialize;
	}

	/**
	 * True while a sub-screen or the title help owns input instead of the title buttons.
	 */
	public boolean isBusy() {
		return phase == PTickCGMode || phase == PTickBGMMode || phase == PTickMemoryMode || phase == PTitleHelpMode;
	}

	public void hide() {
		if (tview != null) {
			tview.visible = false;
		}
	}

	public void tick(TKey key) {
		// The phase is frozen while the save/load screen is visible.
		if (avg.tSaveLoad.getVisible()) {
			return;
		}
		int menu;

		switch (phase) {
		case PInitialize:
			avg.tCanvasDelta.setWipe("fade", 1000);
			avg.tCanvasDelta.invalidate();
			// Second and later passes go straight to music and help without checking files.
			if (checkDownLoad) {
				phase = PLoadBGM;
				initTitleHelp();
				break;
			}
			phase = PLoadBGM;
			boolean f = avg.authentication.bought;
			if (!avg.settings.downloadDisabled) {
				XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_downloadfiles2);
				try {
					// Scans the XML tags named "file" when bought and "trial" otherwise. The first
					// listed file that checkFile rejects resets the downloaded count to 0 and
					// stops the scan. A parse or IO error ends the scan and keeps the stored
					// count.
					for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
						if (e == XmlResourceParser.START_TAG && xml.getName().equals(f ? "file" : "trial")
								&& !avg.tstorage.checkFile(xml.nextText())) {
							avg.globaldata.environment.setDownloadedFiles(0);
							break;
						}
					}
				} catch (IOException ex) {
				} catch (XmlPullParserException ex) {
				}
				xml.close();
			} else {
				// With downloads disabled, the count is forced to 2 and the bought branch is
				// taken, so no downloader starts.
				avg.globaldata.environment.setDownloadedFiles(2);
				f = true;
			}

			// The bought branch starts a full download unless the count is 2. The trial branch
			// starts one only when the count is 0, so a count of 1 skips the trial download.
			menu = avg.globaldata.environment.getDownloadedFiles();
			if (f) {
				if (menu != 2) {
					avg.tDownloadFiles2.start(true);
					phase = PCheckDownLoad;
				}
			} else if (menu == 0) {
				avg.tDownloadFiles2.start(false);
				phase = PCheckDownLoad;
			}
			// Title help is offered only when no download was started; otherwise PCheckDownLoad
			// offers it after a successful download.
			if (phase == PLoadBGM) {
				initTitleHelp();
			}
			checkDownLoad = true;
			break;

		case PCheckDownLoad:
			if (!avg.tDownloadFiles2.isBusy()) {
				// On cancel, both the button and dismissing the dialog set PEnd, and the next tick
				// finishes the app.
				if (avg.tDownloadFiles2.getResult() == TDownloadFiles2.ResultCancel) {
					AlertDialog.Builder builder = new AlertDialog.Builder(avg);
					builder.setMessage("処理を中断しました\nゲームを終了します");
					builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							phase = PEnd;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							phase = PEnd;
						}
					});
					builder.setCancelable(true);
					AlertDialog dlg = builder.create();
					dlg.show();
					phase = -1;
				} else {
					phase = PLoadBGM;
					initTitleHelp();
				}
			}
			break;

		case PLoadBGM:
			// BGM loops. The SE plays once, only when playVoice is true, and playVoice is then
			// reset so the next PLoadBGM plays it again.
			avg.tmediaplayer.play(TMediaPlayer.TrackBGM, bgm, true, 0);
			if (se != null && playVoice) {
				avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
			}
			playVoice = true;
			phase = PTick;
			break;

		case PTick:
			// After start(ModeMemoryMode) the first PTick opens memory mode directly, without
			// waiting for input.
			if (mode == ModeMemoryMode) {
				mode = ModeNormal;
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
			}
			if (mode == ModeStart1) {
				mode = ModeNormal;
			}
			// Back on the extra page returns to page 0; on the main page it finishes the app.
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (page == 1) {
					page = 0;
					avg.tCanvasDelta.setWipe("fade", 0);
				} else {
					avg.avgFinish();
				}
				break;
			}
			switch (keyAction(key)) {
			case MenuStart:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				bg = null;
				tview.visible = false;
				avg.cleanScript();
				// Unlike MenuStart1, MenuStart sets a black bg layer before the fade.
				avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.setPhase(TStatus.PScriptInitialStart);
				break;
			case MenuContinue:
				avg.tSaveLoad.showLoad(TStatus.PTitleTick);
				break;
			case MenuCGMode:
				avg.tcgmode.show();
				phase = PTickCGMode;
				break;
			case MenuBGMMode:
				avg.tbgmmode.show();
				phase = PTickBGMMode;
				break;
			case MenuMemoryMode:
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
			case MenuConfig:
				avg.tconfig.show();
				break;
			case MenuSite:
				showPurchaseDialog();
				break;
			case MenuEnd:
				avg.avgFinish();
				break;
			case MenuExtra:
				page = 1;
				break;
			case MenuReturn:
				page = 0;
				break;
			case MenuStart1:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.cleanScript();
				avg.setPhase(TStatus.PScriptInitialStart);
				break;
			case MenuStart2:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript01);
				avg.setPhase(TStatus.PScriptStart);
				break;
			case MenuStart3:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript02);
				avg.setPhase(TStatus.PScriptStart);
				// Sets ModeStart1 so that the next start call keeps the cursor and page state.
				mode = ModeStart1;
				break;
			case MenuStart4:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript03);
				avg.setPhase(TStatus.PScriptStart);
				mode = ModeStart1;
				break;
			}
			break;

		case PTickCGMode:
			if (!avg.tcgmode.tick(key)) {
				// Leaving CG mode returns to buttons without restarting music; leaving BGM mode
				// below goes through PLoadBGM to restore the title BGM without the SE.
				phase = PTick;
			}
			break;

		case PTickBGMMode:
			if (!avg.tbgmmode.tick(key)) {
				phase = PLoadBGM;
				playVoice = false;
			}
			break;

		case PTickMemoryMode:
			if (!avg.tmemorymode.tick(key)) {
				// A memory scene chosen in memory mode sets memoryScriptFile, and the script phase
				// starts; otherwise the title music resumes without the SE.
				if (avg.memoryScriptFile != null) {
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(TStatus.PScriptMemoryStart);
					bg = null;
					tview.visible = false;
					playVoice = false;
				} else {
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;

		case PTitleHelpMode:
			if (!tthelp.tick(key)) {
				phase = PLoadBGM;
			}
			break;

		case PEnd:
			avg.avgFinish();
			break;
		}
		// Consumes the back key so no later handler acts on it again.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.setKeyCode(0);
		}
	}

	/**
	 * A press focuses the button under the down point. A tap returns the focused id and clears all
	 * focus. A move keeps focus only while both the down point and the current point lie on the
	 * button. A fling clears focus and consumes the key when it began on a button. Only buttons
	 * that exist, have their title menu flag set and belong to the current page count, and every
	 * path except a tap returns -1.
	 */
	private int keyAction(TKey key) {
		int m;
		TPoint p1;
		int status = key.getStatus();
		if (status == TKey.S_Down) {
			p1 = key.getDownPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == null ||
						!avg.globaldata.flags.getTitleMenuFlag(i) ||
						!checkButton(i)) {
					continue;
				}
				if (p1 != null && items[i].checkPos(p1.x, p1.y)) {
					items[i].setFocused(true);
					return -1;
				}
			}
			return -1;
		}

		if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			m = -1;
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == null ||
						!avg.globaldata.flags.getTitleMenuFlag(i) ||
						!checkButton(i)) {
					continue;
				}
				if (items[i].getFocused()) {
					// If several buttons were focused, the highest id wins because later matches
					// overwrite m.
					m = i;
				}
				items[i].setFocused(false);
			}
			key.clear();
			key.clearKeyCode();
			return m;
		}

		if (status == TKey.S_Move || status == TKey.S_LongMove) {
			p1 = key.getDownPoint();
			TPoint p2 = key.getCurrentPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == null ||
						!avg.globaldata.flags.getTitleMenuFlag(i) ||
						!checkButton(i)) {
					continue;
				}
				if (p1 != null && p2 != null && items[i].checkPos(p1.x, p1.y) && items[i].checkPos(p2.x, p2.y)) {
					items[i].setFocused(true);
				} else {
					items[i].setFocused(false);
				}
			}
			return -1;
		}

		if (status == TKey.S_Fling) {
			p1 = key.getDownPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == null ||
						!avg.globaldata.flags.getTitleMenuFlag(i) ||
						!checkButton(i)) {
					continue;
				}
				if (p1 != null && items[i].checkPos(p1.x, p1.y)) {
					key.clear();
					key.clearKeyCode();
				}
				items[i].setFocused(false);
			}
			return -1;
		}
		return -1;
	}

	// page 0 holds the main buttons, page 1 the extra ones
	private boolean checkButton(int menu) {
		// Page 0 hides CG, BGM, memory and return. Page 1 shows only those four. Any other page
		// value shows every button.
		if (page == 0) {
			if (menu == MenuCGMode || menu == MenuBGMMode || menu == MenuMemoryMode || menu == MenuReturn) {
				return false;
			}
		} else if (page == 1) {
			if (menu == MenuStart || menu == MenuContinue ||
				menu == MenuConfig ||
				menu == MenuSite ||
				menu == MenuEnd || menu == MenuExtra ||
				menu == MenuStart1 || menu == MenuStart2 || menu == MenuStart3 || menu == MenuStart4) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws black when bg is null, the trial logo only while not bought, and buttons with the same
	 * filter keyAction uses.
	 */
	public void render(Canvas canvas) {
		if (tview.visible) {
			if (bg != null) {
				TF.DrawBitmap(canvas, bg, 0, 0);
			} else {
				canvas.drawRGB(0, 0, 0);
			}
			if (trial != null && !avg.authentication.bought) {
				TF.DrawBitmap(canvas, trial, avg.settings.trialLogoX, avg.settings.trialLogoY);
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null &&
						avg.globaldata.flags.getTitleMenuFlag(i) &&
						checkButton(i)) {
					items[i].render(canvas);
				}
			}
		}
	}

	/**
	 * The image holds two frames side by side: the left half is normal and the right half is
	 * focused.
	 */
	class TMenu {
		private Bitmap image;
		private int x;
		private int y;
		private boolean visible;
		private boolean focus;

		TMenu(Bitmap image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
		}

		public void render(Canvas canvas) {
			if (image == null || !visible) {
				return;
			}
			int w = image.getWidth();
			int h = image.getHeight();
			int iw = w / 2;
			int ih = h;
			int src;
			if (focus) {
				src = iw;
			} else {
				src = 0;
			}
			// For a 200x50 image each frame is 100x50; when focused, source x 100 to 200 is drawn
			// at x to x + 100.
			canvas.drawBitmap(image, new Rect(src, 0, src + iw, ih), new Rect(x, y, x + iw, y + ih), null);
		}

		public void setPos(int tx, int ty) {
			x = tx;
			y = ty;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public boolean checkPos(int tx, int ty) {
			if (getVisible()) {
				// The hit box is one frame wide (half the bitmap), matching the drawn area.
				if (x <= tx && tx < x + (image.getWidth() / 2) && y <= ty && ty < y + image.getHeight()) {
					return true;
				}
			}
			return false;
		}

		public void setVisible(boolean v) {
			visible = v;
		}

		public boolean getVisible() {
			return visible && image != null;
		}

		/**
		 * A redraw is requested only when the focus state actually changes.
		 */
		public void setFocused(boolean hilite) {
			if (focus != hilite) {
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			focus = hilite;
		}

		public boolean getFocused() {
			return focus && image != null;
		}
	}

 	public void showPurchaseDialog() {
 		avg.tAuthentication.showPurchaseDialog();
 	}


 	/**
 	 * Recomputes the site button flag from the current bought state and redraws.
 	 */
 	public void siteButtonhide(){
 		avg.globaldata.flags.setTitleMenuFlag(6, !avg.authentication.bought);
 		avg.tCanvasDelta.setWipe("fade", 0);
 		avg.tCanvasDelta.invalidate();
 	}


 	/**
 	 * Creates the help object once. It enters help mode only when checkAvailable is true;
 	 * otherwise phase stays as the caller set it.
 	 */
 	private void initTitleHelp() {
 		if (tthelp == null) {
 			tthelp = new TTitleHelp(avg);
 		}
 		if (tthelp.checkAvailable()) {
 			phase = PTitleHelpMode;
 			tthelp.createFrame();
 		}
 	}


}
