/*
 * Keeps persistent global state: an Environment of player settings and a Flags table of integer
 * and bit-packed flags, both filled with defaults and capacities by the constructor. There are two
 * persistence paths. save and load stream the id, the environment and six flag arrays through Java
 * serialization in one fixed order, and afterwards the arrays are resized to the Avg activity's
 * current settings. saveBeta and loadBeta write and parse a text form split into bracketed
 * sections.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class GlobalData extends TData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Bit counts passed to the constructor. The text methods loop to these counts because each
	 * byte array is padded past count/8 bytes, so its length would overstate the number of flags.
	 */
	private int sizeGlobal;
	private int sizeSelect;
	private int sizeTitlemenu;
	private int sizeAlbum;
	private int sizeMemory;
	private int sizeKidoku;
	
	public Environment environment;
	public Flags flags;
	
	/**
	 * Sets default settings (volumes of 50, version 2, effects on) and allocates Flags; the
	 * arguments are capacities, counted in bits for the byte-backed tables.
	 */
	public GlobalData(String id, int global, int select, int album, int memory, int kidoku, int titlemenu) {
		this.id = id;
		
		environment = new Environment();
		environment.setMessageSpeed(MesSpeedNormal);
		environment.setAutoSpeed(1);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setVibrationMode(false);
		environment.setBGMVolume(50);		
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(2);
		environment.setVoiceMode(true);
		environment.setVoiceCut(false);
		environment.setStoreMode(0);
		
		flags = new Flags(global, select, album, memory, kidoku, titlemenu);
		
		sizeGlobal = global;
		sizeSelect = select;
		sizeTitlemenu = titlemenu;
		sizeAlbum = album;
		sizeMemory = memory;
		sizeKidoku = kidoku;
	}
	
	/**
	 * Writes eight objects in an order that load reads back one to one, so any added or reordered
	 * write needs the same change in load. Environment is an inner class, so writing it also
	 * serializes its enclosing GlobalData through the implicit outer reference.
	 */
	public void save(ObjectOutputStream oos) throws IOException  {
		oos.writeObject(id);
		oos.writeObject(environment);
		oos.writeObject(flags.global);
		oos.writeObject(flags.select);
		oos.writeObject(flags.titlemenu);
		oos.writeObject(flags.album);
		oos.writeObject(flags.memory);
		oos.writeObject(flags.kidoku);
	}
	
	/**
	 * Reads in save's order and replaces the environment and each flag array with the deserialized
	 * objects; a stream holding other types makes the casts throw ClassCastException.
	 */
	public void load(Context context, ObjectInputStream ois) throws IOException, ClassNotFoundException {	
		String loadId = (String)ois.readObject();
		loadId.equals(id);
		
		Avg avg = (Avg)context;
		
		environment = (Environment)ois.readObject();
		flags.global = (int[])ois.readObject();
		flags.select = (int[])ois.readObject();
		flags.titlemenu = (byte[])ois.readObject();
		flags.album = (byte[])ois.readObject();
		flags.memory = (byte[])ois.readObject();
		flags.kidoku = (byte[])ois.readObject();
		
		// Pads or truncates each array to the running settings' capacities while keeping the
		// leading entries, so later indexing matches the current configuration.
		flags.resize(avg.settings.globalFlagSize, avg.settings.selectFlagSize, avg.settings.albumFlagSize, avg.settings.memoryFlagSize, avg.settings.kidokuFlagSize, 14);
	}
	
	/**
	 * Writes text: an [environment] section of key:value lines with booleans as 1 or 0, then
	 * [global], [title], [album], [memory] and [select], each a single comma-terminated line such
	 * as "1,0,1,". Kidoku bits are not written in this form.
	 */
	public byte[] saveBeta() {
		String string = "";
		string += "[environment]\n";
		string += "id:" + id + "\n";
		string += String.format("%s:%d\n", "MessageSpeed", environment.getMessageSpeed());
		string += String.format("%s:%d\n", "AutoSpeed", environment.getAutoSpeed());
		string += String.format("%s:%d\n", "SkipMode", environment.getSkipMode() ? 1 : 0);
		string += String.format("%s:%d\n", "EffectMode", environment.getEffectMode() ? 1 : 0);
		string += String.format("%s:%d\n", "VibrationMode", environment.getVibrationMode() ? 1 : 0);
		string += String.format("%s:%d\n", "BGMVolume", environment.getBGMVolume());		
		string += String.format("%s:%d\n", "SEVolume", environment.getSEVolume());
		string += String.format("%s:%d\n", "VoiceVolume", environment.getVoiceVolume());
		string += String.format("%s:%d\n", "Version", environment.getVersion());
		string += String.format("%s:%d\n", "VoiceMode", environment.getVoiceMode() ? 1 : 0);
		string += String.format("%s:%d\n", "VoiceCut", environment.getVoiceCut() ? 1 : 0);
		string += String.format("%s:%d\n", "StoreMode", environment.getStoreMode());
		string += String.format("%s:%d\n", "DownloadedFiles", environment.getDownloadedFiles());
		
		string += "[global]\n";
		for(int i = 0; i < flags.global.length; i++) {
			string += flags.global[i] + ",";
		}
		string += "\n";
		
		string += "[title]\n";
		// Writes exactly sizeTitlemenu values. With titlemenu 20 the array holds 20/8+16 = 18
		// bytes (144 bits), but only 20 entries appear.
		for(int i = 0; i < sizeTitlemenu; i++) {
			string += flags.getTitleMenuFlag(i) ? 1 : 0;
			string += ",";
		}
		string += "\n";
		
		string += "[album]\n";
		for(int i = 0; i < sizeAlbum; i++) {
			string += flags.getAlbumFlag(i) ? 1 : 0;
			string += ",";
		}
		string += "\n";
		
		string += "[memory]\n";
		for(int i = 0; i < sizeMemory; i++) {
			string += flags.getMemoryFlag(i) ? 1 : 0;
			string += ",";
		}
		string += "\n";
		
		string += "[select]\n";
		for(int i = 0; i < flags.select.length; i++) {
			string += flags.select[i] + ",";
		}
		string += "\n";

		// getBytes and loadBeta's new String both use the platform default charset, so the pair
		// round-trips on one device.
		return string.getBytes();
	}
	
	/**
	 * Parses saveBeta text line by line while tracking the current section. A line that starts
	 * with '[' chooses the section, and any other line is applied to that section. Lines before
	 * any header or inside an unknown section fall to the default branch and are ignored, as are
	 * unknown environment keys.
	 */
	public void loadBeta(Context context, byte[] data) {
		final int STATUS_ENVIRONMENT = 0;
		final int STATUS_GLOBAL = 1;
		final int STATUS_TITLE = 2;
		final int STATUS_ALBUM = 3;
		final int STATUS_MEMORY = 4;
		final int STATUS_SELECT = 5;
		
		Map<String, Integer> status = new HashMap<String, Integer>();
		status.put("[environment]", Integer.valueOf(STATUS_ENVIRONMENT));
		status.put("[global]", Integer.valueOf(STATUS_GLOBAL));
		status.put("[title]", Integer.valueOf(STATUS_TITLE));
		status.put("[album]", Integer.valueOf(STATUS_ALBUM));
		status.put("[memory]", Integer.valueOf(STATUS_MEMORY));
		status.put("[select]", Integer.valueOf(STATUS_SELECT));
		
		int nowStatus = -1;
		
		String str = new String(data);
		String[] lines = str.split("\n");
		
		String[] part;
		for(int i = 0; i < lines.length; i++) {
			if(lines[i].charAt(0) == '[') {
				// unknown sections are skipped
				Integer value = status.get(lines[i]);
				nowStatus = value != null ? value : -1;
				continue;
			}
			
			switch(nowStatus) {
			case STATUS_ENVIRONMENT:
				// A limit of 2 splits at the first colon only, so a value that contains ':' stays
				// whole in part[1].
				part = lines[i].split(":", 2);
				if("id".equals(part[0])) {
					// id is not restored
				} else if("MessageSpeed".equals(part[0])) {
					environment.setMessageSpeed(Integer.parseInt(part[1]));
				} else if("AutoSpeed".equals(part[0])) {
					environment.setAutoSpeed(Integer.parseInt(part[1]));
				} else if("SkipMode".equals(part[0])) {
					environment.setSkipMode(part[1].equals("1"));
				} else if("EffectMode".equals(part[0])) {
					environment.setEffectMode(part[1].equals("1"));
				} else if("VibrationMode".equals(part[0])) {
					environment.setVibrationMode(part[1].equals("1"));
				} else if("BGMVolume".equals(part[0])) {
					environment.setBGMVolume(Integer.parseInt(part[1]));
				} else if("SEVolume".equals(part[0])) {
					environment.setSEVolume(Integer.parseInt(part[1]));
				} else if("VoiceVolume".equals(part[0])) {
					environment.setVoiceVolume(Integer.parseInt(part[1]));
				} else if("Version".equals(part[0])) {
					environment.setVersion(Integer.parseInt(part[1]));
				} else if("VoiceMode".equals(part[0])) {
					environment.setVoiceMode(part[1].equals("1"));
				} else if("VoiceCut".equals(part[0])) {
					environment.setVoiceCut(part[1].equals("1"));
				} else if("StoreMode".equals(part[0])) {
					environment.setStoreMode(Integer.parseInt(part[1]));
				} else if("DownloadedFiles".equals(part[0])) {
					environment.setDownloadedFiles(Integer.parseInt(part[1]));
				}
				break;
				
			case STATUS_GLOBAL:
				// split drops the trailing empty field, so "5,0,7," yields three parts. Copying
				// stops at the shorter of the line and the array, and entries past that point keep
				// their current values.
				part = lines[i].split(",");
				int global_size = part.length < flags.global.length ? part.length : flags.global.length;
				for(int j = 0; j < global_size; j++) {
					flags.global[j] = Integer.parseInt(part[j]);
				}
				break;
			case STATUS_TITLE:
				part = lines[i].split(",");
				// Bounded by sizeTitlemenu rather than the byte length: with sizeTitlemenu 2,
				// "1,0,1," sets bits 0 and 1 and ignores the third value.
				int title_size = part.length < sizeTitlemenu ? part.length : sizeTitlemenu;
				for(int j = 0; j < title_size; j++) {
					flags.setTitleMenuFlag(j, part[j].equals("1"));
				}
				break;
			case STATUS_ALBUM:
				part = lines[i].split(",");
				int album_size = part.length < sizeAlbum ? part.length : sizeAlbum;
				for(int j = 0; j < album_size; j++) {
					flags.setAlbumFlag(j, part[j].equals("1"));
				}
				break;
			case STATUS_MEMORY:
				part = lines[i].split(",");
				int memory_size = part.length < sizeMemory ? part.length : sizeMemory;
				for(int j = 0; j < memory_size; j++) {
					flags.setMemoryFlag(j, part[j].equals("1"));
				}
				break;
			case STATUS_SELECT:
				part = lines[i].split(",");
				int select_size = part.length < flags.select.length ? part.length : flags.select.length;
				for(int j = 0; j < select_size; j++) {
					flags.select[j] = Integer.parseInt(part[j]);
				}
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Holder for player settings. Message speed and auto speed cycle through MessageSpeedCount and
	 * AutoSpeedCount values; every other field has a plain getter and setter.
	 */
	public class Environment implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final int MessageSpeedCount = 3;
		private static final int AutoSpeedCount = 3;
		
		private int messageSpeed;
		private int autoSpeed;
		private boolean skipMode;
		private boolean effectMode;
		private boolean vibrationMode;
		
		private int bgmVolume;
		
		private int seVolume;
		private int voiceVolume;
		private int version;
		private boolean voiceMode;
		private boolean voiceCut;
		private int storeMode;
		private int downloadedFiles;

		public void setMessageSpeed(int message) {
			messageSpeed = message;
		}
		
		/**
		 * Steps 0, 1, 2 and back to 0; a value set out of range, such as 5, becomes 0 on the next
		 * step.
		 */
		public void incMessageSpeed() {
			messageSpeed++;
			if(messageSpeed >= MessageSpeedCount) {
				messageSpeed = 0;
			}
		}
		
		public int getMessageSpeed() {
			return messageSpeed;
		}
		
		public void setAutoSpeed(int auto) {
			autoSpeed = auto;
		}
		
		public void incAutoSpeed() {
			autoSpeed++;
			if(autoSpeed >= AutoSpeedCount) {
				autoSpeed = 0;
			}
		}
		
		public int getAutoSpeed() {
			return autoSpeed;
		}

		public void setSkipMode(boolean skip) {
			skipMode = skip;
		}
		
		public boolean getSkipMode() {
			return skipMode;
		}
		
		public void setEffectMode(boolean effect) {
			effectMode = effect;
		}
		
		public boolean getEffectMode() {
			return effectMode;
		}
		
		public void setVibrationMode(boolean vibration) {
			vibrationMode = vibration;
		}
		
		public boolean getVibrationMode() {
			return vibrationMode;
		}
		
		public void setBGMVolume(int bgm) {
			bgmVolume = bgm;
		}
		
		public int getBGMVolume() {
			return bgmVolume;
		}
		
		public void setSEVolume(int se) {
			seVolume = se;
		}
		
		public int getSEVolume() {
			return seVolume;
		}
		
		public void setVoiceVolume(int voice) {
			voiceVolume = voice;
		}
		
		public int getVoiceVolume() {
			return voiceVolume;
		}
		
		public void setVersion(int v) {
			version = v;
		}
		
		public int getVersion() {
			return version;
		}
		
		public void setVoiceMode(boolean mode) {
			voiceMode = mode;
		}
		
		public boolean getVoiceMode() {
			return voiceMode;
		}
		
		public void setStoreMode(int mode) {
			storeMode = mode;
		}
		
		public int getStoreMode() {
			return storeMode;
		}
		
		public void setDownloadedFiles(int files) {
			downloadedFiles = files;
		}
		
		public int getDownloadedFiles() {
			return downloadedFiles;
		}
		
		public boolean getVoiceCut() {
			return voiceCut;
		}
		
		public void setVoiceCut(boolean mode) {
			voiceCut = mode;
		}
	}
	
	/**
	 * global and select hold one int per index, while titlemenu, album, memory and kidoku pack
	 * eight boolean flags per byte, least significant bit first.
	 */
	public class Flags implements Serializable {
		private static final long serialVersionUID = 1L;
		private int[] global;
		private int[] select;
		private byte[] titlemenu;
		private byte[] album;
		private byte[] memory;
		private byte[] kidoku;
		
		Flags(int global, int select, int album, int memory, int kidoku, int titlemenu) {
			this.global = new int[global];
			this.select = new int[select];
			// Byte count is bits/8 + 16: for 100 album flags that is 12 + 16 = 28 bytes, so
			// indexes 0 to 223 are in range.
			this.titlemenu = new byte[titlemenu / 8 + 16];
			this.album = new byte[album / 8 + 16];
			this.memory = new byte[memory / 8 +16];
			this.kidoku = new byte[kidoku / 8 + 16];
		}
		
		public void resize(int global, int select, int album, int memory, int kidoku, int titlemenu) {
			this.global = resizeInteger(this.global, global);
			this.select = resizeInteger(this.select, select);
			this.titlemenu = resizeByte(this.titlemenu, titlemenu / 8 + 16);
			this.album = resizeByte(this.album, album / 8 + 16);
			this.memory = resizeByte(this.memory, memory / 8 + 16);
			this.kidoku = resizeByte(this.kidoku, kidoku / 8 + 16);
		}
		
		/**
		 * Returns the same array when the length already matches. Otherwise it copies the common
		 * prefix into a new array, so growing zero-fills the new slots and shrinking drops the
		 * tail.
		 */
		private int[] resizeInteger(int[] old, int size) {
			if(old.length == size) {
				return old;
			} else {
				int[] ret = new int[size];
				int max = size > old.length ? old.length : size;
				for(int i = 0; i < max; i++) {
					ret[i] = old[i];
				}
				return ret;
			}
		}
		
		/**
		 * Byte counterpart of resizeInteger, with the same sharing and prefix-copy rules.
		 */
		private byte[] resizeByte(byte[] old, int size) {
			if(old.length == size) {
				return old;
			} else {
				byte[] ret = new byte[size];
				int max = size > old.length ? old.length : size;
				for(int i = 0; i < max; i++) {
					ret[i] = old[i];
				}
				return ret;
			}
		}
		
		
		/**
		 * Index 10 reads byte 10 >> 3 = 1 with mask 1 << (10 & 7) = 0x04; an index at or beyond
		 * length*8 throws ArrayIndexOutOfBoundsException.
		 */
		private boolean getFlag(byte[] buffer, int index) {
			return (buffer[index >> 3] & (1 << (index & 0x07))) != 0;
		}
		
		private void setFlag(byte[] buffer, int index, boolean flag) {
			if(flag) {
				// The compound assignment narrows the int mask back to a byte, so bit 7 (mask 128)
				// works; clearing ANDs with the inverted mask and leaves the other seven bits
				// alone.
				buffer[index >> 3] |= 1 << (index & 0x07);
			} else {
				buffer[index >> 3] &= ~(1 << (index & 0x07));
			}
		}
		
		public int getGlobalFlag(int index) {
			return global[index];
		}
		
		public void setGlobalFlag(int index, int value) {
			global[index] = value;
		}
		
		public int getSelectFlag(int index) {
			return select[index];
		}
		
		public void setSelectFlag(int index, int value) {
			select[index] = value;
		}
		
		/**
		 * ORs in one bit without touching the others: shift 3 on the value 1 gives 9. Java uses
		 * only the low five bits of the shift count.
		 */
		public void addSelectFlag(int index, int shift) {
			select[index] |= (1 << shift);
		}
		
		public boolean getAlbumFlag(int index) {
			return getFlag(album, index);
		}
		
		public void setAlbumFlag(int index, boolean flag) {
			setFlag(album, index, flag);
		}
		
		public boolean getMemoryFlag(int index) {
			return getFlag(memory, index);
		}
		
		public void setMemoryFlag(int index, boolean flag) {
			setFlag(memory, index, flag);
		}
		
		public boolean getKidokuFlag(int index) {
			return getFlag(kidoku, index);
		}
		
		public void setKidokuFlag(int index, boolean flag) {
			setFlag(kidoku, index, flag);
		}
		
		public boolean getTitleMenuFlag(int index) {
			return getFlag(titlemenu, index);
		}
		
		public void setTitleMenuFlag(int index, boolean flag) {
			setFlag(titlemenu, index, flag);
		}
		
	}

	/**
	 * Returns the live array, so a caller's writes change the flags directly; load replaces this
	 * array, so a reference held across a load points at the old one.
	 */
	public byte[] getKidokuBuffer() {
		return flags.kidoku;
	}
	
	/**
	 * Zeroes each byte in place rather than reallocating, so references obtained from
	 * getKidokuBuffer see the cleared state.
	 */
	public void clearKidokuBuffer() {
		if(flags.kidoku != null) {
			for(int i = 0; i < flags.kidoku.length; i++) {
				flags.kidoku[i] = 0;
			}
		}
	}
}
