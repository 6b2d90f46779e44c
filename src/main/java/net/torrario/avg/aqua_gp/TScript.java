/*
 * Interprets a line-based game script: loadScript reads a file into scriptSource, and each tick()
 * walks lines from scriptCounter, running '#' commands until one has to wait or a message block is
 * reached and handed to the message window. Layer, se and bgm commands can be queued with a time
 * offset and replayed later by tickDelay or flashDelay. Waits carry across ticks through syncList,
 * syncWait and mesShakeWait, which tick() checks before reading any line. Flags are read and
 * written through a one-letter prefix scheme, and conditions are evaluated by a small parser that
 * splits an expression into a tree and folds it with two array stacks. A script must be loaded
 * before tick() is called.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All interpreter state lives in instance fields; the Avg activity given to the constructor
 * supplies the canvas, message window, media player and save data that the commands drive.
 */
public class TScript {
	/**
	 * Kinds of line returned by analysis(): blank, comment, command, and message blocks, where a
	 * message either waits for a key or does not.
	 */
	private final static int ScNone = 0;
	private final static int ScComment = 1;
	private final static int SCommand = 2;
	private final static int ScMessage = 3;
	private final static int ScMessageNoWait = 4;

	/**
	 * Set by analysis() when a '*' marker closes a block: '*+' gives Continue and any other '*'
	 * gives Normal; in the novel modes Normal adds a line break after the stored block.
	 */
	private final static int MessageEndCodeNormal = 0;
	private final static int MessageEndCodeContinue = 1;

    /**
     * Message kinds that append to the stored message instead of replacing it, chosen when the
     * closing marker is '**' (waits) or '++' (does not wait).
     */
    private final static int ScMessageAdd = 5;
    private final static int ScMessageAddNoWait = 6;
	private int messageEndCode;

	/**
	 * Flag kinds chosen by the first letter in analysisFlag(): s, t, f and w name stored flags,
	 * and Value holds a literal number or a computed value.
	 */
	private final static int FlagTypeGlobal = 0;
	private final static int FlagTypeTitleMenu = 1;
	private final static int FlagTypeLocal = 2;
	private final static int FlagTypeLocal2 = 3;
	private final static int FlagTypeValue = 4;

	private final static int SaveTitleLength = 18;
	/**
	 * Vibration length in milliseconds used when a select menu or map opens.
	 */
	private final static int VibrateCount = 500;

	/**
	 * Index into scriptSource of the next line analysis() reads; jumps, calls and returns rewrite
	 * it.
	 */
	private int scriptCounter;
	/**
	 * Script name and counter captured just before each line is analysed, so a save taken by a
	 * command resumes at that command rather than after it.
	 */
	private int scriptCounterSave;
	private String scriptNameSave;

	/**
	 * Lines of the loaded script; loadScript replaces the whole list and resets scriptCounter to
	 * 0.
	 */
	private List<String> scriptSource;
	private String loadFileName;
	private int loadErrorCounter;
	private boolean scriptLoadingFlag;

	private Avg avg;

	/**
	 * Words of the last '#' line, lower-cased and without the '#'; index 0 is the command name and
	 * later indices its arguments.
	 */
	private String[] scriptCommand;
	/**
	 * Text lines of the current message block, collected by analysis() and joined with line breaks
	 * by tick().
	 */
	private List<String> scriptmessage = new ArrayList<String>();
	/**
	 * When set, tick() returns early until no layer is animating.
	 */
	private boolean syncWait;
	/**
	 * Layer names tick() waits on; each is removed once its animation has ended.
	 */
	private List<String> syncList = new ArrayList<String>();
	/**
	 * Set by 'mes shake wait'; tick() returns early while the message window is still shaking.
	 */
	private boolean mesShakeWait;

	/**
	 * Base index into the global read flags for this script, taken from a '#kidoku' line; -1 means
	 * the script has none and no read marks are kept.
	 */
	private int kidokuOffset;
	/**
	 * For each '*' marker line, the index of the line after it, in file order; entry j maps to
	 * read flag kidokuOffset + j.
	 */
	private int[] kidokuPointerList;

	private boolean animationSet = false;

	/**
	 * Wall-clock time in milliseconds at which a 'wait' or 'wait2' command ends, read by the wait
	 * phase set alongside it.
	 */
	public long scriptWaitTimer;

	private final static String InitialScriptFileName = "initial";

	/**
	 * Folder prefixes and extensions combined with command words into asset names; e.g. '#bgm
	 * theme' plays 'bgm/theme.snd'.
	 */
	public final static String BGMPath = "bgm/";
	private final static String SEPath = "se/";
	public final static String VoicePath = "voice";
	private final static String ScriptPath = "script/";

	public final static String BGMExt = ".snd";
	private final static String SEExt = ".snd";
	public final static String VoiceExt = ".snd";

	/**
	 * Switched to '.img' in the constructor when settings.fileExtIsImg is set.
	 */
	private String BGExt = ".jpg";
	private String CGExt = ".png";
	private final static String ScriptExt = ".src";

	private final static String BGPath = "bg/";
	private final static String CGPath = "cg/";
	private final static String EVPath = "ev/";

	/**
	 * Parallel tables: the index of a colour name selects its value in ColorValueTable.
	 */
	private static final String[] ColorNameTable = { "black", "blue", "gray",
			"green", "red", "white", "yellow", "purple", "aqua" };
	private static final int[] ColorValueTable = { Color.BLACK, Color.BLUE,
			0xFF808080, Color.GREEN, Color.RED, Color.WHITE, Color.YELLOW,
			Color.MAGENTA, Color.CYAN };

	/**
	 * Parallel to WipeValueTable by index, both holding 27 entries; e.g. 'flash' pairs with 1 and
	 * 'shake' with 29.
	 */
	private static final String[] WipeNameTable = { "flash", "fade",
			"htblind", "hbblind", "vlblind", "vrblind", "ttob", "btot", "ltor",
			"rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter",
			"boxin", "boxout", "rrotate", "lrotate", "scrollup", "scrolldown",
			"scrollleft", "scrollright", "shake", "shakev", "shakeh" };

	private static final int[] WipeValueTable = { 1, 2, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
			29, 30, 31 };

	/**
	 * Capacity of both expression stacks, so one parsed condition can hold at most 64 nodes.
	 */
	private final static int StackSize = 64;
	/**
	 * Node strings of the parsed expression pushed node first, then the right subtree, then the
	 * left; popping them yields postfix order.
	 */
	private String[] stackTree;
	/**
	 * Operand stack that holds intermediate values while popped nodes are evaluated.
	 */
	private int[] stackPolish;
	private int stackTreePointer;
	private int stackPolishPointer;

	/**
	 * Counter and text of the last command line read, set by analysis().
	 */
	public String analysedScript;

	private static final String[] RandomWipe ={
			"rule_blind",
			"rule_y_blind",
			"rule_center",
			"rule_y_center",
			"rule_top",
			"rule_bottom",
			"rule_right",
			"rule_right2",
			"rule_right3",
			"rule_left",
			"rule_left2",
			"rule_left3",
			"rule_circle",
			"rule_circle2",
			"rule_circle3",
			"rule_clock",
			"rule_clock2",
			"rule_fractal",
			"rule_kousi",
			"rule_kousi2",
			"rule_light",
			"rule_light2",
			"rule_rotate",

	};

	private static final int[] excgvx =
	{ 	
		0,
		-200,
		200,
		0,
		0,
		-30,
		30,
		0,
		0,
		0
	};
	private static final int[] excgvy =
	{ 	
		0,
		0,
		0,
		-150,
		150,
		0,
		0,
		-20,
		20,
		-300
	};

	// start offset of a layer for each show/hide effect name
	private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
		{
			// 'notime' and 'fade' apply no start offset; 'notime' also sets the effect time to 0
			// in comLayer.
			put("notime", new TPoint(0, 0));
			put("fade", new TPoint(0, 0));
			// A show with this entry starts the layer 200 to the left of its target and slides it
			// in; a hide moves it by the negated offset, 200 to the right.
			put("\u2192", new TPoint(-200, 0));
			put("\u2190", new TPoint(200, 0));
			put("\u2193", new TPoint(0, -150));
			put("\u2191", new TPoint(0, 150));
			// The doubled entries use short offsets of 30 horizontally or 20 vertically.
			put("\u2192\u2192", new TPoint(-30, 0));
			put("\u2190\u2190", new TPoint(30, 0));
			put("\u2193\u2193", new TPoint(0, -20));
			put("\u2191\u2191", new TPoint(0, 20));
			// 'fall' has no offset but, unlike 'notime', keeps the 300 ms default, so the layer
			// only fades in.
			put("fall", new TPoint(0, 0));
		}
	};

	/**
	 * A command held back by '#delay': its own copy of the words and the tick time at which
	 * tickDelay may run it.
	 */
	private class delayClass {
		private String[] command;
		private long time;

		delayClass(String[] s, long l) {
			command = new String[s.length];
			System.arraycopy(s, 0, command, 0, s.length);
			time = l;
		}
	}

	/**
	 * Queued delayed commands, kept in the order they were read.
	 */
	private List<delayClass> delayList = new ArrayList<delayClass>();
	/**
	 * While set by '#delay n', layer, se and bgm commands are queued for costTime + delayTime
	 * instead of running; '#delay off' or the next message clears it.
	 */
	private boolean delayFlag;
	private int delayTime;

	/**
	 * 1 after a face command so the next message keeps the face; otherwise that message clears it,
	 * and it is reset to 0 either way.
	 */
	private int faceSet = 0;

	/**
	 * One choice of a select menu: its jump target, its caption line, its position among all
	 * listed choices, and whether it can be picked.
	 */
	class Select {
		public String label;
		public String caption;
		public byte index;
		public boolean enabled;
	}

	private Select[] select;

	/**
	 * Index under which the picked choice is recorded in the global select flags; set by
	 * '#setselect'.
	 */
	public int selectNo;

	/**
	 * The context must be the Avg activity; the cast throws otherwise.
	 */
	public TScript(Context context) {
		avg = (Avg) context;
		if (avg.settings.fileExtIsImg) {
			BGExt = ".img";
			CGExt = ".img";
		}
		initialize();
	}

	/**
	 * Allocates the two expression stacks once; each evaluation resets their pointers to 0.
	 */
	private void initialize() {
		stackTree = new String[StackSize];
		stackPolish = new int[StackSize];
	}

	/**
	 * Builds 'script/<name>.src' and records it as the status name before loading. On success it
	 * resets the counter, rebuilds the read-mark table and clears every wait and delayFlag, but
	 * queued delayed commands are kept. On failure it shows a toast and returns false, leaving the
	 * caller to restore the status name, as the nextScript, callScript and returnScript methods
	 * do.
	 */
	public boolean loadScript(String fileName) {
		fileName = ScriptPath + fileName + ScriptExt;
		avg.localdata.script.getStatus().setName(fileName);
		List<String> l = avg.tstorage.loadScript(fileName);
		if (l != null) {
			scriptSource = l;
			scriptCounter = 0;
			scriptLoadingFlag = false;
			initializeKidoku();
			syncWait = false;
			syncList.clear();
			mesShakeWait = false;
			delayFlag = false;
		} else {
			Toast.makeText(avg, "file not found:" + fileName, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	public void loadInitialScript() {
		loadScript(InitialScriptFileName);
	}

	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	public void setScriptCounter(int arg) {
		scriptCounter = arg;
	}

	public int getScriptCounter() {
		return scriptCounter;
	}

	/**
	 * Returns 0 before any script is loaded.
	 */
	public int getScriptSourceSize() {
		if (scriptSource != null) {
			return scriptSource.size();
		} else {
			return 0;
		}
	}

	/**
	 * Classifies the line at scriptCounter and moves past it. Blank lines and lines starting with
	 * ';' or '.' advance by one, a '#' line is split into scriptCommand, and any other line starts
	 * a message block read until a blank line or a '*' or '+' marker. Returns one of the Sc kinds;
	 * a block with no text lines returns ScNone.
	 */
	private int analysis() {
		int messageMode = ScNone;
		int i, j;
		int mesW;
		int skipPoint;

		i = 0;
		int sourceLength = scriptSource.get(scriptCounter).length();
		char temp = '\0';
		// Finds the first character that is not a space or tab; temp keeps it for the checks
		// below.
		for (; i < sourceLength; i++) {
			temp = scriptSource.get(scriptCounter).charAt(i);
			if (temp != ' ' && temp != '\t') {
				break;
			}
		}
		if (i == sourceLength) {
			scriptCounter++;
			messageMode = ScNone;
		} else {
			if (';' == temp || '.' == temp) {
				scriptCounter++;
				messageMode = ScComment;
			} else if ('#' == temp) {
				scriptCommand = null;
				String source = scriptSource.get(scriptCounter);
				analysedScript = scriptCounter + "\n" + source;
				// Cuts the line at the first ';' so trailing comment text is not split into words.
				int idx = source.indexOf(';');
				if (idx > 0) {
					source = source.substring(0, idx);
				}
				// Steps over the '#'.
				i = i + 1;
				// count the space separated words
				int count = 1;
				boolean inSpace = false;
				for (int k = i; k < source.length(); k++) {
					if (inSpace) {
						if (' ' != source.charAt(k)) {
							count++;
							inSpace = false;
						}
					} else if (' ' == source.charAt(k)) {
						inSpace = true;
					}
				}
				// Second pass cuts each word at the space that ends it; mesW marks where the
				// current word starts.
				scriptCommand = new String[count];
				idx = 0;
				mesW = i;
				boolean isSpace = false;
				for (; i < source.length(); i++) {
					if (isSpace) {
						if (' ' != source.charAt(i)) {
							mesW = i;
							isSpace = false;
						}
					} else {
						if (' ' == source.charAt(i)) {
							scriptCommand[idx] = source.substring(mesW, i)
									.toLowerCase();
							idx++;
							isSpace = true;
						}
					}
				}
				// The last word has no trailing space, so it is taken here unless the line ended
				// in spaces.
				if (!isSpace) {
					scriptCommand[idx] = source
							.substring(mesW, source.length()).toLowerCase();
				}
				scriptCounter++;
				messageMode = SCommand;
			} else {
				scriptmessage.clear();
				messageMode = ScMessage;
				// mesW is reused here to hold the window's line count, and skipPoint counts the
				// text lines gathered so far.
				mesW = avg.tMessage.meswin.getWindowLineCount();
				skipPoint = 0;
				while (true) {
					if (avg.tMessage.meswin.getMode() != TMessage.Message.ModeWindow
							|| avg.tMessage.meswin.getMode() != TMessage.Message.ModeWindow2
							|| skipPoint < mesW) {
						int strLength = scriptSource.get(scriptCounter)
								.length();
						// j is the first non-blank position; a blank line ends the block.
						j = TF.skipSpace(scriptSource.get(scriptCounter), 0);
						if (j == strLength) {
							break;
						}
						try {
							// A '*' marker closes a waiting message: '*+' keeps the next text on
							// the same line and '**' makes the block append.
							if ('*' == scriptSource.get(scriptCounter)
									.charAt(j)) {
								messageEndCode = MessageEndCodeNormal;
								if ('+' == scriptSource.get(scriptCounter)
										.charAt(j + 1)) {
									messageEndCode = MessageEndCodeContinue;
								} else if ('*' == scriptSource.get(
										scriptCounter).charAt(j + 1)) {
									messageMode = ScMessageAdd;
								}
								break;
							} else if ('+' == scriptSource.get(scriptCounter)
									.charAt(j)) {
								messageMode = ScMessageNoWait;
								if ('+' == scriptSource.get(scriptCounter)
										.charAt(j + 1)) {
									messageMode = ScMessageAddNoWait;
								}
								break;
							} else if (skipPoint == 0
									&& '\u3010' == scriptSource.get(scriptCounter).charAt(j)) {
								scriptmessage.add(scriptSource.get(
												scriptCounter++)
										.substring(j, strLength));
								continue;
							} else {
								scriptmessage.add(scriptSource.get(
										scriptCounter++).substring(j,
										strLength));
								skipPoint++;
							}
						} catch (StringIndexOutOfBoundsException e) {
							break;
						}
					} else {
						break;
					}
				}
				// Steps past the line that ended the block, either the marker or the blank line.
				scriptCounter++;
				// An empty block is reported as ScNone so tick() treats it like a blank line.
				if (scriptmessage.size() == 0) {
					messageMode = ScNone;
				}
			}
		}
		return messageMode;
	}
	

	/**
	 * Runs script lines until one has to wait; costTime is the current tick time used for
	 * animations and delay deadlines. Pending waits are checked first and each returns early:
	 * layers in syncList, any layer when syncWait is set, and the window shake when mesShakeWait
	 * is set. The loop then calls analysis() and dispatches on the command word; a break ends this
	 * tick and falling through reads the next line. bgm and se commands are held and issued after
	 * the loop, so only the last of each kind in one tick plays.
	 */
	public void tick(long costTime) {

		// Nothing is left to run once the counter passes the last line.
		if (scriptCounter >= scriptSource.size()) {
			return;
		}
		// Removes finished layers in order and returns at the first one still animating, so later
		// names are checked again on a later tick.
		Iterator<String> syncIter = syncList.iterator();
		while (syncIter.hasNext()) {
			String name = syncIter.next();
			if (avg.tCanvasDelta.isLayerAction(name)) {
				return;
			} else {
				syncIter.remove();
			}
		}
		if (syncWait) {
			if (avg.tCanvasDelta.isLayerAction()) {
				return;
			} else {
				syncWait = false;
			}
		}
		if (mesShakeWait) {
			if (avg.tCanvasDelta.isMessageWindowShake()) {
				return;
			} else {
				mesShakeWait = false;
			}
		}
		int messageMode;

		String[] bgmCommand = null;
		String[] seCommand = null;

		do {
			// Captured before analysis() moves the counter, so a save taken by this command
			// resumes at it.
			scriptNameSave = avg.localdata.script.getStatus().getName();
			scriptCounterSave = scriptCounter;
			messageMode = analysis();
			if (messageMode == SCommand) {
				// While delaying, only layer, se and bgm are queued; every other command still
				// runs at once.
				if (delayFlag
						&& ("layer".equals(scriptCommand[0])
								|| "se".equals(scriptCommand[0]) || "bgm"
									.equals(scriptCommand[0]))) {
					delayList.add(new delayClass(scriptCommand, costTime
							+ delayTime));
				} else if ("layer".equals(scriptCommand[0])) {
					// comLayer returns true after a wipe or when the command added a wait, which
					// ends this tick.
					if (comLayer(scriptCommand, costTime)) {
						break;
					}
				} else if ("face".equals(scriptCommand[0])) {
					// 'face clear' removes the face; with fewer than four words only the name is
					// passed, otherwise words 2 and 3 are passed as numbers.
					if ("clear".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setFaceWindow("clear");
					} else if(scriptCommand.length<4) {
						
						avg.tMessage.meswin.setFaceWindow(scriptCommand[1]);
						faceSet = 1;

					}else {
						avg.tMessage.meswin.setFaceWindow(scriptCommand[1],
								TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]));
						faceSet = 1;
					}
				} else if ("bgm".equals(scriptCommand[0])) {
					// Keeps only the latest bgm of this tick; it plays after the loop.
					bgmCommand = new String[scriptCommand.length];
					System.arraycopy(scriptCommand, 0, bgmCommand, 0,
							scriptCommand.length);
				} else if ("se".equals(scriptCommand[0])) {
					// 'se wait' first plays any se held earlier in this tick, then starts the wait
					// and ends the tick.
					if ("wait".equals(scriptCommand[1])) {
						if (seCommand != null) {
							comSE(seCommand, 0);
							seCommand = null;
						}
						comSE(scriptCommand, 0);
						break;
					} else {
						seCommand = new String[scriptCommand.length];
						System.arraycopy(scriptCommand, 0, seCommand, 0,
								scriptCommand.length);
					}
				} else if ("se2".equals(scriptCommand[0])) {
					// Plays '<name>.resogg' on the SE track at once, looping once unless word 2
					// gives a count, and ends the tick.
					int loopCount = 1;
					if (scriptCommand.length >= 3) {
						loopCount = TF.strToInt(scriptCommand[2]);
					}
					String name = scriptCommand[1] + ".resogg";
					avg.tmediaplayer.play(TMediaPlayer.TrackSE0, name, false, loopCount);
					break;
				} else if ("voice".equals(scriptCommand[0])) {
					if ("stop".equals(scriptCommand[1])) {
						avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
						break;
					} else if ("wait".equals(scriptCommand[1])) {
						// Clears the stored voice before the wait starts.
						avg.localdata.script.setVoice(null);

						avg.startVoiceWait();
						break;

					} else {
						// The voice name is stored even when it is not played, so the log entry of
						// the next message carries it.
						avg.localdata.script.setVoice(scriptCommand[1]);
						if (avg.globaldata.environment.getVoiceVolume() > 0
								&& avg.globaldata.environment.getVoiceMode()
								&& !avg.isSkip()) {
							avg.tmediaplayer.playVoice(scriptCommand[1]);
						}
						break;
					}
				} else if ("if".equals(scriptCommand[0])) {
					// With a target ('#if cond label') a true condition jumps and a false one
					// falls through. Without a target the block form is used: true runs the
					// following lines and false lands after the matching '#else' or '#endif'.
					if (checkExpression(scriptCommand[1])) {
						if (scriptCommand.length >= 3) {
							// A jump to a missing file ends the tick; nextScript has stepped the
							// counter back, so this command runs again on the next tick.
							if (!gotoLabelorFile(scriptCommand[2])) {
								break;
							}
						}
					} else if (scriptCommand.length < 3) {
						// Lands on the line after the matching '#else' or '#endif'; nested '#if'
						// blocks are skipped whole.
						scriptCounter = gotoElse(scriptCounter);
					}
				} else if ("else".equals(scriptCommand[0])) {
					// Reaching '#else' means the true branch has just run, so the rest of the
					// block is skipped.
					scriptCounter = gotoEndif(scriptCounter);
				} else if ("endif".equals(scriptCommand[0])) {
				} else if ("goto".equals(scriptCommand[0])) {
					// 'file:label' loads that file and jumps to the label; a bare name is tried as
					// a label in this script first, then as a file.
					String nextFileName = scriptCommand[1];
					int nextLabelPos = nextFileName.indexOf(':');
					if (nextLabelPos != -1) {
						String nextFilePart = nextFileName.substring(0,
								nextLabelPos);
						String labelPart = nextFileName
								.substring(nextLabelPos + 1);
						if (!nextScript(nextFilePart, labelPart)) {
							break;
						}
					} else if (!gotoLabelorFile(nextFileName)) {
						break;
					}
				} else if ("next".equals(scriptCommand[0])) {
					// Saves the position of this command to slot 0 before loading the next file;
					// if the file is missing the script is cleaned up and play returns to the
					// title phase. 'next2' does the same without saving.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!nextScript(scriptCommand[1])) {
						avg.cleanScript();
						avg.setPhase(TStatus.PTitleStart);
						break;
					}
				} else if ("next2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if (!nextScript(scriptCommand[1])) {
						avg.cleanScript();
						avg.setPhase(TStatus.PTitleStart);
						break;
					}
				} else if ("call".equals(scriptCommand[0])) {
					// Saves, loads the called file and pushes the return point; an optional
					// ':label' then jumps inside the called file.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					String[] temp = scriptCommand[1].split(":");
					if (!callScript(temp[0])) {
						break;
					}
					if (temp.length >= 2) {
						gotoLabelorFile(temp[1]);
					}
				} else if ("call2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					String[] temp = scriptCommand[1].split(":");
					if (!callScript(temp[0])) {
						break;
					}
					if (temp.length >= 2) {
						gotoLabelorFile(temp[1]);
					}
				} else if ("return".equals(scriptCommand[0])) {
					// Saves, then reloads the caller's file from the stack and resumes after the
					// call line; 'return2' does the same without saving.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!returnScript()) {
						break;
					}
				} else if ("return2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if (!returnScript()) {
						break;
					}
				} else if ("select".equals(scriptCommand[0])) {
					// Outside debug mode, skip and auto are turned off before the choices are
					// shown.
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}
					vibrate(VibrateCount);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);

					// Flag -1 has every bit set, so each listed choice is shown and enabled;
					// labels start at word 1 and the captions are the lines after the command, one
					// per label.
					if (setSelectMenu(scriptCommand.length - 1, -1, -1, 1)) {
						avg.tSelect.makeSelect(select);
						avg.setPhase(TStatus.PSelectTick);
						break;
					}
				} else if ("fselect".equals(scriptCommand[0])) {
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}
					vibrate(VibrateCount);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);

					// '#fselect shown enabled label...' reads two flag values as bit masks: bit i
					// of the first shows choice i and bit i of both enables it; labels start at
					// word 3.
					int selectMask = getFlag(analysisFlag(scriptCommand[1]));
					int enabledMask = getFlag(analysisFlag(scriptCommand[2]));

					// Returns false when no choice is shown; the caption lines have already been
					// skipped, so the script simply continues.
					if (setSelectMenu(scriptCommand.length - 3, selectMask,
							enabledMask, 3)) {
						avg.tSelect.makeSelect(select);
						avg.setPhase(TStatus.PSelectTick);
						break;
					}
				} else if ("setselect".equals(scriptCommand[0])) {
					// Sets the index later used by decidedSelectMenu to record the picked choice.
					selectNo = TF.strToInt(scriptCommand[1]);
				} else if ("map".equals(scriptCommand[0])) {
					// 'map clean' saves and resets the map, 'bg', 'set', 'disabled', 'enabled' and
					// 'window' configure it, and 'start' hides the message window and ends the
					// tick.
					if ("clean".equals(scriptCommand[1])) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);
						avg.tSaveLoad.save(0);
						avg.tGeneralMap.initialize();
						System.gc();
					} else if ("bg".equals(scriptCommand[1])) {
						avg.tGeneralMap.setBG("img/" + scriptCommand[2] + ".img");
					} else if ("set".equals(scriptCommand[1])) {
						// 'map set index file w h cond [extra]' adds the item only when the
						// condition in word 6 is true; words 4 and 5 are scaled by the canvas
						// scale, e.g. 100 at scale 1.5 gives 150.
						if (checkExpression(scriptCommand[6])) {
							String fileName = "img/" + scriptCommand[3]
									+ ".img";
							int scale = (int) (TF.strToInt(scriptCommand[4]) * avg.tScreenStatus.canvasScale);
							int scale2 = (int) (TF.strToInt(scriptCommand[5]) * avg.tScreenStatus.canvasScale);
							avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]),
									fileName, scale, scale2,
									(scriptCommand.length < 8) ? null
											: scriptCommand[7]);
						}
					} else if ("disabled".equals(scriptCommand[1])) {
						avg.tGeneralMap.setDisabled(TF
								.strToInt(scriptCommand[2]));
					} else if ("enabled".equals(scriptCommand[1])) {
						avg.tGeneralMap
								.setEnabled(TF.strToInt(scriptCommand[2]));
					} else if ("window".equals(scriptCommand[1])) {
						avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]),
								TF.strToInt(scriptCommand[4]));
					} else if ("start".equals(scriptCommand[1])) {
						vibrate(VibrateCount);
						avg.tMessage.meswin.setVisible(false);
						avg.tGeneralMap.start();
						break;
					}
				} else if ("map0".equals(scriptCommand[0])) {
					// 'map0' and 'map1' hide the message window, save, and start the map with
					// index 0 or 1, ending the tick.
					vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
					avg.tMap.start(0);
					break;
				} else if ("map1".equals(scriptCommand[0])) {
					vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);

					avg.tMap.start(1);
					break;
				} else if ("set".equals(scriptCommand[0])) {
					// Copies the value of the second operand, a flag or a literal, into the flag
					// named by the first.
					setFlag(analysisFlag(scriptCommand[1]),
							getFlag(analysisFlag(scriptCommand[2])));
				} else if ("add".equals(scriptCommand[0])) {
					// add, sub, mul, and, or and xor combine the first flag with the second
					// operand and store the result back in the first.
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					setFlag(flag,
							getFlag(flag) + getFlag(flag2));
				} else if ("sub".equals(scriptCommand[0])) {
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					setFlag(flag,
							getFlag(flag) - getFlag(flag2));
				} else if ("mul".equals(scriptCommand[0])) {
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					setFlag(flag,
							getFlag(flag) * getFlag(flag2));
				} else if ("div".equals(scriptCommand[0])) {
					// A division by zero throws, is caught, and stores 0.
					int flag;
					FlagParam flag2 = analysisFlag(scriptCommand[1]);
					FlagParam flag3 = analysisFlag(scriptCommand[2]);

					try {
						flag = getFlag(flag2) / getFlag(flag3);
					} catch (Exception e) {
						flag = 0;
					}
					setFlag(flag2,
							flag);
				} else if ("and".equals(scriptCommand[0])) {
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					int flag3 = getFlag(flag);
					setFlag(flag,
							(flag3) & getFlag(flag2));
				} else if ("or".equals(scriptCommand[0])) {
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					int flag3 = getFlag(flag);
					setFlag(flag,
							(flag3) | getFlag(flag2));
				} else if ("xor".equals(scriptCommand[0])) {
					FlagParam flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					int flag3 = getFlag(flag);
					setFlag(flag,
							(flag3) ^ getFlag(flag2));
				} else if ("rnd".equals(scriptCommand[0])) {
					// Stores a random integer from 0 up to one less than the operand; e.g. operand
					// 6 gives 0 to 5, and operand 0 gives 0.
					FlagParam flag;
					flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					setFlag(flag,
							(int) (Math.random() * getFlag(flag2)));
				} else if ("dmg".equals(scriptCommand[0])) {
					// Stores a random 0 to 99 plus the operand; e.g. operand 10 gives 10 to 109.
					FlagParam flag;
					flag = analysisFlag(scriptCommand[1]);
					FlagParam flag2 = analysisFlag(scriptCommand[2]);
					setFlag(flag, (int) (Math.random() * 100) + getFlag(flag2));
				} else if ("setmemory".equals(scriptCommand[0])) {
					avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
				} else if ("endmemory".equals(scriptCommand[0])) {
					// Ends the script only in memory mode; otherwise the command does nothing.
					if (avg.isMemorymodeFlag()) {
						avg.cleanScript();
						avg.setPhase(TStatus.PTitleMemoryModeReturn);
						break;
					}
				} else if ("wait".equals(scriptCommand[0])) {
					// Sets the deadline and hands control to the wait phase; 'wait2' uses a
					// separate phase with the same deadline.
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(TStatus.PWaitTick);
					break;
				} else if ("wait2".equals(scriptCommand[0])) {
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(TStatus.PWait2Tick);
					break;
				} else if ("keywait".equals(scriptCommand[0])) {
					// Starts a key wait and ends the tick; 'keywaitex' also marks the message
					// window for its extended wait.
					avg.startKeyWait();
					break;
				} else if ("keywaitex".equals(scriptCommand[0])) {
					avg.startKeyWait();
					avg.tMessage.meswin.setKeyWaitEx(true);
					break;
				} else if ("vibration".equals(scriptCommand[0])) {
					// Checked here and again inside vibrate(), so nothing happens with vibration
					// off.
					if (avg.globaldata.environment.getVibrationMode()) {
						vibrate(TF.strToInt(scriptCommand[1]));
					}
				} else if ("staff".equals(scriptCommand[0])) {
					// Turns off skip and auto, then starts the staff roll with an optional colour
					// in word 1 and duration in word 2.
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
					int color, d;
					if (scriptCommand.length >= 2) {
						color = TF.strToInt(scriptCommand[1]);
					} else {
						color = avg.settings.staffRollColor;
					}

					if (scriptCommand.length >= 3) {
						d = TF.strToInt(scriptCommand[2]);
					} else {
						// Default duration of 180 * 1000 ms, three minutes.
						d = 180 * 1000;
					}
					avg.tStaffRoll.start(color, d);

					TAnalytics.tracking("staffroll_aqua_gp", avg);
					break;
				} else if ("movie".equals(scriptCommand[0])) {
					// Stops the BGM and clears the stored one before the movie plays.
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					avg.localdata.script.setBGM(null, 0);
					avg.tmovie.play(scriptCommand[1]);
					break;
				} else if ("title".equals(scriptCommand[0])) {
					avg.cleanScript();
					avg.setPhase(TStatus.PTitleStart);
					break;
				} else if ("menu".equals(scriptCommand[0])) {
					// Accepts 'enabled' or 'on' and 'disabled' or 'off'; any other word leaves the
					// setting unchanged, as does 'autosave'.
					if ("enabled".equals(scriptCommand[1])
							|| "on".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(true);
					} else if ("disabled".equals(scriptCommand[1])
							|| "off".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(false);
					}
				} else if ("autosave".equals(scriptCommand[0])) {
					if ("enabled".equals(scriptCommand[1])
							|| "on".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(true);
					} else if ("disabled".equals(scriptCommand[1])
							|| "off".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(false);
					}
				} else if ("mes".equals(scriptCommand[0])) {
					// In novel mode when not skipping, showing and hiding fade; otherwise the
					// change is immediate. Every 'mes' command ends the tick.
					if ("on".equals(scriptCommand[1])) {
						if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel
								&& !avg.isSkip()) {
							avg.tMessage.meswin.fadeVisible(true);
						} else {
							avg.tMessage.meswin.setVisible(true);
						}
					} else if ("off".equals(scriptCommand[1])) {
						if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel
								&& !avg.isSkip()) {
							avg.tMessage.meswin.fadeVisible(false);
						} else {
							avg.tMessage.meswin.setVisible(false);
						}
						// Hiding the window also clears the shown text and the stored message.
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					} else if ("cr".equals(scriptCommand[1])) {
						// The line break is added to the stored message too, keeping it in step
						// with the window.
						avg.tMessage.meswin.setCR();
						avg.localdata.script
								.setMessage(avg.localdata.script.getMessage()
										+ "\n");
					} else if ("clear".equals(scriptCommand[1])) {
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					} else if ("shake".equals(scriptCommand[1])) {
						// 'mes shake wait' sets mesShakeWait so later ticks return until the shake
						// stops.
						if ("wait".equals(scriptCommand[2])) {
							mesShakeWait = true;
							break;
						} else if ("stop".equals(scriptCommand[2])) {
							avg.tCanvasDelta.stopMessageWindowShake();
							break;
						} else {
							if (avg.globaldata.environment.getEffectMode()) {
								int x = TF.strToInt(scriptCommand[2]);
								int y = TF.strToInt(scriptCommand[3]);
								int v = TF.strToInt(scriptCommand[4]);
								int h = TF.strToInt(scriptCommand[5]);
								int time = TF.strToInt(scriptCommand[6]);
								// While skipping, a timed shake is dropped and the tick ends; a
								// shake with time 0 still starts.
								if (avg.isSkip() && time != 0) {
									break;
								}
								avg.tCanvasDelta.startMessageWindowShake(x, y,
										v, h, time, costTime);
							}
						}
					}
					break;
				} else if ("mesmode".equals(scriptCommand[0])) {
					// The window modes take an optional frame image number that defaults to 0; the
					// novel modes clear the stored message.
					if ("window".equals(scriptCommand[1])) {
						if (scriptCommand.length > 2) {
							avg.localdata.script.setFrameImage(TF
									.strToInt(scriptCommand[2]));
						} else {
							avg.localdata.script.setFrameImage(0);
						}
						avg.tMessage.meswin.setMode(TMessage.Message.ModeWindow);
					} else if ("window2".equals(scriptCommand[1])) {
						if (scriptCommand.length > 2) {
							avg.localdata.script.setFrameImage(TF
									.strToInt(scriptCommand[2]));
						} else {
							avg.localdata.script.setFrameImage(0);
						}
						avg.tMessage.meswin.setMode(TMessage.Message.ModeWindow2);
					} else if ("novel".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel);
						avg.localdata.script.setMessage("");
					} else if ("novel1".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel1);
						avg.localdata.script.setMessage("");
					} else if ("novel2".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel2);
						avg.localdata.script.setMessage("");
					} else if ("novel3".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel3);
						avg.localdata.script.setMessage("");
					}
					break;
				} else if ("fontsize".equals(scriptCommand[0])) {
					// 'default' is passed as size 0.
					if ("default".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setFontSize(0);
					} else {
						avg.tMessage.meswin.setFontSize(TF
								.strToInt(scriptCommand[1]));
					}
					break;
				} else if ("savetitle".equals(scriptCommand[0])) {
					avg.localdata.script.setSaveTitle(scriptCommand[1]);
				} else if ("offskip".equals(scriptCommand[0])) {
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
				} else if ("album".equals(scriptCommand[0])) {
					// Unknown album names give -1 and set nothing.
					int index = avg.albumdata
							.getAlbumGlobalIndex(scriptCommand[1]);
					if (index != -1) {
						avg.globaldata.flags.setAlbumFlag(index, true);
					}
				} else if ("savepoint".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
				} else if ("clearboughtflag".equals(scriptCommand[0])) {
					// Resets the stored purchase state and saves it.
					avg.authentication.bought = false;
					avg.authentication.save();
				} else if ("buycheck".equals(scriptCommand[0])) {
					// Starts the check only when word 2 is 'android'; the tick ends either way.
					if ("android".equals(scriptCommand[2])) {
						avg.avgAuthentication();
					}
					break;
				} else if ("downloadfiles".equals(scriptCommand[0])) {
					avg.tDownloadFiles2.start(true);
					break;
				} else if ("storedialog".equals(scriptCommand[0])) {
					avg.ttitlemenu.showPurchaseDialog();
					break;
				} else if ("log".equals(scriptCommand[0])) {
					String logString = scriptCommand[1];
					// Turns each backslash followed by 'n' in the script text into a line break
					// before logging.
					logString = logString.replaceAll("\\\\n", "\n");
					avg.tlog.add(logString, null);
				} else if ("delay".equals(scriptCommand[0])) {
					// 'delay n' queues layer, se and bgm commands n ms ahead. The save point is
					// taken only when delaying starts, so a save during the section resumes at the
					// first '#delay' command.
					if ("off".equals(scriptCommand[1])) {
						delayFlag = false;
					} else {
						if (!delayFlag) {
							avg.localdata.script.getStatus().setName2(scriptNameSave);
							avg.localdata.script.getStatus().setCounter(scriptCounterSave);
							delayFlag = true;
						}
						delayTime = TF.strToInt(scriptCommand[1]);
					}
				} else if ("lovejudgement".equals(scriptCommand[0])) {
                    // 'lovejudgement' only ends the tick.
                    break;					
				}
			} else if (messageMode == ScMessage
					|| messageMode == ScMessageNoWait
                    || messageMode == ScMessageAdd
                    || messageMode == ScMessageAddNoWait) {
				// Joins the block's lines with line breaks.
				String msg = scriptmessage.get(0);
				for (int j = 1; j < scriptmessage.size()
						&& scriptmessage.get(j) != null; j++) {
					msg += "\n" + scriptmessage.get(j);
				}
				int pn = 0;
				// In ModeNovel and ModeNovel2 text accumulates: each block is added to the stored
				// message, and the save point is the line after the block.
				if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel
						|| avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel2) {
					if (!delayFlag) {
						avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
						avg.localdata.script.getStatus().setCounter(scriptCounter);
					}
					// A block that is only U+3000 is not logged.
					if (!msg.equals("\u3000")) {
						avg.tlog.add(msg, avg.localdata.script.getVoice());
					}
					// A Normal end adds a line break after the block; '*+' lets the next block
					// continue on the same line.
					if (messageEndCode == MessageEndCodeNormal) {
						msg += "\n";
					}
					avg.localdata.script.setMessage(avg.localdata.script
							.getMessage() + msg);
					
				} else {
					if (!delayFlag) {
						// scriptLoadType 0 saves at the start of the block so loading shows it
						// again; any other value saves at the line after it.
						if (avg.settings.scriptLoadType == 0) {
							avg.localdata.script
									.getStatus()
									.setName2(scriptNameSave);
							avg.localdata.script.getStatus().setCounter(
									scriptCounterSave);
						} else {
							avg.localdata.script.getStatus().setName2(
									avg.localdata.script.getStatus().getName());
							avg.localdata.script.getStatus().setCounter(scriptCounter);
						}
					}
                    if (messageMode == ScMessageAdd || messageMode == ScMessageAddNoWait)
                    {
						// The append kinds log and store the block after the existing message; pn
						// marks where the new text starts. Voices are chained in voice2 with '`',
						// e.g. stored 'a' and current 'b' give 'a`b'.
						try {
							avg.tlog.addplus(msg, avg.localdata.script.getVoice());
							pn = avg.localdata.script.getMessage().length();
                            avg.localdata.script.setMessage(avg.localdata.script.getMessage() + msg);
							String tempStr2 = avg.localdata.script.getVoice2();
							if (tempStr2 == null) tempStr2 = "";
							if (avg.localdata.script.getVoice() != null)
								avg.localdata.script.setVoice2(tempStr2.length() == 0 ? avg.localdata.script.getVoice() : tempStr2+"`"+avg.localdata.script.getVoice());
                            
						} catch (Exception s) {
							// fall back to showing the whole stored message
							msg = avg.localdata.script.getMessage();
							// If the stored message has U+3011 followed by 'n', that 'n' is
							// replaced by a line break before logging.
							int dt = msg.indexOf('\u3011');
							if (dt > 0 && msg.charAt(dt+1) == 'n')
							{
								msg = msg.substring(0,dt+1) + "\n" + msg.substring(dt+2);
							}

							avg.tlog.add(msg, avg.localdata.script.getVoice2());
                            avg.localdata.script.setMessage(msg);

                            // After the fallback the block is shown as a full replacement with the
                            // same wait behaviour.
                            if (messageMode == ScMessageAdd) {
								messageMode = ScMessage;
							}
							else {
								messageMode = ScMessageNoWait;
							}

                        }

                    }
                    else
                    {
                        // The replace kinds set the message to this block alone and reset voice2
                        // to this block's voice.
                        avg.tlog.add(msg, avg.localdata.script.getVoice());
                        avg.localdata.script.setMessage(msg);

                        avg.localdata.script.setVoice2(avg.localdata.script.getVoice());
                    }
				}
				// A message ends any delay section; commands already queued still run from
				// delayList.
				delayFlag = false;

				// Clears the face unless a face command came since the last message.
				if (faceSet == 0) {
					avg.tMessage.meswin.setFaceWindow("clear");
				} else
					faceSet = 0;
				// Replace kinds set the text; append kinds pass the whole stored message and pn so
				// only the new part is added.
				if (messageMode == ScMessage || messageMode == ScMessageNoWait) {
					avg.tMessage.meswin.setString(msg);
				} else if (messageMode == ScMessageAdd || messageMode == ScMessageAddNoWait) {
					avg.tMessage.meswin.addString(avg.localdata.script.getMessage(), pn);
				}
				// Only the waiting kinds need a key press, and the same test is passed to
				// startMessage.
				if (messageMode != ScMessageNoWait && messageMode != ScMessageAddNoWait) {
					avg.tMessage.meswin.setKeyWait(true);
				}

                avg.tMessage.startMessage(messageMode == ScMessage || messageMode == ScMessageAdd);

                avg.tKey.clearKeyCode();
				// kidokuPointerList holds the line after each '*' marker, which equals
				// scriptCounter right after a block closed by that marker. If the message is
				// unread and skip is on while the skip-mode setting is off, skip stops here; the
				// message is then marked read.
				if (kidokuOffset >= 0) {
					for (int j = 0; j < kidokuPointerList.length; j++) {
						if (kidokuPointerList[j] == scriptCounter) {
							if (avg.getSkipFlag()
									&& !avg.globaldata.environment
											.getSkipMode()
									&& !avg.globaldata.flags
											.getKidokuFlag(kidokuOffset + j)) {
								avg.setSkipFlag(false);
								avg.tCanvasDelta.setIconMode(0);
							}
							avg.globaldata.flags.setKidokuFlag(kidokuOffset + j,
									true);
							break;
						}
					}
				}
				// A message always ends the tick.
				break;
			}
			// Stops when no lines remain.
			if (scriptSource == null || scriptCounter >= scriptSource.size()) {
                break;
			}
		} while (true);
		// Held bgm and se run once each after the loop, with time 0.
		if (bgmCommand != null) {
			comBGM(bgmCommand, 0);
		}
		if (seCommand != null) {
			comSE(seCommand, 0);
		}
	}

	/**
	 * Runs each queued command whose time has come, in queue order, and removes it; a command
	 * returning true stops the pass so the rest wait for the next call. comBGM and comSE always
	 * return true, so at most one due bgm or se runs per call. Unknown command names show a
	 * blocking dialog and are dropped.
	 */
	public void tickDelay(long costTime) {
		Iterator<delayClass> iter = delayList.iterator();
		while (iter.hasNext()) {
			delayClass data = iter.next();
			// Not due yet: costTime is earlier than the stored deadline.
			if (costTime < data.time) {
				continue;
			} else {
				boolean retFlag = false;
				String command = data.command[0];
				if ("layer".equals(command)) {
					retFlag = comLayer(data.command, costTime);
				} else if ("bgm".equals(command)) {
					retFlag = comBGM(data.command, costTime);
				} else if ("se".equals(command)) {
					retFlag = comSE(data.command, costTime);
				} else {
					AlertDialog.Builder ad = new AlertDialog.Builder(avg);
					ad.setMessage("delay error:" + data.command[0]);
					ad.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					ad.setCancelable(false);
					ad.create().show();
				}
				iter.remove();
				if (retFlag) {
					break;
				}
			}
		}
	}

	/**
	 * Empties the queue at once with time 0, so layer effects jump to their end; only the last
	 * queued bgm and se play, after every layer command.
	 */
	public void flashDelay() {
		Iterator<delayClass> iter = delayList.iterator();
		String[] tBGM = null;
		String[] tSE = null;
		while (iter.hasNext()) {
			delayClass data = iter.next();
			String command = data.command[0];
			if ("layer".equals(command)) {
				comLayer(data.command, 0);
			} else if ("bgm".equals(command)) {
				tBGM = data.command;
			} else if ("se".equals(command)) {
				tSE = data.command;
			} else {
				AlertDialog.Builder ad = new AlertDialog.Builder(avg);
				ad.setMessage("delay error:" + data.command[0]);
				ad.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				ad.setCancelable(false);
				ad.create().show();
			}
			iter.remove();
		}

		if (tBGM != null) {
			comBGM(tBGM, 0);
		}
		if (tSE != null) {
			comSE(tSE, 0);
		}
	}

	/**
	 * Drops every queued delayed command without running it.
	 */
	public void clearDelay() {
		delayList.clear();
	}

	/**
	 * Handles '#layer <sub> <name> ...': scds[1] is the subcommand and scds[2] usually the layer
	 * name. Returns true when tick should stop, after a wipe or when a wait was added. With
	 * costTime 0 or in skip mode, timed effects apply at once.
	 */
	private boolean comLayer(String[] scds, long costTime) {
		String command = scds[1];
		String arg2 = null;
		if (scds.length > 2) {
			arg2 = scds[2];
		}
		if ("initialize".equals(command)) {
			avg.tCanvasDelta.clearLayers();
		} else if ("wipe".equals(command)) {
			// 'layer wipe <kind> <code>' passes word 2 and the number in word 3 to the canvas.
			int wipeCode = TF.strToInt(scds[3]);
			if (avg.tDebug != null)
			{
				avg.tDebug.debugString = "";
			}
			avg.tCanvasDelta.setWipe(arg2, wipeCode);
			return true;
		} else {
			int x, y, op, v, h;
			float z;
			// Default show effect length in milliseconds.
			int effectTime = 300;
			boolean pass = false;
			boolean alpha = true;
			boolean front = false;
			boolean back = false;
			boolean nocamera = false;
			boolean noshift = false;
			boolean character = false;

			String file;
			boolean sync = false;

			// 'layer set name file x y z opacity v [options]': words from index 9 set options, and
			// 'char' loads from chr/ instead of img/. Unless 'nosync' is given, the tick waits on
			// this layer.
			if ("set".equals(command)) {
				x = TF.strToInt(scds[4]);
				y = TF.strToInt(scds[5]);
				z = TF.strToFloat(scds[6]);
				op = TF.strToInt(scds[7]);
				v = TF.strToInt(scds[8]);

				for (int i = 9; i < scds.length; i++) {
					String temp = scds[i];
					if ("nosync".equals(temp)) {
						pass = true;
					} else if ("front".equals(temp)) {
						front = true;
					} else if ("back".equals(temp)) {
						back = true;
					} else if ("nocamera".equals(temp)) {
						nocamera = true;
					} else if ("noshift".equals(temp)) {
						noshift = true;
					} else if ("char".equals(temp)) {
						character = true;
					}

				}

				file = (character ? "chr/" : "img/") + scds[3] + ".img";
				avg.tCanvasDelta.setLayer(arg2, file, x, y, z, op, v, character);

				if (front) {
					avg.tCanvasDelta.frontLayerOrder(arg2);
				}
				if (back) {
					avg.tCanvasDelta.backLayerOrder(arg2);
				}
				avg.tCanvasDelta.setLayerNocamera(arg2,nocamera);
				avg.tCanvasDelta.setLayerNoshift(arg2,noshift);

				if (pass == false) {
					syncList.add(arg2);
					return true;
				}
			} else if ("capture".equals(command)) {
				avg.tCanvasDelta.captureLayer(arg2);
			} else if ("show".equals(command)) {
				// character layers load their images from chr/
				character = "ai".equals(arg2) || "ena".equals(arg2)
						|| "garuda".equals(arg2) || "garuda2".equals(arg2)
						|| "hyougo".equals(arg2) || "kotetsu".equals(arg2)
						|| "kotora".equals(arg2) || "mao".equals(arg2)
						|| "miki".equals(arg2) || "mimi".equals(arg2)
						|| "natsume".equals(arg2) || "reo".equals(arg2)
						|| "ryo".equals(arg2) || "sumi".equals(arg2)
						|| "umi".equals(arg2);
				file = (character ? "chr/" : "img/") + scds[3] + ".img";
				x = TF.strToInt(scds[4]);
				y = TF.strToInt(scds[5]);
				z = TF.strToFloat(scds[6]);
				op = TF.strToInt(scds[7]);
				v = TF.strToInt(scds[8]);
				String time = scds[9];
				// Word 10 'nosync' turns pass off and any other word turns it on; here pass means
				// the tick waits on this layer, the opposite of 'set'.
				pass = ("nosync".equals(scds[10])) ? false : true;

				// Unknown effect names fall back to 'fade'.
				if (!ShowLayerMap.containsKey(time)) {
					time = "fade";
				}

				if ("notime".equals(time)) {
					effectTime = 0;
				}
				TPoint sh = ShowLayerMap.get(time);

				// 'fade' sets the layer at opacity 255 rather than the op word and, when animating
				// with pass on, starts a fade wipe with code 100.
				if ("fade".equals(time)) {
					avg.tCanvasDelta.setLayer(arg2, file, x, y, z, 255, v,
							character);
					if (!avg.isSkip() && costTime != 0 && pass) {
						avg.tCanvasDelta.setWipe("fade", 100);
					}
				} else {
					// Other effects place the layer at the map offset with opacity 0, then animate
					// to (x, y) and op over effectTime; e.g. the (-200, 0) entry with x 400 starts
					// at 200. When skipping or at time 0, effectTime becomes 0.
					if (avg.isSkip() || costTime == 0) {
						effectTime = 0;
					} else {
						avg.tCanvasDelta.setLayer(arg2, file, x + sh.x, y
								+ sh.y, z, 0, v, character);
					}
					avg.tCanvasDelta.setLayerAnimationMove(arg2, x, y,
							effectTime, costTime, true);
					avg.tCanvasDelta.setLayerAnimationOpacity(arg2, op,
							effectTime, costTime, true);
				}
				// Images whose name starts with 'ev' are also marked in the album.
				if ("ev".equals(scds[3].substring(0, 2))) {
					int index = avg.albumdata.getAlbumGlobalIndex(scds[3]);
					if (index != -1) {
						avg.globaldata.flags.setAlbumFlag(index, true);
					}
				}
				if (pass) {
					syncList.add(arg2);
					return true;
				}
			} else if ("hide".equals(command)) {
				// 'hide allchar' and 'hide all' read 'nosync' from word 3; with sync they fade
				// over 300 ms and set syncWait, which waits on every layer.
				if ("allchar".equals(arg2)) {
					sync = ("nosync".equals(scds[3])) ? false : true;
					avg.tCanvasDelta.hideLayerAllChar((sync && !avg.isSkip() && costTime != 0) ? 300
							: 0, costTime);
					if (sync) {
						syncWait = true;
						return true;
					}
				} else if ("all".equals(arg2)) {
					sync = ("nosync".equals(scds[3])) ? false : true;
					avg.tCanvasDelta.hideLayerAll((sync && !avg.isSkip() && costTime != 0) ? 300
							: 0, costTime);
					if (sync) {
						syncWait = true;
						return true;
					}
				} else {
					// 'hide name effect time sync': word 4 is the effect time in milliseconds,
					// used for both the move and the fade.
					op = TF.strToInt(scds[4]);
					String time = scds[3];
					sync = ("nosync".equals(scds[5])) ? false : true;

					if (!ShowLayerMap.containsKey(time)) {
						time = "fade";
					}

					// The layer moves by the negated show offset while fading to 0, then hideLayer
					// runs; with 'notime', in skip mode or at time 0 it is hidden at once.
					if (!"notime".equals(time) && !avg.isSkip() && costTime != 0) {
						TPoint sh = ShowLayerMap.get(time);
						avg.tCanvasDelta.setLayerAnimationMoveOffset(arg2,
								-sh.x, -sh.y, op, costTime, true);
						avg.tCanvasDelta.setLayerAnimationMoveLoop(arg2, false);
						avg.tCanvasDelta.setLayerAnimationOpacity(arg2, 0, op,
								costTime, true);
						avg.tCanvasDelta.hideLayer(arg2);
					} else {
						avg.tCanvasDelta.setLayerVisible(arg2, false);
					}
					if (sync) {
						syncList.add(arg2);
						return true;
					}
				}
			} else if ("delete".equals(command)) {
				avg.tCanvasDelta.deleteLayer(arg2);
			} else if ("mask".equals(command)) {
				file = "img/" + scds[3] + ".img";
				avg.tCanvasDelta.setLayerMask(arg2, file);
			} else if ("blur".equals(command)) {

			} else if ("file".equals(command)) {
				// Swaps only the layer's image; names in the same fixed list as 'show' read from
				// chr/, the rest from img/.
				int i;
				i = !("ai".equals(arg2) || "ena".equals(arg2)
						|| "garuda".equals(arg2) || "garuda2".equals(arg2)
						|| "hyougo".equals(arg2) || "kotetsu".equals(arg2)
						|| "kotora".equals(arg2) || "mao".equals(arg2)
						|| "miki".equals(arg2) || "mimi".equals(arg2)
						|| "natsume".equals(arg2) || "reo".equals(arg2)
						|| "ryo".equals(arg2) || "sumi".equals(arg2) || "umi"
							.equals(arg2)) ? 0:1;
				file = (i == 0) ? "img/" + scds[3] + ".img"
						: "chr/" + scds[3] + ".img";
				avg.tCanvasDelta.setFilename(arg2, file);
			} else if ("move".equals(command)) {
				// 'move name x y time [offset] [nosync]': with 7 words word 6 is the sync word;
				// with 8, word 6 may be 'offset' and word 7 is the sync word.
				x = TF.strToInt(scds[3]);
				y = TF.strToInt(scds[4]);
				effectTime = TF.strToInt(scds[5]);
				alpha = true;
				boolean offset = false;
				sync = true;

				if (scds.length == 7) {
					sync = ("nosync".equals(scds[6])) ? false : true;
				} else if (scds.length == 8) {
					offset = ("offset".equals(scds[6])) ? true : false;
					sync = ("nosync".equals(scds[7])) ? false : true;
				}
				if (avg.isSkip() || costTime == 0) {
					effectTime = 0;
				}
				avg.tCanvasDelta.setLayerAnimationMove(arg2, x, y, effectTime,
						costTime, alpha, offset);
				avg.tCanvasDelta.setLayerAnimationMoveLoop(arg2, false);
				if (sync) {
					syncList.add(arg2);
					return true;
				}
			} else if ("moveaction".equals(command)) {
				// Word 3 is a path 'x,y,time:x,y,time...' whose steps are queued in order, e.g.
				// '10,0,200:-10,0,200' moves right then back. A looping path is never added to
				// syncList but still ends the tick when sync is on.
				String move = scds[3];
				alpha = true;
				sync = true;
				boolean loop = false;
				boolean offset = false;
				for (int i = 4; i < scds.length; i++) {
					String temp = scds[i];
					if ("offset".equals(temp)) {
						offset = true;
					} else if ("change".equals(temp)) {
						alpha = true;
					} else if ("nochange".equals(temp)) {
						alpha = false;
					} else if ("sync".equals(temp)) {
						sync = true;
					} else if ("nosync".equals(temp)) {
						sync = false;
					} else if ("loop".equals(temp)) {
						loop = true;
					}
				}
				// Stops any running move before queuing the new steps.
				avg.tCanvasDelta.stopLayerAnimationMove(arg2);
				String[] points = move.split(":");
				int sum_x = 0;
				int sum_y = 0;
				for (int i = 0; i < points.length; i++) {
					String[] items = points[i].split(",");
					x = TF.strToInt(items[0]);
					sum_x += x;
					y = TF.strToInt(items[1]);
					sum_y += y;
					effectTime = TF.strToInt(items[2]);
					if (!avg.isSkip() && costTime != 0) {
						avg.tCanvasDelta.setLayerAnimationMove2(arg2, x, y,
								effectTime, costTime, alpha, offset);
					}
				}
				if (!avg.isSkip() && costTime != 0) {
					avg.tCanvasDelta.setLayerAnimationMoveLoop(arg2, loop);
					if (sync) {
						if (!loop) {
							syncList.add(arg2);
						}
						return true;
					}
				} else {
					// When the steps are not animated, 'change' places the layer by the summed
					// offsets instead; the path above sums to (0, 0), so nothing is set.
					if (alpha && (sum_x != 0 || sum_y != 0)) {
						avg.tCanvasDelta.setLayerXY(arg2, sum_x, sum_y, offset);
					}
				}
			} else if ("scale".equals(command)) {
				// 'scale name z time sync' animates to scale z, or sets it at once when skipping.
				z = TF.strToFloat(scds[3]);

				effectTime = TF.strToInt(scds[4]);
				sync = ("nosync".equals(scds[5])) ? false : true;
				if (avg.isSkip() || costTime == 0) {
					effectTime = 0;
				}

				avg.tCanvasDelta.setLayerAnimationScale(arg2, z, effectTime,
						costTime, true);
				avg.tCanvasDelta.setLayerAnimationScaleLoop(arg2, false);
				if (sync) {
					syncList.add(arg2);
					return true;
				}
			} else if ("scaleaction".equals(command)) {
				// Word 3 is a path 'scale,time:scale,time...'; when not animated and 'change' is
				// on, only the last scale in the path is applied.
				String scale = scds[3];
				sync = true;
				alpha = true;
				boolean loop = false;
				z = 1.0f;

				for (int i = 4; i < scds.length; i++) {

					String temp = scds[i];

					if ("change".equals(temp)) {
						alpha = true;
					} else if ("nochange".equals(temp)) {
						alpha = false;
					} else if ("sync".equals(temp)) {
						sync = true;
					} else if ("nosync".equals(temp)) {
						sync = false;
					} else if ("loop".equals(temp)) {
						loop = true;
					}

				}
				avg.tCanvasDelta.stopLayerAnimationScale(arg2);
				String[] points = scale.split(":");
				for (int i = 0; i < points.length; i++) {
					String[] items = points[i].split(",");
					z = TF.strToFloat(items[0]);
					effectTime = TF.strToInt(items[1]);
					if (!avg.isSkip() && costTime != 0) {
						avg.tCanvasDelta.setLayerAnimationScale2(arg2, z,
								effectTime, costTime, alpha);
					}
				}

				if (!avg.isSkip() && costTime != 0) {
					avg.tCanvasDelta.setLayerAnimationScaleLoop(arg2, loop);
					if (sync) {
						if (!loop) {
							syncList.add(arg2);
						}
						return true;
					}
				} else {
					if (alpha) {
						avg.tCanvasDelta.setLayerScale(arg2, z);
					}
				}
			} else if ("opacity".equals(command)) {

				// 'opacity name op time sync' animates to op, or sets it at once when skipping.
				op = TF.strToInt(scds[3]);
				effectTime = TF.strToInt(scds[4]);
				sync = ("nosync".equals(scds[5])) ? false : true;

				if (avg.isSkip() || costTime == 0) {
					effectTime = 0;
				}

				avg.tCanvasDelta.setLayerAnimationOpacity(arg2, op, effectTime,
						costTime, true);
				avg.tCanvasDelta.setLayerAnimationOpacityLoop(arg2, false);
				if (sync) {
					syncList.add(arg2);
					return true;
				}
			} else if ("opacityaction".equals(command)) {
				// Word 3 is a path 'opacity,time:...'; when not animated and 'change' is on, only
				// the last opacity in the path is applied.
				String opacity = scds[3];

				sync = true;
				alpha = true;
				boolean loop = false;
				op = 0;
				for (int i = 4; i < scds.length; i++) {
					String temp = scds[i];
					if ("change".equals(temp)) {
						alpha = true;
					} else if ("nochange".equals(temp)) {
						alpha = false;
					} else if ("sync".equals(temp)) {
						sync = true;
					} else if ("nosync".equals(temp)) {
						sync = false;
					} else if ("loop".equals(temp)) {
						loop = true;
					}

				}

				avg.tCanvasDelta.stopLayerAnimationOpacity(arg2);
				String[] points = opacity.split(":");
				for (int i = 0; i < points.length; i++) {
					String[] items = points[i].split(",");
					op = TF.strToInt(items[0]);
					effectTime = TF.strToInt(items[1]);
					if (!avg.isSkip() && costTime != 0) {
						avg.tCanvasDelta.setLayerAnimationOpacity2(arg2, op,
								effectTime, costTime, alpha);
					}
				}

				if (!avg.isSkip() && costTime != 0) {
					avg.tCanvasDelta.setLayerAnimationOpacityLoop(arg2, loop);
					if (sync) {
						if (!loop) {
							syncList.add(arg2);
						}
						return true;
					}
				} else {
					if (alpha) {
						avg.tCanvasDelta.setLayerOpacity(arg2, op);
					}
				}
			} else if ("order".equals(command)) {
				// 'order name n' sets the draw order; 'front' and 'back' move the layer to either
				// end.
				op = TF.strToInt(scds[3]);
				avg.tCanvasDelta.setLayerOrder(arg2, op);
			} else if ("front".equals(command)) {
				avg.tCanvasDelta.frontLayerOrder(arg2);
			} else if ("back".equals(command)) {
				avg.tCanvasDelta.backLayerOrder(arg2);
			} else if ("sync".equals(command)) {
				// 'layer sync' with no name waits on every layer; with a name, on that layer only.
				// Both end the tick.
				if (arg2 == null) {
					syncWait = true;
				} else {
					syncList.add(arg2);
				}
				return true;
			} else if ("stopaction".equals(command)) {
				// Stops every animation on the layer; 'stopaction2' passes true as well.
				sync = ("nosync".equals(scds[3])) ? false : true;

				avg.tCanvasDelta.stopLayerAnimationAll(arg2);
				if (sync) {
					syncList.add(arg2);
					return true;
				}
			} else if ("stopaction2".equals(command)) {
				sync = ("nosync".equals(scds[3])) ? false : true;

				avg.tCanvasDelta.stopLayerAnimationAll(arg2, true);
				if (sync) {
					syncList.add(arg2);
					return true;
				}
			} else if ("shake".equals(command)) {
				// Ignored entirely when effects are off. The shake runs when animating, or at time
				// 0 even in skip mode.
				if (avg.globaldata.environment.getEffectMode()) {
					x = TF.strToInt(scds[3]);
					y = TF.strToInt(scds[4]);
					v = TF.strToInt(scds[5]);
					h = TF.strToInt(scds[6]);
					int time = TF.strToInt(scds[7]);
					sync = ("nosync".equals(scds[8])) ? false : true;
					if ((!avg.isSkip() && costTime != 0) || time == 0) {
						avg.tCanvasDelta.setLayerShake(arg2, x, y, v, h, time,
								costTime);
					}
					if (sync) {
						syncList.add(arg2);
						return true;
					}
				}
			} else if ("negative".equals(command)) {
				// 'layer negative true|false sync' sets the canvas-wide negative; sync ends the
				// tick without adding a wait.
				sync = ("nosync".equals(scds[3])) ? false : true;

				avg.tCanvasDelta.setNegative("true".equals(arg2));
				avg.tCanvasDelta.invalidate();
				if (sync) {
					return true;
				}
			} else if ("camera".equals(command)) {

				// 'layer camera x y z time sync' has no layer name, so x is word 2.
				x = TF.strToInt(scds[2]);
				y = TF.strToInt(scds[3]);
				z = TF.strToFloat(scds[4]);
				effectTime = TF.strToInt(scds[5]);
				sync = ("nosync".equals(scds[6])) ? false : true;
				if (avg.isSkip() || costTime == 0) {
					effectTime = 0;
				}
				avg.tCanvasDelta.setCamera(x, y, z, effectTime, costTime);
				if (sync) {
					return true;
				}
			}
		}
		// No wait is needed, so tick() continues with the next line.
		return false;
	}

	/**
	 * 'bgm stop n' passes n, which must be an integer, to stop; without n it stops and clears the
	 * stored BGM. Otherwise it plays 'bgm/<name>.snd' with a loop count that defaults to 0 and
	 * stores it in the save state. Always returns true.
	 */
	private boolean comBGM(String[] scds, long costTime) {
		boolean ret = true;

		if ("stop".equals(scds[1])) {
			if (scds.length >= 3) {
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, Integer.valueOf(scds[2]).intValue());
			} else {
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				avg.localdata.script.setBGM(null, 0);
			}
		} else {
			int loopCount = 0;
			if (scds.length >= 3) {
				loopCount = TF.strToInt(scds[2]);
			}
			String name = BGMPath + scds[1] + BGMExt;
			avg.tmediaplayer.play(TMediaPlayer.TrackBGM, name, false, loopCount);
			avg.localdata.script.setBGM(name, loopCount);

		}
		return ret;
	}

	/**
	 * Plays 'se/<name>.snd' with a loop count that defaults to 1; only a count of 0 is stored in
	 * the save state. 'se wait' starts the sound wait. Always returns true.
	 */
	private boolean comSE(String[] scds, long costTime) {
		boolean ret = true;

		if ("stop".equals(scds[1])) {
			avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
			avg.localdata.script.setSE(null, 0);
		} else if ("wait".equals(scds[1])) {
			avg.startSEWait();
		} else {
			int loopCount = 1;
			if (scds.length >= 3) {
				loopCount = TF.strToInt(scds[2]);
			}
			String name = SEPath + scds[1] + SEExt;
			avg.tmediaplayer.play(TMediaPlayer.TrackSE0, name, false, loopCount);
			if (loopCount == 0) {
				avg.localdata.script.setSE(name, 0);
			}
		}

		return ret;
	}

	/**
	 * Does nothing when vibration is turned off in the environment settings.
	 */
	private void vibrate(long milliseconds) {
		if (avg.globaldata.environment.getVibrationMode()) {
			Vibrator vibrator = (Vibrator) avg
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * Tries a '#label' in the current script first and, if none matches, loads the name as a
	 * script file from its start. Returns false only when that file fails to load.
	 */
	public boolean gotoLabelorFile(String targetName) {
		int targetLabel = gotoLabel(targetName);
		if (targetLabel != -1) {
			scriptCounter = targetLabel;
		} else {
			return nextScript(targetName);
		}
		return true;
	}

	/**
	 * Scans from the top for a line '#label <name>', keyword in any case, whose lower-cased name
	 * equals targetName, and returns that label line's own index; -1 if none. targetName is
	 * compared as given, which suits command words, since they are already lower case.
	 */
	private int gotoLabel(String targetName) {
		String bt;
		for (int i = 0; i < scriptSource.size(); i++) {
			int strLength = scriptSource.get(i).length();
			int j = TF.skipSpace(scriptSource.get(i), 0);

			if (j < strLength) {
				if ('#' == scriptSource.get(i).charAt(j)) {
					// Needs at least five characters after the '#' to hold 'label'.
					if (strLength >= j + 1 + 5) {
						bt = scriptSource.get(i).substring(j + 1, j + 1 + 5).toLowerCase();
						if ("label".equals(bt)) {
							j = TF.skipSpace(scriptSource.get(i), j + 1 + 5);
							int k = j;
							j = TF.skipWord(scriptSource.get(i), k);
							if (targetName.equals(scriptSource.get(i).substring(k, j).toLowerCase())) {
								return i;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the index after the matching '#endif', searching from labelPoint; an '#if' found
	 * first is skipped by a recursive call so nested blocks pass whole. Returns -1 when no match
	 * is found.
	 */
	private int gotoEndif(int labelPoint) {
		String bt;
		while (labelPoint < scriptSource.size()) {
			int strLength = scriptSource.get(labelPoint).length();
			int j = TF.skipSpace(scriptSource.get(labelPoint), 0);
			if (j < strLength) {
				if ('#' == scriptSource.get(labelPoint).charAt(j)) {
					if (strLength >= j + 1 + 5) {
						bt = scriptSource.get(labelPoint).substring(j + 1, j + 1 + 5).toLowerCase();
						if ("endif".equals(bt)) {
							return labelPoint + 1;
						}
					}
					if (strLength >= j + 1 + 2) {
						bt = scriptSource.get(labelPoint).substring(j + 1, j + 1 + 2).toLowerCase();
						if ("if".equals(bt)) {
							// Continues after the nested block's '#endif'.
							labelPoint = gotoEndif(labelPoint + 1);
							continue;
						}
					}
				}
			}
			labelPoint++;
		}
		return -1;
	}

	/**
	 * Like gotoEndif, but also stops after an '#else' at this nesting level.
	 */
	private int gotoElse(int labelPoint) {
		String bt;
		while (labelPoint < scriptSource.size()) {
			int strLength = scriptSource.get(labelPoint).length();
			int j = TF.skipSpace(scriptSource.get(labelPoint), 0);
			if (j < strLength) {
				if ('#' == scriptSource.get(labelPoint).charAt(j)) {
					if (strLength >= j + 1 + 4) {
						bt = scriptSource.get(labelPoint).substring(j + 1, j + 1 + 4).toLowerCase();
						if ("else".equals(bt)) {
							return labelPoint + 1;
						}
					}
					if (strLength >= j + 1 + 5) {
						bt = scriptSource.get(labelPoint).substring(j + 1, j + 1 + 5).toLowerCase();
						if ("endif".equals(bt)) {
							return labelPoint + 1;
						}
					}
					if (strLength >= j + 1 + 2) {
						bt = scriptSource.get(labelPoint).substring(j + 1, j + 1 + 2).toLowerCase();
						if ("if".equals(bt)) {
							labelPoint = gotoEndif(labelPoint + 1);
							continue;
						}
					}
				}
			}
			labelPoint++;
		}
		return -1;
	}

	public boolean nextScript(String targetName) {
		String sn = avg.localdata.script.getStatus().getName();
		if (!loadScript(targetName)) {
			avg.localdata.script.getStatus().setName(sn);
			scriptCounter--;
			return false;
		}
		avg.localdata.script.getStatus().setName2(targetName);
		avg.localdata.script.getStatus().setCounter(0);
		return true;
	}

	/**
	 * Same as the one-argument form, but starts at the given line.
	 */
	public boolean nextScript(String targetName, int pointer) {
		String sn = avg.localdata.script.getStatus().getName();
		if (!loadScript(targetName)) {
			avg.localdata.script.getStatus().setName(sn);
			scriptCounter--;
			return false;
		}
		scriptCounter = pointer;
		avg.localdata.script.getStatus().setName2(targetName);
		avg.localdata.script.getStatus().setCounter(pointer);
		return true;
	}

	public boolean nextScript(String targetName, String targetLabel) {
		String sn = avg.localdata.script.getStatus().getName();
		if (!loadScript(targetName)) {
			avg.localdata.script.getStatus().setName(sn);
			scriptCounter--;
			return false;
		}
		int label = gotoLabel(targetLabel);
		if (label != -1) {
			scriptCounter = label;
			avg.localdata.script.getStatus().setName2(targetName);
			avg.localdata.script.getStatus().setCounter(label);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Records the caller's name and counter, which already points past the call line, and pushes
	 * it only after the load succeeds, so a failed call leaves the stack as it was.
	 */
	private boolean callScript(String targetName) {
		ScriptStatus status = new ScriptStatus();
		status.name = avg.localdata.script.getStatus().getName();
		status.counter = scriptCounter;
		if (!loadScript(targetName)) {
			avg.localdata.script.getStatus().setName(status.name);
			scriptCounter = status.counter;
			scriptCounter--;
			return false;
		}
		avg.localdata.script.pushStack(status);
		return true;
	}

	/**
	 * Pops the return point and resumes at its counter, the line after the call; if the load fails
	 * it pushes the entry back and restores the name.
	 */
	private boolean returnScript() {
		ScriptStatus status = avg.localdata.script.popStack();
		String sn = avg.localdata.script.getStatus().getName();
		if (!loadScript(status.name)) {
			avg.localdata.script.pushStack(status);
			avg.localdata.script.getStatus().setName(sn);
			scriptCounter--;
			return false;
		}
		scriptCounter = status.counter;
		return true;
	}

	/**
	 * The size choices are listed in scriptCommand from offset, and their captions are the next
	 * size lines of the script, which this method consumes. Choice i is shown when bit i of flag
	 * is set and enabled when bit i is set in both masks; e.g. flag 5 (binary 101) with three
	 * choices shows choices 0 and 2. Returns false, skipping all caption lines, when none is
	 * shown.
	 */
	private boolean setSelectMenu(int size, int flag, int enableflag, int offset) {
		boolean[] a = new boolean[size];
		int j = 0;
		for (int i = 0; i < size; i++) {
			if ((flag & (1 << i)) != 0) {
				a[i] = true;
				j++;
			} else {
				a[i] = false;
			}
		}
		if (j == 0) {
			scriptCounter += size;
			return false;
		}
		select = new Select[j];
		j = 0;
		for (int i = 0; i < size; i++) {
			if (a[i]) {
				select[j] = new Select();
				select[j].label = scriptCommand[i + offset];
				// The caption is the current line with leading blanks removed.
				select[j].caption = scriptSource.get(scriptCounter).substring(TF.skipSpace(scriptSource.get(scriptCounter), 0),
						scriptSource.get(scriptCounter).length()	);
				// index keeps the position among all listed choices, not among the shown ones.
				select[j].index = (byte) i;
				select[j].enabled = (flag & enableflag & (1 << i)) != 0;
				j++;
			}
			// Advances once per listed choice, shown or not, so the counter ends past every
			// caption line.
			scriptCounter++;
		}
		return true;
	}

	/**
	 * p indexes the shown choices. If the label is neither a label here nor a loadable file, the
	 * status name is set to that file and the phases move to loading and then waiting; otherwise
	 * the script tick resumes. Local flag 0 then receives p.
	 */
	public void decidedSelectMenu(int p) {
		LogUtil.log("--decidedSelectMenu");
        if (!gotoLabelorFile(select[p].label)) {
			LogUtil.log("--decidedSelectMenu:http");
			avg.localdata.script.getStatus().setName("script/" + select[p].label + ".src");

			avg.setPhase(TStatus.PScriptLoad);
			avg.setPhaseStack();
			avg.setPhase(TStatus.PScriptWaitedToRead);
            
		} else {
			avg.setPhase(TStatus.PScriptTick);
		}
		
		// Records the choice's original index under selectNo.
		if (avg.isSelectFlag()) {
			avg.globaldata.flags.addSelectFlag(selectNo, select[p].index);
		}
		avg.localdata.flags.setLocalFlag(0, p);
	}

	/**
	 * The first letter picks the source: s global, t title menu, f local, w second local bank; b,
	 * d, p, m and a return a computed value at once; anything else is a literal number. E.g. 'f12'
	 * names local flag 12 and '37' is the value 37.
	 */
	private FlagParam analysisFlag(String arg) {
		int skip = 0;
		char c = arg.charAt(0);
		FlagParam flag = new FlagParam();
		switch (c) {
		case 's':
		case 'S':
			flag.type = FlagTypeGlobal;
			skip = 1;
			break;
		case 't':
		case 'T':
			flag.type = FlagTypeTitleMenu;
			skip = 1;
			break;
		case 'f':
		case 'F':
			flag.type = FlagTypeLocal;
			skip = 1;
			break;
		case 'w':
		case 'W':
			flag.type = FlagTypeLocal2;
			skip = 1;
			break;
		case 'b':
		case 'B':
			flag.type = FlagTypeValue;
			flag.index = avg.authentication.bought ? 1 : 0;
			return flag;
		case 'd':
		case 'D':
			flag.type = FlagTypeValue;
			flag.index = avg.globaldata.environment.getDownloadedFiles();
			return flag;
		case 'p':
		case 'P':
			flag.type = FlagTypeValue;
			flag.index = avg.isSkip() ? 1 : 0;
			return flag;
		case 'm':
		case 'M':
			flag.type = FlagTypeValue;
			flag.index = avg.isMemorymodeFlag() ? 1 : 0;
			return flag;
		case 'a':
		case 'A':
			flag.type = FlagTypeValue;
			flag.index = avg.settings.adultMode ? 1 : 0;
			return flag;

		default:
			flag.type = FlagTypeValue;
			break;
		}

		// The text after the prefix letter is parsed as the index, or as the value for a literal.
		flag.index = TF.strToInt(arg.substring(skip, arg.length()));
		return flag;
	}

	/**
	 * Title menu flags read as 1 or 0, and w flags sit past the first localFlagSize local flags,
	 * e.g. 'w3' with size 100 reads local flag 103. Value kinds return the stored number.
	 */
	private int getFlag(FlagParam flag) {
		if (flag.type == FlagTypeGlobal) {
			return avg.globaldata.flags.getGlobalFlag(flag.index);

		} else if (flag.type == FlagTypeTitleMenu) {
			return avg.globaldata.flags.getTitleMenuFlag(flag.index) ? 1 : 0;
		} else if (flag.type == FlagTypeLocal) {
			return avg.localdata.flags.getLocalFlag(flag.index);
		} else if (flag.type == FlagTypeLocal2) {
			return avg.localdata.flags.getLocalFlag(flag.index
					+ avg.settings.localFlagSize);
		} else {
			return flag.index;
		}
	}

	/**
	 * Writing to a Value kind does nothing; title menu flags store any non-zero value as true.
	 */
	private void setFlag(FlagParam flag, int arg) {
		if (flag.type == FlagTypeGlobal) {
			avg.globaldata.flags.setGlobalFlag(flag.index, arg);
		} else if (flag.type == FlagTypeTitleMenu) {
			avg.globaldata.flags.setTitleMenuFlag(flag.index, (arg == 0) ? false
					: true);
		} else if (flag.type == FlagTypeLocal) {
			avg.localdata.flags.setLocalFlag(flag.index, arg);
		} else if (flag.type == FlagTypeLocal2) {
			avg.localdata.flags.setLocalFlag(flag.index
					+ avg.settings.localFlagSize, arg);
		}
	}

	/**
	 * The first pass takes the offset from a '#kidoku <n>' line, the last one if several exist,
	 * and counts '*' marker lines. The second pass runs only when an offset was found and records
	 * the line after each marker.
	 */
	private void initializeKidoku() {
		String script;
		kidokuOffset = -1;
		int pointerCount = 0;
		for (int i = 0; i < scriptSource.size(); i++) {
			script = scriptSource.get(i);
			int j = TF.skipSpace(script, 0);
			if (j + 7 <= script.length()) {
				if ("#kidoku".equals(script.substring(j, j + 7).toLowerCase())) {
					// skip "#kidoku" and the following separator
					j += 8;
					int k = j;
					// Reads the run of digits that follows, e.g. '#kidoku 120' gives 120; with no
					// digits the offset is unchanged.
					for (k = j; k < script.length(); k++) {
						char t = script.charAt(k);
						if (t < '0' || t > '9') {
							break;
						}
					}
					if (j < k) {
						kidokuOffset = TF.strToInt(script.substring(j, k));
					}
				}
			}
			if (j < script.length()) {
				if ('*' == script.charAt(j)) {
					pointerCount++;
				}
			}
		}
		if (kidokuOffset == -1) {
			return;
		}
		kidokuPointerList = new int[pointerCount];
		int pointerOffset = 0;
		for (int i = 0; i < scriptSource.size(); i++) {
			script = scriptSource.get(i);
			int j = TF.skipSpace(script, 0);
			if (j < script.length()) {
				if ('*' == script.charAt(j)) {
					// i + 1 is where scriptCounter stands once analysis() has consumed this
					// marker, which is what tick() compares against.
					kidokuPointerList[pointerOffset] = i + 1;
					pointerOffset++;
				}
			}
		}
	}

	/**
	 * Returns true when the expression's value is non-zero. divideExpression builds the tree and
	 * traverseTree pushes it so that popping meets each operator after its operands. Binary
	 * operators pop p (right) then q (left), so '-', '/', '%' and comparisons compute q against p;
	 * e.g. 'f1-3' with f1 = 5 gives 5 - 3 = 2, so true.
	 */
	public boolean checkExpression(String expression) {
		int logic = 0;
		Node t;
		t = new Node();
		t.expression = null;
		t.left = null;
		t.right = null;
		t.expression = expression;
		divideExpression(t);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(t);
		String temp;
		int p, q;
		while (stackTreePointer > 0) {
			temp = popStackTree();
			if ("||".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != 0 || q != 0) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("&&".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != 0 && q != 0) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("|".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p | q);
				continue;
			} else if ("^".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p ^ q);
				continue;
			} else if ("&".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p & q);
				continue;
			} else if ("==".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p == q) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("!=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != q) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("<".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q < p) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if (">".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q > p) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("<=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q <= p) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if (">=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q >= p) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if ("+".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p + q);
				continue;
			} else if ("-".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q - p);
				continue;
			} else if ("*".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p * q);
				continue;
			} else if ("/".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q / p);
				continue;
			} else if ("%".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q % p);
				continue;
			} else if (Operator.STRNEG.equals(temp)) {
				p = popStackPolish();
				pushStackPolish(-p);
				continue;
			} else if (Operator.STRNOT.equals(temp)) {
				p = popStackPolish();
				if (p == 0) {
					logic = 1;
				} else {
					logic = 0;
				}
				pushStackPolish(logic);
				continue;
			} else if (Operator.STRINV.equals(temp)) {
				p = popStackPolish();
				pushStackPolish(~p);
				continue;
			} else {
				// Any other node is a leaf: a flag reference or literal, read through
				// expressionToInt.
				pushStackPolish(expressionToInt(temp));
				continue;
			}
		}
		// The one value left on the stack is the result.
		p = popStackPolish();
		logic = p != 0 ? 1 : 0;
		return (logic != 0);
	}

	/**
	 * Evaluates the same way as checkExpression but returns the integer value itself.
	 */
	public int getExpression(String expression) {
		Node t;
		t = new Node();
		t.expression = null;
		t.left = null;
		t.right = null;
		t.expression = expression;
		divideExpression(t);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(t);
		int p, q;
		String temp;
		while (stackTreePointer > 0) {
			temp = popStackTree();
			if ("||".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != 0 || q != 0) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("&&".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != 0 && q != 0) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("|".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p | q);
				continue;
			} else if ("^".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p ^ q);
				continue;
			} else if ("&".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p & q);
				continue;
			} else if ("==".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p == q) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("!=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (p != q) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("<".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q < p) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if (">".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q > p) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("<=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q <= p) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if (">=".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				if (q >= p) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if ("+".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p + q);
				continue;
			} else if ("-".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q - p);
				continue;
			} else if ("*".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(p * q);
				continue;
			} else if ("/".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q / p);
				continue;
			} else if ("%".equals(temp)) {
				p = popStackPolish();
				q = popStackPolish();
				pushStackPolish(q % p);
				continue;
			} else if (Operator.STRNEG.equals(temp)) {
				p = popStackPolish();
				pushStackPolish(-p);
				continue;
			} else if (Operator.STRNOT.equals(temp)) {
				p = popStackPolish();
				if (p == 0) {
					p = 1;
				} else {
					p = 0;
				}
				pushStackPolish(p);
				continue;
			} else if (Operator.STRINV.equals(temp)) {
				p = popStackPolish();
				pushStackPolish(~p);
				continue;
			} else {
				pushStackPolish(expressionToInt(temp));
				continue;
			}
		}
		return popStackPolish();
	}

	/**
	 * Splits t at its loosest operator: a binary operator gets left and right children, and a
	 * unary one (negate, not, invert) only a right child. Each child loses enclosing brackets and
	 * is split again if longer than one character. The node keeps the operator text, or the
	 * Operator marker string for unary ones; a string with no operator stays a leaf. E.g.
	 * '(f1+2)*3' splits at '*' into '(f1+2)', then 'f1+2', and '3'.
	 */
	private void divideExpression(Node t) {
		if (t == null) {
			return;
		}
		Operator op = getLowestPriorityOperatorPos(t.expression);
		if (op.pos == -1) {
			return;
		}
		Node left = null;
		Node right;
		if (op.operator == 0) {
			left = new Node();
			left.left = null;
			left.right = null;
			left.expression = t.expression.substring(0, op.pos);
			left.expression = removeExpressionBracket(left.expression);
			if (1 < left.expression.length()) {
				divideExpression(left);
			}
		}
		right = new Node();
		right.left = null;
		right.right = null;
		right.expression = t.expression.substring(op.pos + op.size,
				t.expression.length());
		right.expression = removeExpressionBracket(right.expression);
		if (1 < right.expression.length()) {
			divideExpression(right);
		}

		if (1 < t.expression.length()) {
			if (op.operator == Operator.NEG) {
				t.expression = Operator.STRNEG;
			} else if (op.operator == Operator.NOT) {
				t.expression = Operator.STRNOT;
			} else if (op.operator == Operator.INV) {
				t.expression = Operator.STRINV;
			} else {
				t.expression = t.expression.substring(op.pos, op.pos
						+ op.size);
			}
		}
		t.left = left;
		t.right = right;
		return;
	}

	// finds the operator to split on; a lower value binds looser, each bracket level adds 12
	private Operator getLowestPriorityOperatorPos(String str) {
		Operator op = new Operator();
		op.pos = -1;
		if (str == null) {
			return op;
		}
		// Priorities: '=' 1, '||' 2, '&&' 3, '|' and '^' 4, '&' 6, '==' and '!=' 7, comparisons 8,
		// '+' and binary '-' 9, '*', '/' and '%' 10, unary 12. Other characters get 65536, above
		// the start value, so they are never picked.
		int temp, priority = 65535;
		int size, operator;
		char tc;
		int i = 0;
		int depth = 0;
		while (i < str.length()) {
			tc = str.charAt(i);
			size = 1;
			operator = 0;
			switch (tc) {
			case '!':
			{
				if (str.charAt(i + 1) == '=') {
					temp = 7;
					size = 2;
				} else {
					temp = 12;
					operator = Operator.NOT;
				}
				break;
			}
			case '~':
			{
				temp = 12;
				operator = Operator.INV;
				break;
			}
			// '-' is negation at the start or right after another operator or '('; e.g. in '3*-2'
			// it follows '*'.
			case '-':
			{
				if (i == 0) {
					temp = 12;
					operator = Operator.NEG;
					break;
				}
				tc = str.charAt(i - 1);
				if (tc == '=' || tc == '|' || tc == '&' || tc == '^'
						|| tc == '!' || tc == '<' || tc == '>' || tc == '+'
						|| tc == '-' || tc == '*' || tc == '/' || tc == '%'
						|| tc == '(') {
					temp = 12;
					operator = Operator.NEG;
					break;
				}
				temp = 9;
				break;
			}
			// Brackets only change the depth; e.g. a '+' inside one pair scores 9 + 12 = 21, so an
			// unbracketed '*' at 10 is split first.
			case '(': {
				depth++;
				i++;
				continue;
			}
			case ')': {
				depth--;
				i++;
				continue;
			}
			case '|':
			{
				if (str.charAt(i + 1) == '|') {
					temp = 2;
					size = 2;
				} else {
					temp = 4;
				}
				break;
			}
			case '^':
			{
				temp = 4;
				break;
			}
			case '&':
			{
				if (str.charAt(i + 1) == '&') {
					temp = 3;
					size = 2;
				} else {
					temp = 6;
				}
				break;
			}
			case '=':
			{
				if (str.charAt(i + 1) == '=') {
					temp = 7;
					size = 2;
				} else {
					temp = 1;
				}
				break;
			}
			case '<':
			case '>':
			{
				temp = 8;
				if (str.charAt(i + 1) == '=') {
					size = 2;
				}
				break;
			}
			case '+': {
				temp = 9;
				break;
			}
			case '*':
			case '/':
			case '%': {
				temp = 10;
				break;
			}
			default: {
				temp = 65536;
				break;
			}
			}
			temp += depth * 12;
			// '<=' keeps the rightmost of equal-priority operators, so 'a-b-c' splits at the
			// second '-' and groups as (a-b)-c.
			if (temp <= priority) {
				priority = temp;
				op.pos = i;
				op.size = size;
				op.operator = operator;
			}
			i += size;
		}
		return op;
	}

	/**
	 * Strips an outer pair only when it encloses the whole string, repeating for nested pairs;
	 * e.g. '((a+b))' gives 'a+b', while '(a)+(b)' is returned unchanged because the count reaches
	 * 0 before the end.
	 */
	private String removeExpressionBracket(String str) {
		if (str == null) {
			return str;
		}
		int l = str.length();
		if (str.charAt(0) == '(' && str.charAt(l - 1) == ')') {
			int bracketCount = 1;
			for (int i = 1; i < l - 1; i++) {
				if (str.charAt(i) == '(') {
					bracketCount++;
				}
				if (str.charAt(i) == ')') {
					bracketCount--;
				}
				if (bracketCount == 0) {
					return str;
				}
			}
			str = removeExpressionBracket(str.substring(1, str.length() - 1));
		}
		return str;
	}

	/**
	 * Pushes each node before its right subtree and then its left, so popping visits left, right,
	 * then node: postfix order.
	 */
	private void traverseTree(Node n) {
		if (n == null) {
			return;
		}
		pushStackTree(n.expression);
		if (n.right != null) {
			traverseTree(n.right);
		}
		if (n.left != null) {
			traverseTree(n.left);
		}
	}

	/**
	 * A leading '-' on a leaf negates the looked-up value, e.g. '-f2' with f2 = 4 gives -4.
	 */
	private int expressionToInt(String expression) {
		int flag = 0;
		if (expression.charAt(0) == '-') {
			expression = expression.substring(1, expression.length());
			flag = 1;
		}
		FlagParam f = analysisFlag(expression);
		int i = getFlag(f);
		return (flag != 0) ? -i : i;
	}

	/**
	 * The pointer always indexes the next free slot; pops step it back first.
	 */
	private void pushStackTree(String arg) {
		stackTree[stackTreePointer++] = arg;
	}

	private String popStackTree() {
		return stackTree[--stackTreePointer];
	}

	private void pushStackPolish(int arg) {
		stackPolish[stackPolishPointer++] = arg;
	}

	private int popStackPolish() {
		return stackPolish[--stackPolishPointer];
	}

}
