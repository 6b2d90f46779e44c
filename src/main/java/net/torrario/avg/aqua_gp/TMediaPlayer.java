/*
 * Drives six independent audio tracks: one BGM track, four sound-effect tracks and one voice
 * track. Each track has a lazily created MediaPlayer and a MediaStatus record, indexed by the
 * track constant. Public play, fadein and stop calls either act at once through playsub/playsub2
 * and stopsub, or only change a track's status and queue a nextFile. tick() must be called
 * repeatedly: it ramps volume for fades, starts the queued file once a fade-out reaches zero, and
 * restarts tracks that asked for another loop. Volumes run 0 to 100 and are divided by 100 for
 * MediaPlayer.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer {

	/**
	 * Track indices into mediaStatus; TrackMax is the array length, so every index must stay below
	 * it.
	 */
	public final static int TrackBGM   = 0;
	public final static int TrackSE0   = 1;
	public final static int TrackSE1   = 2;
	public final static int TrackSE2   = 3;
	public final static int TrackSE3   = 4;
	public final static int TrackVoice = 5;
	private final static int TrackMax  = 6;

	/**
	 * Per-track states read by tick(); FADEOUT steps by a fixed amount per tick, while
	 * FADEOUT_TIMESET follows elapsed wall-clock time.
	 */
	private final static int STATUS_STOP          = 0;
	private final static int STATUS_FADEIN        = 1;
	private final static int STATUS_PLAYING       = 2;
	private final static int STATUS_FADEOUT       = 3;
	private final static int STATUS_FADEOUT_TIMESET   = 4;


	/**
	 * Mutable per-track record shared by the public calls, tick() and the completion listener; the
	 * constructor fills one per track.
	 */
	class MediaStatus{
		MediaPlayer   mediaPlayer;
		String        currentFile;
        int           currentLoopCount;
        /**
         * Queued file and loop count that tick() starts once a fade-out finishes; null means
         * nothing follows.
         */
        String        nextFile;
        int           nextLoopCount; //ループ回数
        String        path;
        int           volume; //0〜100%
        int           status;
        byte[]        soundBuffer;

        /**
         * Set by the completion listener when another pass is due; tick() restarts the file and
         * playsub2 clears the flag.
         */
        boolean      repeatRequest;

        /**
         * Start time in milliseconds and duration of a timed fade, both set by stop(int, int).
         */
        long         fadestarttime;
        int          fadetime;

	}
	/**
	 * Counts down loops on completion. With currentLoopCount 3, the first two completions leave 2
	 * and 1 and request a repeat; the third reaches 0 and stops the player, so the file plays
	 * three times. A count of 0 keeps requesting repeats. The restart itself happens in tick(),
	 * not here.
	 */
	class CompletionListener implements MediaPlayer.OnCompletionListener {
	    private int track;

		CompletionListener(int t)
		{
			track = t;
		}
	    @Override
	    public void onCompletion(MediaPlayer mp){
	    	LogUtil.log("onCompletion");
	    	if (mediaStatus[track].currentLoopCount == 0 || --mediaStatus[track].currentLoopCount > 0){
	    		mediaStatus[track].repeatRequest = true;
	    		return;
	    	}
	    	mediaStatus[track].mediaPlayer.stop();
	    	mediaStatus[track].mediaPlayer.reset();

	    }
	}

	private Context context;

	private MediaStatus[] mediaStatus;


	/**
	 * The context must be the Avg activity, because storage paths and volume settings are read
	 * through that cast; each track starts at its saved per-kind volume.
	 */
	public TMediaPlayer(Context context)
	{
		this.context = context;

		mediaStatus = new MediaStatus[TrackMax];
		for (int i = 0; i < TrackMax; i++)
		{
			mediaStatus[i] = new MediaStatus();
			mediaStatus[i].mediaPlayer = null;
			mediaStatus[i].currentFile = null;
			mediaStatus[i].nextFile = null;
			mediaStatus[i].path = null;
			mediaStatus[i].currentLoopCount = 1;
			mediaStatus[i].nextLoopCount = 1;
			mediaStatus[i].volume = getVolume(i);
			mediaStatus[i].status = STATUS_STOP;
			mediaStatus[i].soundBuffer = null;
			mediaStatus[i].repeatRequest = false;
			mediaStatus[i].fadetime = 0;
			mediaStatus[i].fadestarttime = 0;

		}
	}
	/**
	 * A request for the file already set restarts it from the beginning. With fadein true, the
	 * current sound is faded out and the new file starts at full volume once tick() brings the old
	 * one to zero; otherwise the switch is immediate.
	 */
	public void play(int track, String filename, boolean fadein, int loopcount)
	{
		if (filename.equals(mediaStatus[track].currentFile)){ //同じのを演奏中ならやりなおす
			stop(track, false);
			playsub(track, filename, false, loopcount);
			return;
		}
		if (fadein){
			mediaStatus[track].nextFile = filename;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loopcount;
		}
		else{
			stop(track, false);
			playsub(track, filename, false, loopcount);
		}
	}

	//演奏経過にかかわらず指定のファイルを再生
	public void play2(int track, String filename, boolean fadein, int loopcount)
	{
		// Unlike play, there is no same-file check, so with fadein true a file that is already
		// playing fades out and then starts over instead of restarting at once.
		if (fadein){
			mediaStatus[track].nextFile = filename;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loopcount;
		}
		else{
			stop(track, false);
			playsub(track, filename, false, loopcount);
		}
	}

	/**
	 * The first two characters of the keyword name the voice pack; for example, "ab012" gives pack
	 * "ab" and file "vab/ab012.snd". A keyword shorter than two characters makes substring throw.
	 */
	public void playVoice(String keyword){

		//ボイスパック名はキーワード2文字で
		String vpack = keyword.substring(0, 2);
		//再生するボイスファイル名
		String filename = "v" + vpack + "/" + keyword + ".snd";

		((Avg)context).tstorage.openVoicePack(vpack);
		LogUtil.log("pack:" + vpack);
		LogUtil.log("path:" + filename);
		//ボイス再生トラックにセットして再生
		play(TrackVoice, filename, false, 1);
	}

	/**
	 * Starts the new file at volume 0 and lets tick() raise it, while the old sound is cut off
	 * rather than faded; a file that is already audible is left alone.
	 */
	public void fadein(int track, String filename, int loopcount)
	{
		if (filename.equals(mediaStatus[track].currentFile) && isPlaying(track)) return; //すでにこのファイルを演奏中なら何もしない
		stop(track, false);
		playsub(track, filename, true, loopcount);
	}

	/**
	 * Resolves a local path before playing. BGM uses only the base name under storagePath, so
	 * "bgm/a.ogg" becomes storagePath + "a.ogg". A ".resogg" file on TrackSE0 goes through
	 * copyFilePack2, and every other file goes through copyFilePack.
	 */
	private void playsub(int track, String filename, boolean fadein, int loopcount)
	{
		if (track == TrackBGM){
			int index = filename.lastIndexOf('/');
			if (index >= 0) filename = filename.substring(index + 1);
			mediaStatus[track].path = ((Avg)context).tstorage.storagePath + filename;
		}
		else{
			int index = filename.lastIndexOf('.');
			if (index > 0 && track == TrackSE0 && ".resogg".equals(filename.substring(index)))
			{
				mediaStatus[track].path = ((Avg)context).tstorage.copyFilePack2(filename);
			}
			else{
				mediaStatus[track].path = ((Avg)context).tstorage.copyFilePack(filename);
			}
		}
		if (fadein){
			mediaStatus[track].volume = 0;
			mediaStatus[track].status = STATUS_FADEIN;
		}
		else{
			mediaStatus[track].volume = getVolume(track);
			mediaStatus[track].status = STATUS_PLAYING;
		}
		if (mediaStatus[track].mediaPlayer != null){
			if (mediaStatus[track].mediaPlayer.isPlaying()){
				mediaStatus[track].mediaPlayer.stop();
		    	mediaStatus[track].mediaPlayer.reset();
			}
		}
		else
		{
			//まだ無ければMediaPlayerオブジェクトを生成
			mediaStatus[track].mediaPlayer = new MediaPlayer();
		}
		// Cleared first, so a null path or a failed playsub2 leaves the track with no current
		// file.
		mediaStatus[track].currentFile = null;
    	if (mediaStatus[track].path == null)
    	{
    		return;
    	}
    	playsub2(track, filename, loopcount);
	}
	/**
	 * Opens the file, passes its descriptor to the player, and closes the stream once
	 * setDataSource has it. A loop count of 0 enables native looping; other counts are handled by
	 * CompletionListener. currentFile and the count are recorded only after start succeeds. Errors
	 * are printed, and I/O errors are also shown in a toast.
	 */
	private void playsub2(int track, String filename, int loopcount)
	{
    	try {
    		FileInputStream in = new FileInputStream(mediaStatus[track].path);
    		mediaStatus[track].mediaPlayer.setDataSource(in.getFD());
    		in.close();
    		mediaStatus[track].mediaPlayer.prepare();

    		mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f, mediaStatus[track].volume / 100.0f);

    		mediaStatus[track].mediaPlayer.start();
    		mediaStatus[track].mediaPlayer.setLooping(loopcount == 0);
    		mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));
    		mediaStatus[track].currentFile = filename;
    		mediaStatus[track].currentLoopCount = loopcount;


    		mediaStatus[track].repeatRequest = false;
	    } catch (IllegalArgumentException e) {
	    	e.printStackTrace();
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	Toast.makeText(context, e+"", Toast.LENGTH_SHORT).show();
	    }
	}

	public void stopBGM(boolean fadeout)
	{
		stop(TrackBGM, fadeout);
	}
	public void stopSE(boolean fadeout)
	{
		for (int i = TrackSE0; i <= TrackSE3; i++)
		{
			stop(i, fadeout);
		}
	}

	public void stopVoice(boolean fadeout)
	{
		stop(TrackVoice, fadeout);
	}

	/**
	 * With fadeout, the player keeps sounding and tick() lowers it by 5 per call; without it, the
	 * player stops now. Both branches clear nextFile, which drops any queued switch.
	 */
	public void stop(int track, boolean fadeout)
	{
		if (fadeout){
			mediaStatus[track].nextFile = null;
			mediaStatus[track].status = STATUS_FADEOUT;
		}
		else{
			mediaStatus[track].nextFile = null;
			mediaStatus[track].status = STATUS_STOP;
			stopsub(track);
		}
	}
	/**
	 * Timed fade: fadeout is in milliseconds and is compared by tick() against the time elapsed
	 * since this call.
	 */
	public void stop(int track, int fadeout){
		mediaStatus[track].fadestarttime = System.currentTimeMillis();
		mediaStatus[track].fadetime = fadeout;
		mediaStatus[track].nextFile = null;
		mediaStatus[track].status = STATUS_FADEOUT_TIMESET;

	}
	public void stopall(boolean fadeout)
	{
		for (int i = 0; i < TrackMax; i++)
		{
			stop(i, fadeout);
		}
	}
	/**
	 * Besides stopping and resetting the player, calls rmDataFolder for currentFile and clears it.
	 */
	public void stopsub(int track)
	{
		if (mediaStatus[track].mediaPlayer != null){
			mediaStatus[track].mediaPlayer.stop();
	    	mediaStatus[track].mediaPlayer.reset();
	    	if (mediaStatus[track].currentFile != null) {
	    		((Avg)context).tstorage.rmDataFolder(mediaStatus[track].currentFile);
	    		mediaStatus[track].currentFile = null;
	    	}
		}
	}
	/**
	 * The setting is saved per kind, so the four SE tracks share one value. Only this track's
	 * player is updated at once; the other tracks pick the value up on their next playsub.
	 */
	public void setVolume(int track, int volume)
	{
		if (track == TrackBGM){
			((Avg)context).globaldata.environment.setBGMVolume(volume);
		}else if(track == TrackVoice){
			((Avg)context).globaldata.environment.setVoiceVolume(volume);
		}
		else{
			((Avg)context).globaldata.environment.setSEVolume(volume);
		}
		if (mediaStatus[track].mediaPlayer != null){
			mediaStatus[track].volume = volume;
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f,  mediaStatus[track].volume / 100.0f);
		}
	}
	private int getVolume(int track)
	{
		if (track == TrackBGM){
			return ((Avg)context).globaldata.environment.getBGMVolume();
		}else if(track == TrackVoice){
			return ((Avg)context).globaldata.environment.getVoiceVolume();
		}
		else{
			return ((Avg)context).globaldata.environment.getSEVolume();
		}
	}
	public void tick()
	{
		for (int i = 0; i < TrackMax; i++)
		{
			tick(i);
		}
	}
	private void tick(int track)
	{
		switch (mediaStatus[track].status)
		{
		case STATUS_PLAYING:
			if (mediaStatus[track].repeatRequest){
				mediaStatus[track].mediaPlayer.reset();
				playsub2(track, mediaStatus[track].currentFile, mediaStatus[track].currentLoopCount);
			}
			break;
		case STATUS_FADEIN:
			// Fade-in rises by 2 per tick, so reaching a setting of 80 takes 40 ticks. It then
			// clamps to the setting and switches to PLAYING.
			mediaStatus[track].volume += 2;
			if (mediaStatus[track].volume >= getVolume(track)){
				mediaStatus[track].volume = getVolume(track);
				mediaStatus[track].status = STATUS_PLAYING;
			}
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f, mediaStatus[track].volume / 100.0f);
			break;
		case STATUS_FADEOUT:
			// If nothing is sounding, the queued file starts at once. Otherwise volume drops by 5
			// per tick (100 reaches 0 in 20 ticks); then the player stops and the queued file
			// begins at full volume.
			if (mediaStatus[track].mediaPlayer == null || ! mediaStatus[track].mediaPlayer.isPlaying()){
				if (mediaStatus[track].nextFile != null) playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
			}
			else{
				mediaStatus[track].volume -= 5;
				if (mediaStatus[track].volume <= 0){
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_STOP;
					stopsub(track);
					if (mediaStatus[track].nextFile != null) playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
				}
				else{
					mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f, mediaStatus[track].volume / 100.0f);
				}
			}
			break;
		case STATUS_FADEOUT_TIMESET:
			if (mediaStatus[track].mediaPlayer == null || ! mediaStatus[track].mediaPlayer.isPlaying()){
				if (mediaStatus[track].nextFile != null) playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
			}
			else{
				if (mediaStatus[track].volume <= 0){
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_STOP;
					stopsub(track);
					if (mediaStatus[track].nextFile != null) playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
				}
				else{
					// The volume field keeps its start value during the fade, and the level sent
					// to the player is scaled down from it. With volume 80, fadetime 1000 and 250
					// ms elapsed, the level is 80 - 80 * 0.25 = 60. Once the time is up, volume
					// becomes 0 and the next tick stops the track.
					float gap = System.currentTimeMillis() - mediaStatus[track].fadestarttime;
					if (gap < mediaStatus[track].fadetime){
						//経過時間に比例して音量を下げる
						float newvolume = mediaStatus[track].volume - mediaStatus[track].volume * (gap / mediaStatus[track].fadetime);
						mediaStatus[track].mediaPlayer.setVolume(newvolume / 100.0f, newvolume / 100.0f);
					}
					else{
						mediaStatus[track].volume = 0;
					}
				}
			}
			break;
		case STATUS_STOP:

		default:
			break;
		}

	}
	/**
	 * Reports the queued file when a switch is pending, so callers see the BGM that is about to
	 * play.
	 */
	public String getFilenamePlayingBGM(){
		//次に演奏しようとするものがそのまま演奏してるってことにするぅ～
		if (mediaStatus[TrackBGM].nextFile != null) return mediaStatus[TrackBGM].nextFile;
		return mediaStatus[TrackBGM].currentFile;
	}
	public int getCountPlayingBGM(){
		if (mediaStatus[TrackBGM].nextFile != null) return mediaStatus[TrackBGM].nextLoopCount;
		return mediaStatus[TrackBGM].currentLoopCount;
	}
	public boolean isPlayingBGM()
	{
		return isPlaying(TrackBGM);
	}
	/**
	 * True if any of the four SE tracks is sounding.
	 */
	public boolean isPlayingSE()
	{
		for (int i = TrackSE0; i <= TrackSE3; i++)
		{
			if (isPlaying(i)) return true;
		}
		return false;
	}
	public boolean isPlayingVoice()
	{
		return isPlaying(TrackVoice);
	}
	public boolean isPlaying(int track)
	{
		if (mediaStatus[track].mediaPlayer != null){
			return mediaStatus[track].mediaPlayer.isPlaying();
		}
		return false;
	}
}
