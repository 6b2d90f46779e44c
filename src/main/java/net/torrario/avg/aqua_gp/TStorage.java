/*
 * Resolves a per-game storage directory and serves scripts, images, save files and pack entries
 * from it, from Android raw/drawable resources or from the image/ asset folder. The constructor
 * fixes storagePath, creates the save folder, then registers one PackManager per .mkh header it
 * finds (except names containing "voice"), keyed by the header name without extension. Pack
 * content is addressed as "key/entry" and read through getDataPack, whose FD handle XOR-decodes
 * the bytes. Global and per-slot save files are written with a marker byte and XORed with 0xa7
 * unless debugFlag is set. StorageCache keeps the single most recent filename/data pair, shared by
 * putStorage, putCache, getCache and loadTextCache.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TStorage {

	/**
	 * Return codes of isFileExistsPack: the entry is in the table and imported, is absent (or its
	 * pack is not loaded), or is listed but its flag byte is zero.
	 */
	public static final int FileExists=0;
	public static final int FileNotExists=1;
	public static final int FileNotImported=2;
	
	/**
	 * Pack data and header extensions are joined to a pack key to form the .mkp and .mkh paths;
	 * SoundExt is the name fragment destroy looks for in the internal files directory.
	 */
	public static final String PackExt=".mkp",SoundExt=".snd",HeaderExt=".mkh";
	
	/**
	 * Paths relative to storagePath; the "save" part before the last '/' is the folder that
	 * initialize and the save methods create.
	 */
	private static final String NomediaFileName="save/.nomedia",GlobalFileName="save/global.save",KidokuFileName="save/kidoku.save";
	private Context context;
	/**
	 * Keyed by pack base name, e.g. header "data.mkh" gives key "data", which is the first segment
	 * of a "data/entry" path.
	 */
	private HashMap<String,PackManager> packManager;
	/**
	 * Holds a single filename/data pair; each put replaces the previous one.
	 */
	private StorageCache cache;
	/**
	 * Storage-relative names are appended directly to storagePath with no separator added.
	 */
	public String storagePath,sdPath;

	/**
	 * Names under assets/image, e.g. "bg01.png"; stays null if listing the assets throws.
	 */
	private List<String> imageFiles;
	
	//コンストラクタ
	public TStorage(Context context,String gamename){
		this.context=context;

		// Only creates and removes a temporary file in external_sd when that directory exists,
		// ignoring any IOException; sdPath is reassigned right after whatever the outcome.
		sdPath=Environment.getExternalStorageDirectory().getPath()+"/external_sd";
		if (new File(sdPath).exists()) {
			if (new File(sdPath).isDirectory()) {
				try {
					File tmp = File.createTempFile("torrario", null, new File(sdPath));
					if (tmp.exists()) {
						tmp.delete();
					}
				} catch (java.io.IOException e) {
				}
			}
		}
		sdPath=Environment.getExternalStorageDirectory().getPath();

		// Below Android 8.0 (O) the game folder sits under the external storage root; from O on
		// the app-specific external files directory is used, and sdPath switches to it so mkdir
		// checks that directory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			storagePath=sdPath+gamename;
		}
		else
		{
			sdPath=context.getExternalFilesDir(null).getPath();	
			// Adds a trailing '/' when missing so that storagePath+filename always lands inside
			// the directory.
			if(sdPath.charAt(sdPath.length()-1)=='/')
			{
				storagePath=new String(sdPath);
			}
			else
			{
				storagePath=sdPath+"/";
			}
		}

		// initialize needs storagePath set, so it runs only after the branch above.
		cache=new StorageCache();
		initialize();
		packManager=new HashMap<String,PackManager>();
		
		// list() returns null when the directory does not exist, in which case no pack is
		// registered.
		String[] flist=new File(storagePath).list();
		if(flist!=null){
			for(int i=0;i<flist.length;i++){

				// Voice packs are not loaded up front; openVoicePack loads them later, one at a
				// time.
				if(flist[i].indexOf("voice")!=-1)continue;
				
				// For "sys.mkh" the key is "sys", so initialize reads storagePath+"sys.mkh" and
				// entries are read from storagePath+"sys.mkp".
				int p=flist[i].lastIndexOf(".mkh");
				if(p!=-1){
					String s=flist[i].substring(0,p);
					PackManager packmanager;
					// A header that cannot be opened throws FileNotFoundException, and the pack is
					// simply left out of the map.
					try {
						packmanager = new PackManager();
						packmanager.initialize(s);
						packManager.put(s,packmanager);
					} catch (FileNotFoundException e1) {
					} catch (IOException e1) {
					}
				}
			}
		}


		try {
			imageFiles=Arrays.asList(context.getAssets().list("image"));
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Creates the save folder and an empty .nomedia file in it, so Android's media scanner skips
	 * that folder; any failure only shows a toast and logs.
	 */
	private void initialize(){
		
		//saveディレクトリに.nomediaを作成
		String path;
		File f;
		try{
			path=storagePath+NomediaFileName;
			// Cutting at the last '/' leaves storagePath+"save", the folder to create.
			mkdir(path.substring(0,path.lastIndexOf('/')));//nomediaを含むディレクトリを作成
			f=new File(path);
			if(!f.exists()){
				f.createNewFile();
			}
		}catch(Exception e){
			Toast.makeText(context,"save error:nomedia", Toast.LENGTH_SHORT).show();
			LogUtil.log("Exception:"+e);
		}
	}
	
	//アプリ終了時にゲーム終了時にやる処理
	public void destroy(){
		
		//アプリデータフォルダの音声ファイル一時コピーを削除
		String[] flist=new File(context.getFilesDir().getPath()).list();
		// Removes every file whose name contains .snd from the internal files directory, the
		// folder where copyFilePack and copyFilePack2 place their copies.
		for(int i=0;i<flist.length;i++){
		    if(flist[i].indexOf(SoundExt)!=-1){
				LogUtil.log(flist[i]);
				rmDataFolder(flist[i]);
		    }
		}
	}
	
	/**
	 * Looks in raw resources first and falls back to a pack entry; pack bytes come back already
	 * decoded by FD.read, so only resource bytes are XORed here.
	 */
	public List<String> loadScript(String filename){
		byte[] data=getResourceText(filename);
		boolean skip=false;
		
		if(data==null){
			data=getDataPack(filename);
			if(data==null)return null;
		}
		else{
			// Eleven bytes are needed to compare the ";non encode" marker; a resource beginning
			// with it is taken as plain text and left undecoded.
			if(data.length>=11){
				if(data[0]==';'&&data[1]=='n'&&data[2]=='o'&&data[3]=='n'&&data[4]==' '&&data[5]=='e'&&data[6]=='n'&&data[7]=='c'&&data[8]=='o'&&data[9]=='d'&&data[10]=='e'){
					skip=true;
				}
			}

			if(!skip){
				// Decodes in place, which is harmless because getResourceText returns a freshly
				// built array.
				for(int i=0;i<data.length;i++)data[i]^=0xa7;
			}
		}
		return loadTextSub(data);
	}
	
	/**
	 * Same lookup as loadScript, but resource bytes are used as they are, with no marker check or
	 * XOR.
	 */
	public List<String> loadText(String filename){
		byte[] data;
		
		data=getResourceText(filename);
		if(data==null){
			data=getDataPack(filename);
			if(data==null)return null;
		}
		return loadTextSub(data);
	}
	
	/**
	 * Returns lines only when filename equals the name last stored through putCache or putStorage;
	 * otherwise null.
	 */
	public List<String> loadTextCache(String filename){
		byte[] data;
		data=cache.get(filename);
		if(data==null)return null;
		return loadTextSub(data);
	}
	
	/**
	 * Decodes the bytes as Shift_JIS and splits on \n, \r or \r\n through BufferedReader; empty
	 * data gives an empty list, and on an IOException the lines read so far are returned.
	 */
	public List<String> loadTextSub(byte[] data) {
			
		ByteArrayInputStream is=null;
		InputStreamReader reader=null;
		BufferedReader br=null;
		String buff=null;
		List<String> s=new ArrayList<String>();
		
		try {
			is = new ByteArrayInputStream(data);
			reader = new InputStreamReader(is, "SJIS");
			br = new BufferedReader(reader);
			while(true) {
				buff = br.readLine();
				if(buff == null) break;
				s.add(buff);
			} 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(is != null)is.close();
				if(reader != null)reader.close();
				if(br != null)br.close();
			} catch (IOException e){}
		}
		
		return s;
	}

	/**
	 * Splits lines by hand; getLineCount walks the bytes with the same rules, so the array has
	 * exactly one slot per line.
	 */
	private String[] loadTextSub2(byte[] data){
		
		// For "a\r\nb\n" both counts give 2 lines, "a" and "b": a trailing terminator does not add
		// an empty line.
		int len=getLineCount(data,data.length);
		String[] s=new String[len];
		// j counts filled slots and moves only when decoding succeeds, so a failed line leaves a
		// null at the end of the array.
		for(int i=0,j=i;i<data.length;){
			int p=i;
			while(p<data.length&&data[p]!='\n'&&data[p]!='\r')p++;
			try{
				s[j]=new String(data,i,p-i,"SJIS");
				j++;
			}catch(Exception e){
				LogUtil.log("TStorage#loadTextSub:"+e);
			}
			i=p;
			if(i<data.length){
				if(data[i]=='\r'){
					i++;
					if(i<data.length&&data[i]=='\n')i++;
				}
				else if(data[i]=='\n'){
					i++;
				}
			}
		}
		LogUtil.log("TStorage#loadTextSub end");
		return s;
	}
	
	public Bitmap loadImage(String filename){
		return loadImage(filename,true);
	}
	
	/**
	 * The name is lowercased, then tried as a drawable resource, then as an asset under image/,
	 * then as a pack entry; with messageFlag set, a miss shows a toast and a dialog and still
	 * returns null.
	 */
	public Bitmap loadImage(String filename,boolean messageFlag){
		
		Bitmap b=null;
		byte[] data=null;
		
		filename=filename.toLowerCase();

		// Resource names cannot start with a digit, so such names skip the getIdentifier lookup.
		if(!(FilePath.getName(filename).charAt(0)>='0'&&FilePath.getName(filename).charAt(0)<='9')){
			Resources r = context.getResources();
			int resid = r.getIdentifier(FilePath.getName(filename), "drawable",
										context.getPackageName());
			if (resid != 0) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inScaled=false keeps the image at its stored pixel size instead of scaling it
				// for screen density.
				opt.inScaled = false;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return BitmapFactory.decodeResource(r, resid, opt);
			}
		}
		

		String name=null;

		// Exact asset name first; otherwise the part before the first '/' and everything from
		// ".img" on are dropped, then .png and .jpg are tried, e.g. "sys/title.img" becomes
		// "title.png" when that asset exists.
		if (imageFiles.contains(filename)) {
			name=filename;
		}
		else {
			int pos=filename.indexOf("/");

			if(pos>=0){
				name=filename.substring(pos+1);
			}
			else{
				name=filename;
			}

			pos=name.lastIndexOf(".img");
			if(pos >= 0){
				name=name.substring(0,pos);
			}

			if (imageFiles.contains(name+".png")) {
				name=name+".png";
			}
			else if (imageFiles.contains(name+".jpg")) {
				name=name+".jpg";
			}
			else{
				name=null;
			}
		}
		
		if (name != null) {
			InputStream istr=null;
			try {
				istr = context.getAssets().open("image/"+name);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				b = BitmapFactory.decodeStream(istr,null,options);
			}
			catch (Exception e) {
			}
			finally {
				try { if(istr!=null)istr.close(); } catch (Exception e) {}
			}
		}

		if(b==null){
			// Packs are read only while external storage is mounted.
			if(checkSDCard())data=getDataPack(filename);
			if(data!=null){
				// A 3-byte array is how getDataPack signals it could not allocate the entry
				// buffer; the method then returns without decoding.
				if(data.length==3){
					Toast.makeText(context,"fileload memory error: "+filename,
								   Toast.LENGTH_SHORT).show();
					return b;
				}
			}
			if(data!=null){
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inPurgeable=true;
				options.inScaled=false;
				try{
					options.inPreferredConfig=Bitmap.Config.ARGB_8888;
					b=BitmapFactory.decodeByteArray(data, 0, data.length,options);
				}catch(OutOfMemoryError e){
					System.gc();
					try{
						LogUtil.log("bmp config=argb_4444:"+filename);
						options.inPreferredConfig=Bitmap.Config.ARGB_4444;
						b=BitmapFactory.decodeByteArray(data, 0, data.length,options);
					}catch(OutOfMemoryError e_){
						LogUtil.log("読み込みエラー:"+filename);
						b=Bitmap.createBitmap(32,32,Bitmap.Config.ARGB_8888);
						if(b!=null)b.eraseColor(Color.TRANSPARENT);
					}
				}
			}
		}
		if(b==null && messageFlag){
			Toast.makeText(context, "file not found: "+filename, Toast.LENGTH_SHORT).show();
			AlertDialog.Builder	builder=new AlertDialog.Builder(context);
			builder.setMessage("file not found: "+filename);
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder.setCancelable(true);
			builder.create().show();
		}
		
		return b;
	}
	
	public void putCache(String filename,byte[] data){
		cache.put(filename,data);
	}

	public byte[] getCache(String filename){
		return cache.get(filename);
	}
	
	/**
	 * True only when the name does not start with a digit and a drawable with that name exists.
	 */
	public boolean isResource(String filename){
		if(FilePath.getName(filename).charAt(0)>='0'&&FilePath.getName(filename).charAt(0)<='9'){
			return false;
		}
		else{
			Resources r = context.getResources();
			int resid = r.getIdentifier(FilePath.getName(filename), "drawable",
										context.getPackageName());
			if (resid != 0) {
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	/**
	 * Returns the full bytes of the raw resource with that name, or null when the name starts with
	 * a digit, no such resource exists, or reading throws.
	 */
	private byte[] getResourceText(String filename){
		
		byte[] data=null;
		InputStream is=null;
		
		if(FilePath.getName(filename).charAt(0)>='0'&&FilePath.getName(filename).charAt(0)<='9'){
		}
		else{
			Resources r = context.getResources();
			int resid = r.getIdentifier(FilePath.getName(filename), "raw",
										context.getPackageName());
			if (resid != 0) {
				
				try {
					is = r.openRawResource(resid);
					// available() only sizes the initial buffer; the loop reads until end of
					// stream.
					ByteArrayOutputStream bos=new ByteArrayOutputStream(is.available());
					byte[] buffer=new byte[4096];
					for(int len;(len=is.read(buffer))!=-1;)bos.write(buffer,0,len);
					data=bos.toByteArray();
				}catch(IOException e){
				}finally{
					try{ if(is!=null)is.close(); } catch (IOException e) {}
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Unlike loadScript, resource bytes are always XORed with 0xa7, with no marker check; null
	 * when no such resource exists.
	 */
	public List<String> getResourceEncText(String filename){
		
		byte[] data;
		List<String> s=null;
		
		data=getResourceText(filename);
		if(data!=null){
			for(int i=0;i<data.length;i++)data[i]^=0xa7;
			s=loadTextSub(data);
		}
		return s;
	}
	
	/**
	 * Sizes the array from available() and reads once; null when the file is missing or reading
	 * throws.
	 */
	public byte[] getStorage(String filename){
		
		byte[] data=null;
		FileInputStream stream=null;
		String path;
		
		path=storagePath+filename;
		LogUtil.log("Storage#getStorage:"+path);
		try {
			stream=new FileInputStream(path);
			data=new byte[stream.available()];
			stream.read(data, 0, stream.available());
			stream.close();
		} 
		catch (IOException e) {
			data=null;
			if(stream!=null)try{stream.close();}catch(IOException e_){}
		}
		return data;
	}
	
	/**
	 * Caches before the storage check, so getCache and loadTextCache see the data even if nothing
	 * is written to disk.
	 */
	public void putStorage(String filename,byte[] data){
		FileOutputStream out=null;
		String path;
		cache.put(filename,data);
		if(checkSDCard()){
			path=storagePath+filename;
			mkdir(path.substring(0,path.lastIndexOf('/')));
			LogUtil.log("Storage#puStorage:"+path);
			try{
				out = new FileOutputStream(path);
				out.write(data);
				out.close();
			} catch (IOException e) {
				LogUtil.log("IOException:"+e);
				if(out!=null)try{out.close();}catch(IOException e_){}
			}
		}
	}
	
	/**
	 * Writes JPEG at quality 86 when storage is mounted; the image does not go into the cache.
	 */
	public void putStorageJpeg(String filename,Bitmap bmp){
		FileOutputStream out=null;
		String path;
		if(checkSDCard()){
			path=storagePath+filename;
			mkdir(path.substring(0,path.lastIndexOf('/')));
			try {
				out=new FileOutputStream(path);
				bmp.compress(Bitmap.CompressFormat.JPEG, 86,out);
				out.close();
			} catch (IOException e) {
				LogUtil.log("IOException:"+e);
			}
		}
	}
	
	//codeが0(保存時)または暗号化済みヘッダ(0x0a^0xa7)の時だけXORする
	private void enc(int code,byte[] data){
		// The (byte) cast turns 0xad into -83, matching a stored byte read back as a signed byte;
		// the plain literal 173 would never equal it. Saves written with debugFlag start with
		// 0x0a, which matches neither value, so their data is used unchanged.
		if(code==0||code==(byte)0xad){
			for(int i=0;i<data.length;i++)data[i]^=0xa7;
		}
	}
	
	/**
	 * global.save layout: marker byte 0x0a, one byte holding the digest length (16 for MD5), the
	 * MD5 digest, then the payload; in non-debug mode all four parts are XORed with 0xa7. The
	 * read-position table goes unencoded to kidoku.save.
	 */
	public void saveGlobalData(){
		
		String path;
		BufferedOutputStream bos = null;
		
		path=storagePath+GlobalFileName;
		mkdir(path.substring(0,path.lastIndexOf('/')));
		
		try{
			bos = new BufferedOutputStream(new FileOutputStream(path));
			byte[] buffer = new byte[1],buf;
			byte[] md5_b;
			buffer[0]=0x0a;
			buf=((Avg)context).globaldata.saveBeta();
			// The digest is taken before encoding, so loadGlobalData compares it with the decoded
			// payload.
			md5_b=MessageDigest.getInstance("MD5").digest(buf);
			byte[] code={(byte)md5_b.length};
			if(!((Avg)context).debugFlag){
				enc(0,buf);
				enc(0,code);
				enc(0,md5_b);
				enc(0,buffer);
			}
			bos.write(buffer);
			bos.write(code);
			bos.write(md5_b);
			bos.write(buf);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(bos!=null){
				try{
					bos.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		// The save folder already exists from the mkdir above; bos was closed in the first finally
		// before being reused here.
		path=storagePath+KidokuFileName;
		
		try{
			bos = new BufferedOutputStream(new FileOutputStream(path));
			bos.write(((Avg)context).globaldata.getKidokuBuffer());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(bos!=null){
				try{
					bos.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Returns true when global.save is absent (fresh start) and false when the file is too short,
	 * the digest differs or reading fails; a kidoku.save failure only clears that buffer and still
	 * returns true.
	 */
	public boolean loadGlobalData(){
		
		String path;
		BufferedInputStream bis = null;
		boolean flag=false;
		
		path=storagePath+GlobalFileName;
		
		if(!new File(path).isFile())return true;
		
		try{
			bis=new BufferedInputStream(new FileInputStream(path));
			// More than two bytes are needed: marker, length byte and at least some content.
			if(bis.available()>2){
				byte[] buffer=new byte[1];
				bis.read(buffer);
				byte[] code=new byte[1];
				bis.read(code);
				// The first byte picks whether to decode; in a non-debug file the stored length
				// 0xb7 decodes back to 16.
				enc(buffer[0],code);
				// At least one payload byte must follow the digest, e.g. more than 16 remaining
				// for MD5.
				if(bis.available()>(int)code[0]){
					byte[] md5_a=new byte[code[0]];
					bis.read(md5_a);
					enc(buffer[0],md5_a);
					byte[] buf=new byte[bis.available()];
					bis.read(buf);
					enc(buffer[0],buf);
					byte[] md5_b=MessageDigest.getInstance("MD5").digest(buf);
					if(md5_a.length==md5_b.length){
						boolean f=true;
						for(int i=0;i<md5_a.length;i++)if(md5_a[i]!=md5_b[i])f=false;
						// Global data is loaded only when every digest byte matches.
						if(f){
							((Avg)context).globaldata.loadBeta(context,buf);
							flag=true;
						}
					}
				}
			}
		}
		catch (IOException e){
			e.printStackTrace();
			flag=false;
		}
		catch (Exception e){
			e.printStackTrace();
			flag=false;
		}
		finally{
			if(bis!=null)try{bis.close();}catch(IOException e){e.printStackTrace();}
		}
		
		if(!flag)return false;
		
		path=storagePath+KidokuFileName;
		
		try{
			bis=new BufferedInputStream(new FileInputStream(path));
			// A single read into the existing buffer; if kidoku.save is shorter, the rest of the
			// buffer keeps its current contents.
			bis.read(((Avg)context).globaldata.getKidokuBuffer());
		}
		catch (IOException e){
			e.printStackTrace();
			Avg.avg(context).globaldata.clearKidokuBuffer();
		}
		catch (Exception e){
			e.printStackTrace();
			Avg.avg(context).globaldata.clearKidokuBuffer();
		}
		finally{
			if(bis!=null)try{bis.close();}catch(IOException e){e.printStackTrace();}
		}
		return true;
	}
	
	/**
	 * Slot layout: marker, three two-byte little-endian lengths (id string, save title, message),
	 * the three strings, the marker again, then the payload; only the low 16 bits of each length
	 * are stored.
	 */
	public void saveLocalData(LocalData localdata,String filename){
		String path;
		BufferedOutputStream bos=null;
		
		path=storagePath+filename;
		mkdir(path.substring(0,path.lastIndexOf('/')));
		
		try{
			bos=new BufferedOutputStream(new FileOutputStream(path));
			String imei=((Avg)context).settings.imeienc;
			String name=((Avg)context).localdata.script.getSaveTitle();
			String mes=((Avg)context).localdata.script.getMessage();
			byte[] buffer={0x0a};
			byte[] b_imei=new byte[0];
			byte[] b_name=new byte[0];
			byte[] b_mes=new byte[0];
			byte[] buf;
			buf=((Avg)context).localdata.saveBeta();
			// Strings are encoded with the platform default charset, which loadLocalDataStrings
			// also uses to decode them.
			if(imei!=null)b_imei=imei.getBytes();
			if(name!=null)b_name=name.getBytes();
			if(mes!=null)b_mes=mes.getBytes();
			if(!((Avg)context).debugFlag){
				enc(0,buffer);
				enc(0,b_imei);
				enc(0,b_name);
				enc(0,b_mes);
				enc(0,buf);
			}
			bos.write(buffer);
			// Low byte first: a length of 300 is written as 0x2c then 0x01.
			bos.write(b_imei.length&255);
			bos.write((b_imei.length>>8)&255);
			bos.write(b_name.length&255);
			bos.write((b_name.length>>8)&255);
			bos.write(b_mes.length&255);
			bos.write((b_mes.length>>8)&255);
			if(b_imei.length>0)bos.write(b_imei);
			if(b_name.length>0)bos.write(b_name);
			if(b_mes.length>0)bos.write(b_mes);
			// The repeated marker is the separator byte that loadLocalData skips together with the
			// strings.
			bos.write(buffer);
			bos.write(buf);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			if(bos!=null){
				try{
					bos.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Skips the header strings and separator, decodes the remaining bytes with the first byte's
	 * rule and hands them to localdata.loadBeta; false on any exception.
	 */
	public boolean loadLocalData(LocalData localdata,String filename){
		
		String path;
		BufferedInputStream bis = null;
		boolean flag=true;
		
		path=storagePath+filename;
		
		try{
			bis=new BufferedInputStream(new FileInputStream(path));
			byte[] buffer=new byte[1];
			bis.read(buffer);
			byte[] b_len=new byte[3*2];
			bis.read(b_len);
			// Rebuilds little-endian lengths, e.g. 0x2c and 0x01 give 44|(1<<8)=300; masking with
			// 255 stops sign extension of bytes above 0x7f.
			int len_imei=((int)b_len[0]&255)|(((int)b_len[1]&255)<<8);
			int len_name=((int)b_len[2]&255)|(((int)b_len[3]&255)<<8);
			int len_mes=((int)b_len[4]&255)|(((int)b_len[5]&255)<<8);
			//文字列部分と区切りの1Byteを読み飛ばす
			b_len=new byte[len_imei+len_name+len_mes+1];
			bis.read(b_len);
			// The payload is whatever remains, sized by available().
			byte[] buf=new byte[bis.available()];
			bis.read(buf);
			enc(buffer[0],buf);
			localdata.loadBeta(buf);
		}
		catch(IOException e){
			flag=false;
			e.printStackTrace();
		}
		catch (Exception e){
			flag=false;
			e.printStackTrace();
		}
		finally{
			if(bis!=null){
				try{
					bis.close();
				}
				catch(IOException e){
					flag=false;
					e.printStackTrace();
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * Returns {id string, title, message}; entries with zero length stay null, and any exception
	 * gives {"error", null, null}.
	 */
	public String[] loadLocalDataStrings(String filename){
		
		String path;
		BufferedInputStream bis = null;
		String[] ret=new String[3];
		
		path=storagePath+filename;
		
		try{
			bis=new BufferedInputStream(new FileInputStream(path));
			byte[] buffer=new byte[1];
			bis.read(buffer);
			byte[] b_len=new byte[3*2];
			bis.read(b_len);
			int len_imei=((int)b_len[0]&255)|(((int)b_len[1]&255)<<8);
			int len_name=((int)b_len[2]&255)|(((int)b_len[3]&255)<<8);
			int len_mes=((int)b_len[4]&255)|(((int)b_len[5]&255)<<8);
			byte[] b_imei=new byte[len_imei];
			byte[] b_name=new byte[len_name];
			byte[] b_mes=new byte[len_mes];
			if(len_imei>0){
				bis.read(b_imei);
				enc(buffer[0],b_imei);
				ret[0]=new String(b_imei);
			}
			if(len_name>0){
				bis.read(b_name);
				enc(buffer[0],b_name);
				ret[1]=new String(b_name);
			}
			if(len_mes>0){
				bis.read(b_mes);
				enc(buffer[0],b_mes);
				ret[2]=new String(b_mes);
			}
		}
		catch(IOException e){
			e.printStackTrace();
			ret[0]="error";
			ret[1]=null;
			ret[2]=null;
		}
		catch(Exception e){
			e.printStackTrace();
			ret[0]="error";
			ret[1]=null;
			ret[2]=null;
		}
		finally{
			if(bis != null){
				try{
					bis.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The name is relative to storagePath; nothing happens when the file is absent.
	 */
	public void rm(String filename){
		String path;
		path=storagePath+filename;
		File f=new File(path);
		if(f.exists()){
			f.delete();
			Log.v("delete",filename);
		}
	}
	
	//アプリデータフォルダ
	public void rmDataFolder(String filename){
		String path;
		// The path is built in the internal files directory from FilePath.getNameExt(filename).
		path=context.getFilesDir().getPath()+"/"+FilePath.getNameExt(filename);
		File f=new File(path);
		f.delete();
	}

	/**
	 * Deletes only plain files directly in storagePath, pack files included; subfolders such as
	 * save are left alone.
	 */
	public void rmgamedata(){
		File dir=new File(storagePath);
		File[] files=dir.listFiles();
		
		for(int i=0;i<files.length;i++){
			if(files[i].isFile()){
				files[i].delete();
			}
		}
	}
	
	public void rmsavedir(){
		File dir=new File(storagePath+"save");
		rm2(dir);
	}
	
	/**
	 * Depth-first: children are deleted before their folder, because File.delete does not remove a
	 * non-empty directory.
	 */
	public void rm2(File f){
		if(!f.exists())return;
		if(f.isFile()){
			f.delete();
		}
		if(f.isDirectory()){
			File[] files=f.listFiles();
			for(int i=0;i<files.length;i++)rm2(files[i]);
			f.delete();
		}
	}
	
	public final void mkdir(String path){
		// Folders are created only while sdPath exists; mkdirs also creates missing parents.
		if (new File(sdPath).exists()) {
		File f=new File(path);
		if(!f.exists()) f.mkdirs();
		}
	}
	
	/**
	 * Last-modified time formatted to the minute for display; null when the file is absent.
	 */
	public String getTimeStamp(String filename){
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");
		File f;
		String path;
		
		path=storagePath+filename;
		f=new File(path);
		if(f.exists())return sdf.format(new Date(f.lastModified()));
		return null;
	}
	
	/**
	 * The same time as a fixed-width digit string down to the second, so string order follows time
	 * order.
	 */
	public String getTimeStamp2(String filename){
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		File f;
		String path;
		
		path=storagePath+filename;
		f=new File(path);
		if(f.exists())return sdf.format(new Date(f.lastModified()));
		return null;
	}
	
	public boolean checkFile(String filename){
		String path;
		path=storagePath + filename;
		File f=new File(path);
		return f.exists();
	}
	
	/**
	 * True for a raw resource of that name (names not starting with a digit), otherwise for an
	 * existing file under storagePath.
	 */
	public boolean isFile(String filename){
		if(FilePath.getName(filename).charAt(0)>='0'&&FilePath.getName(filename).charAt(0)<='9'){
		}
		else{
			Resources r = context.getResources();
			int resid = r.getIdentifier(FilePath.getName(filename), "raw",
										context.getPackageName());
			if (resid != 0) {
				return true;
			}
		}
		
		String path;
		path=storagePath + filename;
		File f=new File(path);
		return f.exists();
	}
	
	public int checkFileCount(String s){
		int c=0;
		String[] list=new File(storagePath).list();
		
		// s becomes a regex prefix, so its regex metacharacters keep their meaning; with files
		// "data.mkh" and "data.mkp", prefix "data" counts 2.
		s="^"+s+".*";
		for(int i=0;i<list.length;i++){
			if(list[i].matches(s))c++;
		}
		return c;
	}
	
	public boolean checkSDCard(){
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * One pack entry: offset and size in the .mkp, name length and name, and the lazily read
	 * imported state.
	 */
	class FileTable{
		int imported,offset,length,size;
		String name;
	}
	
	class Header{
		int id,headersize,filesize,count;
		String version;
	}
	
	//packの読み込みやる
	//使い方：
	//packmanager packmanager=new packmanager();
	//packmanager.initialize(packname);
	class PackManager{

		/**
		 * The header is eight 4-byte ints (id, version, headersize, filesize, count, three
		 * reserved) = 32 bytes; each table entry is 4+4+1+23 = 32 bytes.
		 */
		private static final int FileNameLength=23;
		private static final int HeaderSize=32;
		private static final int FileTableSize=32;
		private static final int PackID=0x6d6b7000;
		/**
		 * Table ints are XORed with 0xa7 in every byte, single table bytes with 0xa7.
		 */
		private static final int EncryptCodeDWORD=0xa7a7a7a7;
		private static final int EncryptCode=0xa7;
		/**
		 * NoCheck means the entry's first data byte has not been read yet; nonzero means Imported,
		 * zero means NotImported.
		 */
		private static final int NoCheck=0;
		private static final int Imported=1;
		private static final int NotImported=2;
		
		private static final int StatusNoError=0;
		private static final int StatusNotFound=1;
		private static final int StatusNotImported=2;
		
		//メンバ変数
		private String headername,packname;
		private FileTable[] filetable;
		private RandomAccessFile stream;
		private Header header;
		/**
		 * fileId, filePointer and stream form one shared cursor used by open, read and close; FD
		 * gives independent cursors.
		 */
		private int fileId,filePointer,status,progressSizeMax,progressSize;

		//コンストラクタ
		private PackManager(){
		}
		
		
		/**
		 * Reads the header and decodes the file table from the .mkh; a FileNotFoundException
		 * propagates to the caller, while other IOExceptions are only printed.
		 */
		private void initialize(String filename) throws FileNotFoundException,IOException{
			headername=storagePath+filename+HeaderExt;
			packname=storagePath+filename+PackExt;
			header=new Header();
			DataInputStream stream=null;
			
			try{
				byte[] buffer=new byte[FileNameLength];
				stream=new DataInputStream(new FileInputStream(headername));
				
				//ヘッダ読み込み
				header.id=stream.readInt();
				stream.read(buffer,0,4);
				header.version=new String(buffer,0,4);
				header.headersize=stream.readInt();//ヘッダーサイズ
				header.filesize=stream.readInt();
				header.count=stream.readInt();//ファイル数
				stream.readInt();//reserve
				stream.readInt();//reserve
				stream.readInt();//reserve

				//テーブル読み込み
				if(header.id==PackID){
					// count is checked against the header file length: a 96-byte header file
					// allows at most (96-32)/32 = 2 entries; anything larger or negative sets
					// count to 0.
					long tableSize=new File(headername).length()-HeaderSize;
					if(header.count<0||(long)header.count*FileTableSize>tableSize){
						LogUtil.log("PackManager#initialize:invalid count:"+header.count);
						header.count=0;
					}
					try{
						filetable=new FileTable[header.count];
						for(int i=0;i<header.count;i++){
							filetable[i]=new FileTable();
							filetable[i].offset=stream.readInt();
							filetable[i].offset^=EncryptCodeDWORD;
							filetable[i].size=stream.readInt();
							filetable[i].size^=EncryptCodeDWORD;
							filetable[i].length=stream.read();
							filetable[i].length^=EncryptCode;
							stream.read(buffer,0,FileNameLength);
							for(int j=0;j<FileNameLength;j++)buffer[j]^=EncryptCode;
							// An entry whose decoded name starts with a zero byte keeps a null
							// name; otherwise the length byte gives how many bytes form the name.
							if(buffer[0]!=0){
								filetable[i].imported=NoCheck;
								filetable[i].name=new String(buffer,0,filetable[i].length);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			catch(FileNotFoundException e){
				throw e;
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(stream!=null)try{stream.close();}catch(IOException e_){e_.printStackTrace();}
			}
		}
		
		/**
		 * Binary search with String.compareTo, so lookups only work while the table is stored in
		 * that sorted order; -1 when absent.
		 */
		private int getFileId(String filename){
			int i,j,k,l;
			
			for(j=0,k=filetable.length-1;j<=k;){
				i=(j+k)/2;
				l=filename.compareTo(filetable[i].name);
				if(l==0)return i;
				else if(l>0)j=i+1;
				else k=i-1;
			}
			return -1;
		}
		
		public String getFilename(int id){
			if(id<0||id>=header.count){
				return null;
			}
			return filetable[id].name;
		}
		

		/**
		 * Independent read handle for one entry: open seeks to the entry offset, read caps at the
		 * entry size and XOR-decodes what it returns.
		 */
		class FD{
			String packname;
			int id,offset,size,pointer;
			RandomAccessFile stream;
			FD(){
				id=-1;
			}
			boolean open(){
				boolean b=false;
				if(id!=-1){
					try{
						stream=new RandomAccessFile(packname,"rw");
						stream.seek(offset);
						pointer=0;
						b=true;
					}catch(IOException e){
						 e.printStackTrace();
					}
				}
				return b;
			}
			
			int read(byte[] buffer,int offset,int size){
				int ret=-1;
				try{
					if(stream!=null){
						// Returns -1 once size bytes have been delivered, which ends the copy loop
						// in copyFilePack.
						if(pointer>=this.size)return -1;
						if(this.size-pointer<size)size=this.size-pointer;
						ret=stream.read(buffer, 0, size);
						pointer+=ret;
						for(int i=0;i<ret;i++)buffer[i]^=EncryptCode;
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
					try{
						if(stream!=null)stream.close();
					} catch (IOException e_) {
						e_.printStackTrace();
					}
					finally{
						stream=null;
					}
				}
				return ret;
			}
			
			void close(){
				try{
					if(stream!=null)stream.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
				finally{
					stream=null;
				}
			}
		}
		
		/**
		 * Null for unknown names or entries with a negative offset or size; the stream stays null
		 * until open.
		 */
		private FD getFD(String filename){
			FD fd=null;
			int i=getFileId(filename);
			if(i!=-1&&filetable[i].offset>=0&&filetable[i].size>=0){
				fd=new FD();
				fd.packname=packname;
				fd.id=i;
				fd.offset=filetable[i].offset;
				fd.size=filetable[i].size;
				fd.stream=null;
			}
			return fd;
		}
		
		private String[] getFileList(){
			String[] f=new String[filetable.length];
			for(int i=0;i<filetable.length;i++)f[i]=filetable[i].name;
			return f;
		}
		
		//packファイルを開く
		private boolean open(String filename){
			boolean result=false;
			
			stream=null;
			fileId=-1;
			status=StatusNoError;
			
			fileId=getFileId(filename);
			
			if(fileId==-1){
				LogUtil.log("PackManager#open:StatusNotFound");
				status=StatusNotFound;
				return result;
			}
			
			if(filetable[fileId].imported==NotImported){
				LogUtil.log("PackManager#open:StatusNotImported");
				status=StatusNotImported;
				return result;
			}
			
			try {
				stream=new RandomAccessFile(packname,"r");
				stream.seek(filetable[fileId].offset);
				if(filetable[fileId].imported==NoCheck){
					// The flag is the entry's own first stored byte; seeking back means read
					// returns that byte as part of the data.
					filetable[fileId].imported=stream.readByte()!=0?Imported:NotImported;
					stream.seek(filetable[fileId].offset);
				}
				if(filetable[fileId].imported==Imported){
					result=true;
					filePointer=0;
				}
				else{
					status=StatusNotImported;
				}
			} 
			catch (FileNotFoundException e) {
				 e.printStackTrace();
			}
			catch (IOException e) {
				 e.printStackTrace();
				 try{
					 if(stream!=null)stream.close();
				 }
				 catch (IOException e_) {
					 e_.printStackTrace();
				 }
				 finally{
					 stream=null;
				 }
			 }
			return result;
		}
		
		//packファイル読み込む
		private int read(byte[] buffer){
			
			int ret=-1;
			try {
				if(stream!=null){
					if(filePointer>=filetable[fileId].size)return -1;
					int size=buffer.length;
					if(filetable[fileId].size-filePointer < size)size=filetable[fileId].size-filePointer;
					ret=stream.read(buffer, 0, size);
					filePointer+=ret;
					for(int i=0;i<ret;i++)buffer[i]^=EncryptCode;
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
				try{
					if(stream!=null)stream.close();
				} catch (IOException e_) {
					e_.printStackTrace();
				}
				finally{
					stream=null;
				}
			}
			return ret;
		}
		
		
		//packファイル閉じる
		private void close(){
			try{
				if(stream!=null)stream.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				stream=null;
			}
		}
		
		
		/**
		 * Sets the shared fileId and returns a read-write handle positioned at the entry, or null
		 * when opening fails; unknown names throw FileNotFoundException.
		 */
		private RandomAccessFile openFile(String filename,String mode)throws FileNotFoundException{
			fileId=getFileId(filename);
			RandomAccessFile f=null;
			if(fileId==-1){
				throw new FileNotFoundException();
			}
			try{
				f=new RandomAccessFile(packname,"rw");
				f.seek(filetable[fileId].offset);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return f;
		}
		
		/**
		 * Writes a zero over the entry's first stored byte, which later isImported checks read as
		 * not imported; the remaining bytes stay as they are.
		 */
		private void deleteFile(String filename){
			int id=getFileId(filename);
			if(id==-1)return;
			RandomAccessFile f=null;
			try{
				f=new RandomAccessFile(packname,"rw");
				f.seek(filetable[id].offset);
				f.writeByte(0);
				filetable[id].imported=NotImported;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				try {
					if(f!=null)f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		//packファイルオープン
		public RandomAccessFile openPack(){
			RandomAccessFile f=null;
			try{
				f=new RandomAccessFile(packname,"r");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return f;
		}

		private void setImported(int id){
			// Changes only the in-memory state; nothing is written to the pack.
			filetable[id].imported=Imported;
		}
		
		/**
		 * The first call reads the flag byte and caches the result; if reading fails the state
		 * stays NoCheck and false is returned.
		 */
		public boolean isImported(int id){
			RandomAccessFile f=null;
			if(filetable[id].imported==NoCheck){
				try{
					f=new RandomAccessFile(packname,"r");
					f.seek(filetable[id].offset);
					if(f.readByte()!=0){
						filetable[id].imported=Imported;
					}
					else{
						filetable[id].imported=NotImported;
					}
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					try {
						if(f!=null)f.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return filetable[id].imported==Imported;
		}
		
		/**
		 * Same check on the caller's handle, whose file pointer is left just past the flag byte.
		 */
		public boolean isImported(RandomAccessFile f,int id){
			if(filetable[id].imported==NoCheck){
				try{
					LogUtil.log(filetable[id].name);
					f.seek(filetable[id].offset);
					if(f.readByte()!=0){
						filetable[id].imported=Imported;
					}
					else{
						filetable[id].imported=NotImported;
					}
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			return filetable[id].imported==Imported;
		}
		private int getStatus(){
			return status;
		}

		public String getVersion(){
			return header.version;
		}
		
		private int getProgressSizeMax(){
			return progressSizeMax;
		}
		
		private int getProgressSize(){
			return progressSize;
		}

		public int getCountHeader(){
			return header.count;
		}

	}
	
	/**
	 * One-slot cache: put replaces both fields and get matches by equals, so interleaved names
	 * evict each other.
	 */
	private class StorageCache{
		public byte[] data;
		public String filename;
		public void put(String filename,byte[] data){
			this.filename=filename;
			this.data=data;
		}
		public byte[] get(String filename){
			if(this.filename!=null&&this.filename.equals(filename))return data;
			return null;
		}
	}
	
	public String getVersionPack(String filename){
		String ret=null;
		// The first segment of "key/entry" selects the pack; the version is the 4 bytes read from
		// its header.
		String[] s=filename.split("/");
		
		PackManager packmanager=packManager.get(s[0]);
		if(packmanager!=null){
			ret=packmanager.getVersion();
		}
		return ret;
	}
	
	//ファイルの2つ目の4Byteをバージョンとして取得
	public String getVersionPack2(String filename){
		String path=this.storagePath+filename;
		byte[] buff=new byte[4];
		DataInputStream bis;
		try {
			bis=new DataInputStream(new FileInputStream(path));
			// The second read overwrites the first, so only bytes 4 to 7 remain; they are not
			// XOR-decoded.
			bis.read(buff);
			bis.read(buff);
			bis.close();
			return new String(buff);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * "bgm.ogg" with ".snd" gives "bgm.snd"; a name without '.' simply gets the extension
	 * appended.
	 */
	private String changeExtention(String filename,String ext){
		int i=filename.lastIndexOf('.');
		if(i>=0){
			return filename.substring(0, i)+ext;
		}
		else{
			return filename+ext;
		}
	}

	/**
	 * XORs every byte with 0x19 in place and passes null through.
	 */
	private byte[] decodeBuffer(byte[] data){
		if(data!=null){
			for(int i=0;i<data.length;i++)data[i]^=0x19;
		}
		return data;
	}

	public List<String> getKeysPack(){
		Set<String> set=packManager.keySet();
		Iterator<String> it=set.iterator();
		List<String> ret=new ArrayList<String>();
		if(set.size()>0){
			while(it.hasNext()){
				ret.add(it.next());
			}
		}
		// Returns a new sorted list, so iteration order does not depend on HashMap order.
		Collections.sort(ret);
		return ret;
	}

	public PackManager getPack(String key){
		return packManager.get(key);
	}

	/**
	 * Splits "key/entry" and uses only the second segment as entry name; null when the pack, entry
	 * or imported flag is missing, when open fails or on a short read, and {1,1,0} when allocation
	 * fails twice.
	 */
	private byte[] getDataPack(String filename){

		String[] a=filename.split("/");
		byte[] buf=null;
		PackManager packmanager=packManager.get(a[0]);
		if(packmanager!=null&&a.length>1){
			PackManager.FD fd=packmanager.getFD(a[1]);
			if(fd!=null){
				if(packmanager.isImported(fd.id)){
					if(fd.open()){
						try{
							buf=new byte[fd.size];
						}catch(OutOfMemoryError e){
							System.gc();
							try{
								buf=new byte[fd.size];
							}catch(OutOfMemoryError e2){
								//メモリ不足を示す3Byteのデータ
								fd.close();
								return new byte[]{1,1,0};
							}
						}
						// The whole entry must come back from a single read, otherwise the result
						// is null.
						if(fd.read(buf,0,fd.size)!=fd.size){
							buf=null;
						}
						fd.close();
					}
				}
			}
		}
		return buf;
	}

	public RandomAccessFile openPack(String filename) throws FileNotFoundException{
		String[] a=filename.split("/");
		// A name without '/' throws ArrayIndexOutOfBoundsException here.
		return openPack(a[0],a[1]);
	}

	public RandomAccessFile openPack(String key,String filename) throws FileNotFoundException{
		PackManager packmanager=packManager.get(key);
		if(packmanager==null)throw new FileNotFoundException();
		return packmanager.openFile(filename,"rw");
	}

	/**
	 * Does nothing when the key is already loaded; otherwise drops every key starting with "voice"
	 * and registers the new pack, so at most one voice pack from this path is loaded.
	 */
	public void openVoicePack(String filename){
		if(packManager.get(filename) == null){
			List<String> keys=getKeysPack();
			for(int i=0;i<keys.size();i++){
				String s=keys.get(i);
				if(s!=null&&s.indexOf("voice")==0){
					packManager.remove(s);
				}
			}
			initializePack(newPack(),filename);
		}
	}

	public int isFileExistsPack(String filename){
		int ret;
		String[] a=filename.split("/");
		PackManager packmanager=packManager.get(a[0]);
		if(packmanager!=null){
			// Unknown entries give FileNotExists; the flag byte is read only on the first query
			// and cached after that.
			int id=packmanager.getFileId(a[1]);
			LogUtil.log("isFileExistsPack:"+a[0]+","+a[1]+",id:"+id);
			if(id!=-1){
				if(packmanager.isImported(id)){
					ret=FileExists;
					LogUtil.log("FileExists");
				}
				else{
					LogUtil.log("FileNotImported");
					ret=FileNotImported;
				}
			}
			else{
				ret=FileNotExists;
			}
		}
		else{
			ret=FileNotExists;
		}
		return ret;
	}
	
	public void setImportedFalgPack(String filename){
		String[] a=filename.split("/");
		setImportedFalgPack(a[0],a[1]);
	}
	
	/**
	 * Marks the entry imported in memory only; unknown packs or entries are ignored.
	 */
	public void setImportedFalgPack(String key,String filename){
		PackManager packmanager=packManager.get(key);
		if(packmanager!=null){
			int id=packmanager.getFileId(filename);
			if(id!=-1){
				packmanager.setImported(id);
			}
		}
	}

	public void deleteFilePack(String filename){
		String[] a=filename.split("/");
		deleteFilePack(a[0],a[1]);
	}

	/**
	 * Clears the entry's flag byte in the pack file; unknown packs are ignored.
	 */
	public void deleteFilePack(String key,String filename){
		PackManager packmanager=packManager.get(key);
		if(packmanager!=null){
			packmanager.deleteFile(filename);
		}
	}

	public String[] getFileList(String filename){
		PackManager packmanager=packManager.get(filename);
		// An unknown key gives a null manager and a NullPointerException.
		return packmanager.getFileList();
	}

	/**
	 * Copies the decoded entry bytes to the internal files directory under the entry name and
	 * returns that path, or null on any failure or when storage is not mounted; the imported flag
	 * is not checked.
	 */
	public String copyFilePack(String filename){
		String path=null;
		FileOutputStream out=null;
		if(checkSDCard()){
			String[] a=filename.split("/");
			path=context.getFilesDir().getPath()+"/"+a[1];
			PackManager packmanager=packManager.get(a[0]);
			if(packmanager!=null){
				PackManager.FD fd=packmanager.getFD(a[1]);
				if(fd!=null){
					if(fd.open()){
						byte[] buffer=new byte[4096];
						try {
							out = new FileOutputStream(path);
							while(true){
								int len=fd.read(buffer, 0, 4096);
								if(len<=0)break;
								out.write(buffer,0,len);
							}
						} 
						catch (FileNotFoundException e) {
							e.printStackTrace();
							path=null;
						}
						catch (IOException e) {
							e.printStackTrace();
							path=null;
						}
						finally{
							if(out!=null)try {out.close();} catch (IOException e) {e.printStackTrace();path=null;}
						}
					}
					else path=null;
					fd.close();
				}
				else path=null;
			}
			else{
				path=null;
			}
		}
		return path;
	}
	
	/**
	 * Copies a raw resource byte for byte, undecoded, into the internal files directory; null when
	 * no such resource exists or copying fails.
	 */
	public String copyFilePack2(String filename){
		
		String path;
		path=context.getFilesDir().getPath()+"/"+filename;
		
		Resources r = context.getResources();
		int resid = r.getIdentifier(FilePath.getName(filename), "raw",
									context.getPackageName());
		InputStream is=null;
		OutputStream out=null;
		if(resid!=0){  
			byte[] buffer=new byte[4096];
			try {
				is=r.openRawResource(resid);
				out = new FileOutputStream(path);
				while(true){
					int len=is.read(buffer);
					if(len<=0)break;
					out.write(buffer,0,len);
				}
			}
			catch (FileNotFoundException e){
				e.printStackTrace();
				path=null;
			}
			catch (IOException e) {
				e.printStackTrace();
				path=null;
			}
			finally{
				if(is!=null)try{ is.close();} catch (IOException e) {e.printStackTrace();path=null;}
				if(out!=null)try{ out.close();} catch (IOException e) {e.printStackTrace();path=null;}
			}
		}
		else{
			path=null;
		}
		return path;
	}
	
	//packmanagerのコンストラクタ代わり
	public PackManager newPack(){
		return new PackManager();
	}

	/**
	 * Replaces the key's manager with a new one that has not read any header.
	 */
	public void initializePack(String key){
		PackManager packmanager=packManager.get(key);
		packmanager=new PackManager();
		packManager.put(key,packmanager);
	}

	//packmanagerの初期化
	public int initializePack(PackManager packmanager,String filename){
		try {
			packmanager.initialize(filename);
			packManager.put(filename,packmanager);
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		catch (IOException e) {
			return -1;
		}
	}

	public int getProgressSizeMax(PackManager packmanager){
		return packmanager.getProgressSizeMax();
	}

	public int getProgressSize(PackManager packmanager){
		return packmanager.getProgressSize();
	}
	
	/**
	 * Counts lines the way loadTextSub2 splits them: \r\n counts as one break and a final
	 * terminator does not start another line, so "a\nb" and "a\nb\n" both give 2.
	 */
	private int getLineCount(byte[] data,int size){
		int cnt=0;
		int i=0;
		while(i<size){
			cnt++;
			while(i<size&&data[i]!='\n'&&data[i]!='\r')i++;
			if(i<size){
				if(data[i]=='\r'){
					i++;
					if(i<size&&data[i]=='\n')i++;
				}
				else if(data[i]=='\n'){
					i++;
				}
			}
		}
		return cnt;
	}

}
