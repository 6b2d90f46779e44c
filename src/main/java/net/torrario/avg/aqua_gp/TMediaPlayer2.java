/*
 * Plays a single audio stream: TMediaPlayer2 forwards every call to its inner MP, which runs a
 * state machine driven by tick(). play, play2 and stop only store the request in next and enter
 * StatusToStop with a fade step. tick() then lowers the current volume and, once the player is
 * silent, starts an AsyncTask that obtains a local path for next. When the task ends, tick() moves
 * next into current, prepares and starts the player, and replays the same path for further loops.
 * tick() must be called repeatedly for any of this to happen.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer2 {

	public final static int TrackBGM   = 0;
	public final static int TrackSE0   = 1;
	public final static int TrackSE1   = 2;
	public final static int TrackSE2   = 3;
	public final static int TrackSE3   = 4;
	public final static int TrackVoice = 5;
	private final static int TrackMax  = 6;

	private Context context;


	/**
	 * Snapshot of one sound: MP keeps the playing sound in current and the requested one in next,
	 * and clone() copies field values so the two can change independently.
	 */
	private class Status implements Cloneable{
		String        filename;
        String        path;//データフォルダに実際に保存されたときのフルパス
        int           loopCount;
        int           volume;
        /**
         * Amount that tick() adds to volume on each call while stopping.
         */
        int           fadePitch;
        //stopのときは-100 fadeoutでは-5 徐々にtickはvolumeに足していく
        //いずれにせよ0（ミュート）になったらstopする


		private void initialize(){
	        filename = null;
	        loopCount = 1;
	        volume = MP.VolumeMax;
	        fadePitch = 0;
		}
        @Override
        public Status clone(){

        	try{
        		return (Status)super.clone();
        	}catch(CloneNotSupportedException e){
        		throw new InternalError(e.toString());
        	}
        }

	}


	private MP mp;


	public TMediaPlayer2(Context context)
	{
		this.context = context;
		this.mp = new MP(context);
	}

	public void destroy(){
		mp.destroy();
	}


	public void play(String name, boolean fade, int count)
	{
		mp.play(name, fade, count);
	}

	//演奏経過にかかわらず指定のファイルを再生
	public void play2(String name, boolean fade, int count)
	{
		mp.play2(name, fade, count);
	}

	public void stopall()
	{
		stop(false);
	}

	public void stop(boolean fade)
	{
		mp.stop(fade);
	}

	public boolean tick() {
		return mp.tick();
	}

	public void setVolumeSystem(int volume){
		mp.setVolumeSystem(volume);
	}
	public String getPlayingName(){
		return mp.getPlayingName();
	}
	public int getPlayingCount(){
		return mp.getPlayingCount();
	}
	public boolean isPlaying(){
		return mp.isPlaying();
	}


	/**
	 * The heard volume is current.volume scaled by volumeSystem, both on a 0 to 100 scale.
	 */
	class MP
	{
		private static final int VolumeMax = 100;
		private static final int FadePitch = 5;


		private final static int StatusStop          = 0;
		private final static int StatusToStop        = 1;
		private final static int StatusTaskWait      = 2;
		private final static int StatusFileCopy      = 3;
		private final static int StatusFileCopyEnd   = 4;
		private final static int StatusPlaying       = 5;

		//フィールドの準備
		private int status;
		private MediaPlayer mediaPlayer;

		private Context context;

		private Status current;
		private Status next;

		/**
		 * Set by the completion listener to request a replay; tick() then reuses repeatPath
		 * instead of copying the file again.
		 */
		private boolean repeatRequest;
		private String repeatPath;


		//ボリューム
		private int volumeSystem;


		//ファイルをデータフォルダへコピーするタスク
		class Task extends AsyncTask<String, Void, String>{

			private String filename;
			private String path;
			private Context context;
			private Task(Context context) {
				this.context = context;
			}
			/**
			 * AsyncTask runs onPreExecute and onPostExecute on the main thread; onPostExecute sets
			 * FileCopyEnd, which tick() acts on.
			 */
			@Override
			protected void onPreExecute() {
				LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
				status = StatusFileCopy;
			}

			@Override
			protected String doInBackground(String... filename) {
				// Returns the path from copyFilePack, or null when cancelled before starting; a
				// null path makes tick() stop instead of playing.
				LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
				if (! this.isCancelled()){
					this.filename = filename[0];
					path = ((Avg)context).tstorage.copyFilePack(filename[0]);
				}else{
					LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
				}
				return path;
			}

			@Override
			protected void onPostExecute(String path){
				LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
				status = StatusFileCopyEnd;
			}

			/**
			 * Removes the copied file when a switch is abandoned during the copy.
			 */
			@Override
			protected void onCancelled(){
				LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
				if (filename != null) ((Avg)context).tstorage.rmDataFolder(filename);

			}
			private String getPath(){
				return path;
			}
		}
		private Task task;

		private MP(Context context){
			this.context = context;
			mediaPlayer = null;
			current = new Status();
			next = new Status();
			current.initialize();
			next.initialize();

			volumeSystem = VolumeMax;
			status = StatusStop;
			repeatRequest = false;
		}
		/**
		 * Cancels a pending copy, releases the player and removes the current file's copy; current
		 * and next are reset so a later play starts fresh.
		 */
		private void destroy(){
			if (task != null){
				task.cancel(true);
			}
			task = null;
			if (mediaPlayer != null){
				if (mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (current.filename != null) 	{
				((Avg)context).tstorage.rmDataFolder(current.filename);
			}
			current.initialize();
			next.initialize();
		}

		/**
		 * isPlaying is true in every status except StatusStop, so a same-name request is also
		 * ignored during a fade or a copy.
		 */
		private void play(String name, boolean fade, int count){
			if (! name.equals(current.filename) || ! isPlaying()){
				next.filename = name;
				next.loopCount = count;
				next.volume = VolumeMax;
				stopsub(fade);
			}
		}
		private void play2(String name, boolean fade, int count){
			next.filename = name;
			next.loopCount = count;
			next.volume = VolumeMax;
			stopsub(fade);

		}
		/**
		 * next is cleared before stopsub, so tick() settles in StatusStop instead of loading
		 * another file.
		 */
		private void stop(boolean fade){
			if (status != StatusStop){
				next.initialize();
				if (current.filename != null) {
					((Avg)context).tstorage.rmDataFolder(current.filename);
				}
				current.initialize();
				stopsub(fade);
			}
		}

		/**
		 * With fade, volume steps down by 5 per tick (100 to 0 in 20 ticks). Without it the step
		 * is -100, so the next tick stops at once. Any running copy task is cancelled.
		 */
		private void stopsub(boolean fade){
			status = StatusToStop;
			if (task != null){
				task.cancel(true);
			}
			task = null;

			if (fade){
				current.fadePitch = - FadePitch;
			}
			else{
				current.fadePitch = - VolumeMax;
			}

		}
		private void setVolume(int volume){
			current.volume = volume;
			if (mediaPlayer != null){
				// Integer math runs first: volume 100 with volumeSystem 50 gives 100 * 50 / 100 =
				// 50, then 0.5; volume 33 with 50 gives 16, then 0.16.
				float vol = current.volume * volumeSystem / VolumeMax / 100f;
				mediaPlayer.setVolume(vol, vol);
			}
		}
		private void setVolumeSystem(int volume){
			volumeSystem = volume;
			setVolume(current.volume);
		}

		private String getPlayingName(){
			if (next.filename != null) return next.filename;
			return current.filename;
		}
		private int getPlayingCount(){
			if (next.filename != null) return next.loopCount;
			return current.loopCount;
		}
		private boolean isPlaying(){
			return status != StatusStop;
		}
		/**
		 * Returns true while the copy task launched from StatusToStop is awaited, and false in
		 * every other case.
		 */
		private boolean tick(){
			switch(status){
			case StatusTaskWait:
				return true;
			case StatusToStop:
				if (mediaPlayer != null && mediaPlayer.isPlaying()){
					current.volume += current.fadePitch;
					if (current.volume <= 0){
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					else{
						setVolume(current.volume);
					}
				}
				// Once the player is silent, either start copying the queued file or, with nothing
				// queued, remove the current copy and settle in StatusStop.
				if (mediaPlayer == null || ! mediaPlayer.isPlaying()){
					if (next.filename != null) {
						if (current.filename != null) {
							((Avg)context).tstorage.rmDataFolder(current.filename);
						}
						if (task != null) {
							task.cancel(true);
							task = null;
						}
						task = new Task(context);
						task.execute(next.filename);
						status = StatusTaskWait;
						return true;
					}
					else {
						if (current.filename != null) {
							LogUtil.log("TMediaPlayer.MP#tick remove " + current.filename + " in datafolder");
							((Avg)context).tstorage.rmDataFolder(current.filename);
						}
						current.initialize();
						status = StatusStop;

					}
				}
				break;
			case StatusFileCopy:
				break;
			case StatusFileCopyEnd:
				LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");

				// A null task gives no path, so the track stops unless this pass is a repeat.
				if (task != null) {
					next.path = task.getPath();
					task = null;
				}else{
					next.path = null;
				}
				//リピート時は前回のパスを再利用
				if (repeatRequest){
					next.path = repeatPath;
					repeatRequest = false;
				}
				if (next.path != null){

					try{


						// next becomes current, and next is cleared after start, so getPlayingName
						// falls back to current.
						current = next.clone();
						if (mediaPlayer != null){
							if (mediaPlayer.isPlaying()){
					    		mediaPlayer.stop();
					    		mediaPlayer.reset();
							}
						}else{
							mediaPlayer = new MediaPlayer();
						}

			    		FileInputStream in = new FileInputStream(current.path);
			    		mediaPlayer.setDataSource(in.getFD());
			    		in.close();
			    		mediaPlayer.prepare();

			    		setVolume(current.volume);
			    		repeatPath = next.path;
			    		mediaPlayer.start();
			    		// Looping is always off; the listener counts passes, so a count of 0
			    		// repeats forever and a count of n plays n times in total.
			    		mediaPlayer.setLooping(false);

			    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    	    @Override
				    	    public void onCompletion(MediaPlayer mp){
				    	    	LogUtil.log("TMediaPlayer.MP#onCompletion:" + current.loopCount);
				    	    	if (current.loopCount == 0 || --current.loopCount > 0){
				    	    		repeatRequest = true;
				    	    		return;
				    	    	}
				    	    	mediaPlayer.reset();
				    	    	status = StatusStop;

				    	    }
			    		});
			    		next.initialize();
			    		status = StatusPlaying;


				    } catch (IllegalArgumentException e) {
				    	e.printStackTrace();
				    } catch (IllegalStateException e) {
				    	e.printStackTrace();
				    } catch (IOException e) {
				    	e.printStackTrace();
				    }
				}else{
					status = StatusStop;
				}
				break;
			case StatusPlaying:
				// A repeat skips copying: current, whose loopCount the listener has already
				// lowered, becomes next and goes straight to FileCopyEnd, where repeatPath
				// supplies the path.
				if (repeatRequest){
					mediaPlayer.reset();
			    	next = current.clone();
			    	status = StatusFileCopyEnd;
				}
				break;
			case StatusStop:
				break;
			default:
				break;

			}
			return false;


		}



	}



}
