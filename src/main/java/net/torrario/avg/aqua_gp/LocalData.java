/*
 * Holds script progress and display settings, a fixed set of image layers and an integer flag
 * array, and moves them to and from storage in two formats. save and load use Java serialization
 * and must keep the same order: id, Script, each Image, then the flag array. getStrings relies on
 * that order to read only the id, title and message. saveBeta and loadBeta use a text format of
 * bracketed section headers followed by Key:value lines. clone gives a copy whose lists, map,
 * images, script and flags change independently of the source, while the Avg reference is shared.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalData extends TData implements Serializable,Cloneable{

	private static final long serialVersionUID = 1L;

	/**
	 * Filled only by loadBeta, one entry per raw "Keys:" line of an [Order] section; saveBeta does
	 * not read it but writes the layer order from the Avg's canvas delta instead.
	 */
	public List<String> layerOrder = new ArrayList<String>();
	/**
	 * Filled by loadBeta from [layer] lines, mapping the key to the text after the first colon;
	 * saveBeta writes from the canvas delta, not from this map.
	 */
	public Map<String, String> layerMap = new HashMap<String, String>();
	
	private String id;
	public Image[] image;
	public Script script;
	public Flags flags;
	/**
	 * The Context given to the constructor, cast to Avg; saveBeta reads its canvas delta layers,
	 * and clone copies the reference so copies share it.
	 */
	private Avg avg;
	/**
	 * The Context must be an Avg or the cast throws ClassCastException. num fixes the flag array
	 * length, and image slot i starts with priority i.
	 */
	public LocalData(Context ct,String id,int num){
		super();
		avg = (Avg)ct;
		this.id = id;
		image = new Image[ImageLayerCount];
		for(int i=0;i<ImageLayerCount;i++)image[i] = new Image(i);
		script = new Script();
		flags = new Flags(num);
	}
	/**
	 * Resets the existing layer, script and flag objects in place instead of allocating new ones.
	 */
	public void initialize(){
		for(int i=0;i<ImageLayerCount;i++)image[i].initialize(i);
		script.initialize();
		flags.initialize();
	}
	/**
	 * super.clone copies fields shallowly, so each mutable member is replaced here; without these
	 * steps the copy and the source would edit the same images, script, flags, list and map.
	 */
	public LocalData clone(){
		LocalData local;
		try {
			local = (LocalData)super.clone();
			local.layerOrder = new ArrayList<String>(layerOrder);
			local.layerMap = new HashMap<String, String>(layerMap);
			local.image = new Image[ImageLayerCount];
			for(int i=0;i<ImageLayerCount;i++)local.image[i] = image[i].clone();
			local.script = script.clone();
			local.flags = flags.clone();
		}catch(CloneNotSupportedException e){
			throw new InternalError(e.toString());
		}
		return local;
	}
	/**
	 * Write order must match load and getStrings: id, script, image.length Image objects, then the
	 * raw flag array.
	 */
	public void save(ObjectOutputStream out) throws IOException {
		LogUtil.log("save script"+script.getStatus().getName());
		LogUtil.log("save counter"+script.getStatus().getCounter());	
		out.writeObject(id);
		out.writeObject(script);
		for(int i=0;i<image.length;i++)out.writeObject(image[i]);
		out.writeObject(flags.local);
	}
	/**
	 * Reads in the order save writes; image.length must equal the count written or later reads
	 * misalign. The log lines run before reading, so they show the state being replaced.
	 */
	public void load(ObjectInputStream in) throws IOException,ClassNotFoundException {
		LogUtil.log("load script"+script.getStatus().getName());
		LogUtil.log("load counter"+script.getStatus().getCounter());	
		// the stored id is read past but not applied
		in.readObject();
		// Replaces the Script object wholesale, so references taken earlier from script do not see
		// the loaded values.
		script = (Script)in.readObject();
		for(int i=0;i<image.length;i++)image[i] = (Image)in.readObject();
		// The loaded array replaces the flag array, so its length comes from the stream, not from
		// the num given to the constructor.
		flags.local = (int[])in.readObject();
	}
	/**
	 * Writes a [script] section, one [Order] section per layer order list and one [layer] section
	 * per key of the Avg's canvas delta, then a [flag] section. Null values print as "null" and
	 * booleans as 1 or 0 so loadBeta can restore them. getBytes uses the platform default charset,
	 * as does loadBeta's decoding.
	 */
	public byte[] saveBeta(){
		String str = "[script]\n";
		str += String.format("%s:%s\n", "Status",script.status.getSaveString());
		// One Stack line per slot, unused slots included, so loadBeta refills slots by position.
		for(int i=0;i<script.stack.length;i++){
			str += String.format("%s:%s\n", "Stack",script.stack[i].getSaveString());
		}
		str += String.format("%s:%d\n", "StackPointer",script.stackPointer);
		str += String.format("%s:%s\n", "SaveTitle",script.savetitle);
		// Each line break becomes the two characters backslash and n, keeping the message on one
		// line; loadBeta reverses this.
		str += String.format("%s:%s\n", "Message",script.message!=null?script.message.replaceAll("\n","\\\\n"):null);
		str += String.format("%s:%d\n", "MessageMode",script.messageMode);
		str += String.format("%s:%s\n", "BGM",script.bgm);
		str += String.format("%s:%d\n", "BGMCount",script.bgmcount);
		str += String.format("%s:%s\n", "SE",script.se);
		str += String.format("%s:%d\n", "SECount",script.secount);
		str += String.format("%s:%s\n", "Voice",script.voice);
		str += String.format("%s:%s\n", "Voice2",script.voice2);
		str += String.format("%s:%d\n", "AutoSave",script.autoSave?1:0);
		str += String.format("%s:%d\n", "FontSize",script.fontSize);
		str += String.format("%s:%d\n", "FontSizeDefault",script.fontSizeDefault);
		str += String.format("%s:%s\n", "FaceFileName",script.faceFileName);
		str += String.format("%s:%d\n", "FaceX",script.faceX);
		str += String.format("%s:%d\n", "FaceY",script.faceY);
		str += String.format("%s:%d\n", "FrameImage",script.frameImage);
		str += String.format("%s:%d\n", "Negative",script.negative?1:0);
		str += String.format("%s:%d\n", "CameraX",script.cameraX);
		str += String.format("%s:%d\n", "CameraY",script.cameraY);
		str += String.format("%s:%s\n", "CameraScale",script.cameraScale);
		str += String.format("%s:%d\n", "CameraSV",script.cameraSV);
		str += String.format("%s:%d\n", "CameraSH",script.cameraSH);
		str += String.format("%s:%d\n", "CameraSVI",script.cameraSVI);
		str += String.format("%s:%d\n", "CameraSHI",script.cameraSHI);
		str += String.format("%s:%d\n", "CameraSTime",script.cameraSTime);
		str += String.format("%s:%d\n", "TsubuyakkiButton",script.tsubuyakkiButton?1:0);
		// Each entry is name, a backtick, text and a semicolon, e.g. name a with text hi gives
		// "a`hi;". An empty list writes an empty value, which loadBeta reads as null and so leaves
		// the list cleared.
		String twstatus = "";
		for(TwStatus ts:script.twStatus){
			twstatus += ts.name+"`"+ts.text+";";
		}
		str += String.format("%s:%s\n", "TwStatus",twstatus);
		
		// Each list becomes its own [Order] header followed by one "Keys:" line in which every key
		// is followed by a comma.
		for(List<String> order:avg.tCanvasDelta.layerOrder){
			str += "[Order]\nKeys:";
			for(String key:order){
				str += key+",";
			}
			str += "\n";
		}			
		// Each layer gets its own [layer] header; the getParam text must hold no line break to
		// survive loadBeta's split on newlines.
		for(String key:avg.tCanvasDelta.layerMap.keySet()){
			str += "[layer]\n";
			str += key+":"+avg.tCanvasDelta.layerMap.get(key).getParam()+"\n";
		}
		str += "[flag]\n";
		// Every value is followed by a comma, e.g. flags 3, 0, 7 give "3,0,7,".
		for(int i=0;i<flags.local.length;i++)str += flags.local[i]+",";
		str += "\n";
		
		return str.getBytes();
	}
	/**
	 * A line starting with '[' selects the section for the lines after it. A header missing from
	 * headerMap sets category to null, so its lines match no branch until the next known header;
	 * lines before any header (category -1) are skipped too. Every line must be non-empty because
	 * its first character is read. layerOrder and layerMap are cleared first, while script, images
	 * and flags are only overwritten for keys that appear.
	 */
	public void loadBeta(byte[] data){
		// Compared with == against values from headerMap; this works because the map returns these
		// same boxed objects.
		final Integer ID = 0;
		final Integer SCRIPT = 1;
		final Integer IMAGE = 2;
		final Integer ORDER = 3;
		final Integer LAYER = 4;
		final Integer FLAG = 5;
		Map<String, Integer> headerMap = new HashMap<String, Integer>();
		headerMap.put("[id]", ID);
		headerMap.put("[script]", SCRIPT);
		headerMap.put("[image]", IMAGE);
		headerMap.put("[Order]", ORDER);
		headerMap.put("[layer]", LAYER);
		headerMap.put("[flag]", FLAG);		
        String str = new String(data);
        String[] saveParam = str.split("\n");
        Integer category = -1;
        // Starts at -1 so the first [image] header raises it to 0 and selects image[0]; each later
        // header moves to the next slot.
        int numImage = -1;
        String[] array;
        layerOrder.clear();
        layerMap.clear();
        // Counts Stack lines as they arrive to fill slots 0, 1, 2 in turn; the saved StackPointer
        // value is restored separately on its own line.
        int stackPointer = 0;
        for (int i = 0; i < saveParam.length; i ++) {
        	if (saveParam[i].charAt(0) == '[') {
        		category = headerMap.get(saveParam[i]);
        		if (category == IMAGE) numImage ++;
        		continue;
        	}
    		if (category == ID) {
    			// lines of the id section are ignored
    		} else if (category == SCRIPT) {
    			// Limit 2 splits only at the first colon, so a message containing colons stays
    			// whole. A missing or empty value and the literal text null both become null, so
    			// an empty string saved by saveBeta loads as null.
    			array = saveParam[i].split(":", 2);
    			if (array.length == 1 || array[1].isEmpty()) array = new String[]{array[0], null};
    			else if (array[1].equals("null")) array[1] = null;
    			if ("Status".equals(array[0])) {
    				script.status.setSaveString(array[1]);
    			} else if ("Stack".equals(array[0])) {
    				// Stack lines beyond the stack length are ignored.
    				if (stackPointer >= script.stack.length) {
    				} else {
    					script.stack[stackPointer ++].setSaveString(array[1]);
    				}
    			} else if ("StackPointer".equals(array[0])) {
    				script.stackPointer = Integer.parseInt(array[1]);
    			} else if ("SaveTitle".equals(array[0])) {
    				script.savetitle = array[1];
    			} else if ("Message".equals(array[0])) {
    				// Turns each backslash-n pair back into a line break.
    				script.message = array[1] != null ? array[1].replaceAll("\\\\n", "\n") : null;
    			} else if ("MessageMode".equals(array[0])) {
    				script.messageMode = Integer.parseInt(array[1]);
    			} else if ("BGM".equals(array[0])) {
    				script.bgm = array[1];
    			} else if ("BGMCount".equals(array[0])) {
    				script.bgmcount = Integer.parseInt(array[1]);
    			} else if ("SE".equals(array[0])) {
    				script.se = array[1];
    			} else if ("SECount".equals(array[0])) {
    				script.secount = Integer.parseInt(array[1]);
    			} else if ("Voice".equals(array[0])) {
    				script.voice = array[1];
    			} else if ("Voice2".equals(array[0])) {
    				script.voice2 = array[1];
    			} else if ("AutoSave".equals(array[0])) {
    				script.autoSave = Integer.parseInt(array[1]) != 0;
    			} else if ("FontSize".equals(array[0])) {
    				script.fontSize = Integer.parseInt(array[1]);
    			} else if ("FontSizeDefault".equals(array[0])) {
    				script.fontSizeDefault = Integer.parseInt(array[1]);
    			} else if ("FaceFileName".equals(array[0])) {
    				script.faceFileName = array[1];
    			} else if ("FaceX".equals(array[0])) {
    				script.faceX = Integer.parseInt(array[1]);
    			} else if ("FaceY".equals(array[0])) {
    				script.faceY = Integer.parseInt(array[1]);
    			} else if ("FrameImage".equals(array[0])) {
    				script.frameImage = Integer.parseInt(array[1]);
    			} else if ("Negative".equals(array[0])) {
    				script.negative = Integer.parseInt(array[1]) != 0;
    			} else if ("CameraX".equals(array[0])) {
    				script.cameraX = Integer.parseInt(array[1]);
    			} else if ("CameraY".equals(array[0])) {
    				script.cameraY = Integer.parseInt(array[1]);
    			} else if ("CameraScale".equals(array[0])) {
    				script.cameraScale = Float.parseFloat(array[1]);
    			} else if ("CameraSV".equals(array[0])) {
    				script.cameraSV = Integer.parseInt(array[1]);
    			} else if ("CameraSH".equals(array[0])) {
    				script.cameraSH = Integer.parseInt(array[1]);
    			} else if ("CameraSVI".equals(array[0])) {
    				script.cameraSVI = Integer.parseInt(array[1]);
    			} else if ("CameraSHI".equals(array[0])) {
    				script.cameraSHI = Integer.parseInt(array[1]);
    			} else if ("CameraSTime".equals(array[0])) {
    				script.cameraSTime = Integer.parseInt(array[1]);
    			} else if ("TsubuyakkiButton".equals(array[0])) {
    				script.tsubuyakkiButton = Integer.parseInt(array[1]) != 0;
    			} else if ("TwStatus".equals(array[0])) {
    				// Cleared first so the list holds only the loaded entries. split on ";" drops
    				// the empty piece after the final semicolon, and the backtick split with limit
    				// -1 keeps an empty text, e.g. "a`" gives name a and text "".
    				script.twStatus.clear();
    				if (array[1] != null) {
    					String name;
    					for(String str2 : array[1].split(";")){
    						name = str2.split("`", -1)[0];
    						str2 = str2.split("`", -1)[1];
    						script.twStatus.add(new TwStatus(name,str2));
    					}
    				}
    			}
    		} else if (category == IMAGE) {
    			// Image sections beyond the number of layers are skipped.
    			if (numImage >= image.length) continue;
    			// Split has no limit, so the value is only the text between the first and second
    			// colons.
    			array = saveParam[i].split(":");
    			if (array[1].equals("null")) array[1] = null;
    			if ("FileName".equals(array[0])) {
    				image[numImage].filename = array[1];
    			} else if ("Color".equals(array[0])) {
    				image[numImage].color = Integer.parseInt(array[1]);
    			} else if ("Visible".equals(array[0])) {
    				image[numImage].visible = Integer.parseInt(array[1]) != 0;
    			} else if ("Center".equals(array[0])) {
    				image[numImage].center = Integer.parseInt(array[1]) != 0;
    			} else if ("X".equals(array[0])) {
    				image[numImage].x = Integer.parseInt(array[1]);
    			} else if ("Y".equals(array[0])) {
    				image[numImage].y = Integer.parseInt(array[1]);
    			} else if ("Priority".equals(array[0])) {
    				image[numImage].priority = Integer.parseInt(array[1]);
    			} else if ("Alpha".equals(array[0])) {
    				// Assigned directly, so unlike setAlpha no clamp to 0..255 applies.
    				image[numImage].alpha = Integer.parseInt(array[1]);
    			} else if ("Scale".equals(array[0])) {
    				image[numImage].scale = Float.parseFloat(array[1]);
    			} else if ("XCenter".equals(array[0])) {
    				image[numImage].xcenter = Integer.parseInt(array[1]);
    			} else if ("YCenter".equals(array[0])) {
    				image[numImage].ycenter = Integer.parseInt(array[1]);
    			}
    		}else if (category == ORDER) {
    			// Stores the whole line, prefix and trailing comma included, e.g. "Keys:bg,ch1,".
    			layerOrder.add(saveParam[i]);
    		}else if (category == LAYER) {
            	// Splits at the first colon only, so the layer parameter may contain colons; lines
            	// without a colon are dropped.
            	array = saveParam[i].split(":", 2);
            	if (array.length == 2) {
            		layerMap.put(array[0], array[1]);
            	}
    		}else if (category == FLAG) {
    			// split drops the empty piece after the last comma. limit keeps writes inside the
    			// array: 5 values into 3 flags use the first 3, and 2 values leave the third flag
    			// unchanged.
    			array = saveParam[i].split(",");
    			int limit = array.length < flags.local.length ? array.length : flags.local.length;
    			for (int j = 0; j < limit; j ++) {
    				flags.local[j] = Integer.parseInt(array[j]);
    			}
    		}
        }
	}
	
	/**
	 * Reads only the first two objects save writes, returning id, save title and message without
	 * restoring layers or flags. The stream is left just after the Script. The local Script
	 * shadows the field, so this object's state is untouched.
	 */
	public String[] getStrings(ObjectInputStream in) throws IOException,ClassNotFoundException {
		String[] strArray = new String[3];
		strArray[0] = (String)in.readObject();
		Script script = (Script)in.readObject();
		strArray[1] = script.getSaveTitle();
		strArray[2] = script.getMessage();
		return strArray;
	}
	/**
	 * Integer flags indexed by id; the length is fixed at construction, but load replaces the
	 * array.
	 */
	public class Flags implements Serializable,Cloneable{
		private static final long serialVersionUID = 1L;
		private int local[];
		Flags(int num){
			local = new int[num];
		}
		public void initialize(){
			for(int i=0;i<local.length;i++)local[i] = 0;
		}
		public Flags clone(){
			Flags flags;
			try{
				flags = (Flags)super.clone();
				flags.local = local.clone();
			}catch(CloneNotSupportedException e){
				throw new InternalError(e.toString());
			}
			return flags;
		}
		/**
		 * id >> 3 picks the byte and id & 7 the bit, so id 10 tests byte 1 with mask 0x04.
		 */
		private boolean getFlag(byte[] flag, int id) {
			return (flag[id >> 3] & (byte)(0x01 << (id & 0x07))) != 0x00;
		}
		private void setFlag(byte[] flag, int id, boolean value) {
			byte _byte = flag[id >> 3];
			int _bit = 0x01 << (id & 0x07);
			// Sets or clears only that bit, leaving the other seven bits of the byte as they were.
			flag[id >> 3] = (byte)(value ? (_byte | _bit) : (_byte&~_bit));
		}		
		/**
		 * id must lie from 0 to the array length minus one, otherwise
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		public int getLocalFlag(int id) {
			return local[id];
		}
		public void setLocalFlag(int id,int flag){
			local[id] = flag;
		}
		
	}
	/**
	 * Script position (current status plus a fixed-size call stack and its pointer) and
	 * presentation settings for message, audio, face, frame and camera.
	 */
	public class Script implements Serializable,Cloneable{
		private static final long serialVersionUID = 1L;
		private int stackPointer;
		private String savetitle;
		private String message;
		private int messageMode;
		private String bgm;
		private int bgmcount;
		private String se;
		private int secount;
		private String voice;
		private String voice2;
		private boolean autoSave;
		private int fontSize;
		private int fontSizeDefault;
		private String faceFileName;
		private int faceX;
		private int faceY;
		private int frameImage;
		private boolean negative;
		private int cameraX;
		private int cameraY;
		private float cameraScale;
		private int cameraSV;
		private int cameraSH;
		private int cameraSVI;
		private int cameraSHI;
		private int cameraSTime;
		private boolean tsubuyakkiButton;
		private List<TwStatus> twStatus = new ArrayList<TwStatus>();
		private ScriptStatus status = new ScriptStatus();
		/**
		 * Filled with ScriptStatus objects in the constructor so initialize and loadBeta can write
		 * into every slot.
		 */
		private ScriptStatus[] stack = new ScriptStatus[CallStackSize];
		public Script(){
			for(int i=0;i<stack.length;i++)stack[i] = new ScriptStatus();
			// Runs while fontSizeDefault is still 0, so fontSize starts at 0 until set.
			initialize();
		}
		/**
		 * messageMode, bgm, se, voice, voice2, fontSizeDefault and twStatus keep their values
		 * here, and fontSize takes the current default.
		 */
		public void initialize(){
			LogUtil.log("---- Script#initialize ----");
			status.name = null;
			status.counter = 0;
			savetitle = null;
			message = null;
			autoSave = true;
			stackPointer = 0;
			fontSize = fontSizeDefault;
			faceFileName = "clear";
			faceX = 0;
			faceY = 0;
			frameImage = 0;
			for (int i = 0; i < stack.length; i ++) {
				stack[i].name = null;
				stack[i].counter = 0;
			}
			negative = false;
			cameraX = 0;
			cameraY = 0;
			cameraScale = 1.0f;
			cameraSV = 0;
			cameraSH = 0;
			cameraSVI = 0;
			cameraSHI = 0;
			cameraSTime = -1;
			tsubuyakkiButton = false;
		}
		/**
		 * status and stack entries are cloned so the copy's position moves independently; twStatus
		 * gets a new list that shares the TwStatus elements.
		 */
		public Script clone(){
			Script script;
			try{
				script = (Script)super.clone();
				script.status = status.clone();
				script.stack = new ScriptStatus[stack.length];
				for(int i=0;i<stack.length;i++)script.stack[i] = stack[i].clone();
				script.twStatus = new ArrayList<TwStatus>(twStatus);
			}catch(CloneNotSupportedException e){
				throw new InternalError(e.toString());
			}
			return script;
		}
		public ScriptStatus getStatus(){
			return status;
		}
		/**
		 * Stores the given object itself, replacing the slot's previous object, so later changes
		 * to it show in the stack. Depth must stay below the stack length or the write throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void pushStack(ScriptStatus status){
			LogUtil.log("---- Script#pushStack ----");
			LogUtil.log("stackPointer:"+stackPointer);
			LogUtil.log("data:"+status.name);
			LogUtil.log("data:"+status.counter);
			stack[stackPointer++] = status;
			
		}
		/**
		 * Returns the top entry and lowers stackPointer; with stackPointer 0 the log line already
		 * reads stack[-1] and throws.
		 */
		public ScriptStatus popStack(){
			LogUtil.log("---- Script#popStack ----");
			LogUtil.log("stackPointer:"+(stackPointer-1));
			LogUtil.log("data:"+stack[stackPointer-1].name);
			LogUtil.log("data:"+stack[stackPointer-1].counter);
			return stack[--stackPointer];
		}
		public ScriptStatus[] getStack(){
			return stack;
		}
		public int getStackPointer(){
			return stackPointer;
		}
		public void setSaveTitle(String savetitle) {
			this.savetitle = savetitle;
		}
		public String getSaveTitle(){
			return savetitle;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getMessage(){
			return message;
		}
		public void setMessageMode(int mode) {
			messageMode = mode;
		}
		public int getMessageMode() {
			return messageMode;
		}
		public void setBGM(String bgm,int count) {
			this.bgm = bgm;
			this.bgmcount = count;
		}
		public String getBGM() {
			return bgm;
		}
		public int getBGMCount() {
			return bgmcount;
		}
		public void setSE(String se,int count) {
			this.se = se;
			this.secount = count;
		}
		public String getSE() {
			return se;
		}
		public int getSECount() {
			return secount;
		}
		public void setVoice(String voice) {
			this.voice = voice;
		}
		public String getVoice() {
			return voice;
		}
		public void setVoice2(String voice) {
			this.voice2 = voice;
		}
		public String getVoice2() {
			return voice2;
		}
		public void setAutoSave(boolean autoSave) {
			this.autoSave = autoSave;
		}
		public boolean getAutoSave() {
			return autoSave;
		}
		public void setFontSize(int size) {
			this.fontSize = size;
		}
		public int getFontSize() {
			return fontSize;
		}
		public void setFontSizeDefault(int size) {
			this.fontSizeDefault = size;
		}
		public void setFaceFileName(String filename) {
			this.faceFileName = filename;
		}
		public String getFaceFileName() {
			return faceFileName;
		}
		public void setFaceX(int x) {
			this.faceX = x;
		}
		public int getFaceX() {
			return faceX;
		}
		public void setFaceY(int y) {
			this.faceY = y;
		}
		public int getFaceY() {
			return faceY;
		}
		public void setFrameImage(int file) {
			this.frameImage = file;
		}
		public int getFrameImageInt() {
			return frameImage;
		}
		/**
		 * frameImage 0 gives meswin and meswinname, while 2 gives meswin2 and meswinname2.
		 */
		public String[] getFrameImage() {
			String[] res = new String[2];
			if (frameImage == 0) {
				res[0] = "meswin";
				res[1] = "meswinname";
			} else {
				res[0] = "meswin" + frameImage;
				res[1] = "meswinname" + frameImage;
			}
			return res;
		}
		public int getFrameType() {
			return frameImage;
		}
		public void setNegative(boolean negative) {
			this.negative = negative;
		}
		public boolean getNegative() {
			return this.negative;
		}
		public void setCameraX(int x) {
			cameraX = x;
		}
		public void setCameraY(int y) {
			cameraY = y;
		}
		public void setCameraScale(float scale) {
			cameraScale = scale;
		}
		/**
		 * Sets all shake values together; setCameraSTime changes only the time.
		 */
		public void setCameraShake(int sv, int sh, int svi, int shi, int st) {
			cameraSV = sv;
			cameraSH = sh;
			cameraSVI = svi;
			cameraSHI = shi;
			cameraSTime = st;
		}
		public void setCameraSTime(int st) {
			cameraSTime = st;
		}
		public int getCameraX() {
			return cameraX;
		}
		public int getCameraY() {
			return cameraY;
		}
		public float getCameraScale() {
			return cameraScale;
		}
		public int getCameraSV() {
			return cameraSV;
		}
		public int getCameraSH() {
			return cameraSH;
		}
		public int getCameraSVI() {
			return cameraSVI;
		}
		public int getCameraSHI() {
			return cameraSHI;
		}
		public int getCameraSTime() {
			return cameraSTime;
		}
		public void setTsubuyakkiButton(boolean tsubuyakkiButton) {
			this.tsubuyakkiButton = tsubuyakkiButton;
		}
		public boolean getTsubuyakkiButton() {
			return tsubuyakkiButton;
		}
		/**
		 * Returns the live list, so a caller's edits change this script's state directly.
		 */
		public List<TwStatus> getTwStatus(){
			return this.twStatus;
		}
	}
	/**
	 * One image layer: file, colour, visibility, position, priority, alpha, scale and centre
	 * offsets.
	 */
	public class Image implements Serializable,Cloneable{
		private static final long serialVersionUID = 1L;
		private String filename;
		private int color;
		private boolean visible;
		private boolean center;
		private int x;
		private int y;
		private int priority;
		private int alpha;
		private float scale;
		private int xcenter;
		private int ycenter;
		public Image(int p){
			initialize(p);
		}
		/**
		 * priority defaults to the layer index p; alpha, xcenter and ycenter are not reset here.
		 */
		public void initialize(int p){
			filename = null;
			color = 0;
			visible = false;
			center = false;
			x = y = 0;
			priority = p;
			scale = 1;
		}
		/**
		 * A field copy suffices because every field is a primitive or an immutable String.
		 */
		public Image clone(){
			Image image;
			try{
				image = (Image)super.clone();
			}catch(CloneNotSupportedException e){
				throw new InternalError(e.toString());
			}
			return image;
		}
		public void setFileName(String filename) {
			this.filename = filename;
		}
		public String getFileName() {
			return filename;
		}
		public void setColor(int color) {
			this.color = color;
		}
		public int getColor() {
			return color;
		}
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		public boolean getVisible() {
			return this.visible;
		}
		public void setCenter(boolean center) {
			this.center = center;
		}
		public boolean getCenter() {
			return this.center;
		}
		public void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}
		public void setX(int x) {
			this.x = x;
		}
		public void setY(int y) {
			this.y = y;
		}
		/**
		 * Relative move, e.g. (10,20) with addXY(5,-3) becomes (15,17).
		 */
		public void addXY(int x, int y){
			this.x += x;
			this.y += y;
		}
		public void addX(int x) {
			this.x += x;
		}
		public void addY(int y) {
			this.y += y;
		}
		public int getX() {
			return this.x;
		}
		public int getY() {
			return this.y;
		}
		public void setPriority(int priority) {
			this.priority = priority;
		}
		public int getPriority() {
			return priority;
		}
		/**
		 * Clamps into 0..255, e.g. 300 stores 255 and -5 stores 0.
		 */
		public void setAlpha(int alpha) {
			if (alpha < 0) this.alpha = 0;
			else if (alpha > 255) this.alpha = 255;
			else this.alpha = alpha;
		}
		public int getAlpha() {
			return this.alpha;
		}
		public void setScale(float scale) {
			this.scale = scale;
		}
		public float getScale() {
			return this.scale;
		}
		public void setXcenter(int x) {
			this.xcenter= x;
		}
		public void setYcenter(int y) {
			this.ycenter= y;
		}
		public int getXcenter() {
			return xcenter;
		}
		public int getYcenter() {
			return ycenter;
		}		
	}
}
