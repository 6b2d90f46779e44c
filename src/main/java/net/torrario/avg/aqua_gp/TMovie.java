/*
 * Plays a movie file from storage in a SurfaceView placed over the game surface, downloading it
 * over HTTP first when it is missing. play() either requests the download and sets isHttp, or
 * creates the view. tick() is called repeatedly: it retries play() after the download and steps
 * the view's status from surface creation through playback to removal. The view's MediaPlayer
 * starts only after both the prepared callback and a nonzero video size arrive, and releasing the
 * player marks playback as ended.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * 
 * 
 * 映像関連ルーチン
 * 
 */

public class TMovie {
	private Context context;
	private FrameLayout layout;
	private TScreenStatus tScreenStatus;
	private TMovieView view;
	/**
	 * True while a download for filename is pending; tick() retries once the HTTP client is no
	 * longer busy.
	 */
	private boolean isHttp;
	private String filename;

	private final static String MovieExt=".dat";

	/**
	 * コンストラクタ
	 * @param cx Context
	 * @param fl FrameLayout
	 * @param ts TScreenStatus
	 */
	public TMovie(Context cx,FrameLayout fl,TScreenStatus ts){
		context=cx;
		layout=fl;
		tScreenStatus=ts;
		isHttp=false;
	}
	
	public void destroy(){
		stop();
	}
	
	public void play(String name){
		// play("op") looks for "op.dat"; if storage lacks it, the download is requested and no
		// view is created yet.
		filename=name+MovieExt;
		if(!((Avg)context).tstorage.checkFile(filename)){
			LogUtil.log("TMovie#play file not found:"+name);
			((Avg)context).tHttp.execute(filename,"direct");
			isHttp=true;
			return;
		}
		
		// Any previous player is stopped and marked for removal before the new view replaces it.
		stop();
		view=new TMovieView(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		flp.leftMargin=tScreenStatus.left;
		flp.topMargin=tScreenStatus.top;
		view.setLayoutParams(flp);
		layout.addView(view);
	}
	
	public void stop(){
		if(view!=null){
			view.stop();
			view.destroy();
			// releaseMediaPlayer sets StatusPlayEnd, so this call overrides it with
			// StatusToRemove.
			view.setToRemoveStatus();
			isHttp=false;
		}
	}

	public boolean tick(){
		if(!((Avg)context).tHttp.isBusy() && isHttp){
			//httpリトライ
			LogUtil.log("TMovie#tick:http retry");
			// Cleared before the retry so it runs only once; if the file is still absent, tick()
			// returns false.
			isHttp=false;
			
			//リトライ
			if(((Avg)context).tstorage.checkFile(this.filename)==false){
				//失敗
				return false;
			}
			// Strips the extension so play() can add it back; "op.dat" becomes "op".
			String name=filename.substring(0,filename.lastIndexOf('.'));
			play(name);
			return true;
		}
		
		if(view!=null){
			switch(view.getStatus()){
				case TMovieView.StatusNone:
					return true;
					
				case TMovieView.StatusCreated:
					// There is no break here: after playback starts, control falls through to the
					// PlayStart case, so the tick returns true.
					view.play(filename);
					
				case TMovieView.StatusPlayStart:
					break;
					
				case TMovieView.StatusPlayEnd:
					// Completion or a failed load ends in PlayEnd; stop() marks the view for
					// removal, and the following tick detaches it.
					stop();
					break;
					
				case TMovieView.StatusToRemove:
					layout.removeView(view);
					view=null;
					
					break;
					
				default:
					return false;
			}
			
			return true;
		}
		// No view and no pending download means the movie has finished.
		return false;
	}
	
	public boolean isPlaying(){
		if(view!=null){
			// Statuses before PlayEnd count as playing even before the player starts, so callers
			// wait through surface creation and preparation.
			if(view.getStatus()<TMovieView.StatusPlayEnd){
				return true;
			}
			return view.isPlaying();
		}else{
			return false;
		}
	}
	
	public class TMovieView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener{
		private SurfaceHolder holder;
		private MediaPlayer mediaPlayer;
		private Context context;
		private int status;
		public final static int StatusNone=0;
		public final static int StatusCreated=1;
		public final static int StatusPlayStart=2;
		public final static int StatusPlayEnd=3;
		public final static int StatusToRemove=4;
		public TMovieView(Context cx){
			super(cx);
			
			context=cx;
			status=StatusNone;

			holder=getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		public void destroy(){
			releaseMediaPlayer();
		}

		public void setToRemoveStatus(){
			status=StatusToRemove;
		}
		
		public void surfaceCreated(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceCreated");
			status=StatusCreated;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogUtil.log("TSurfaceView#surfaceChanged");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceDestroyed");
		}

		public int getStatus(){
			return status;
		}
		
		public boolean isPlaying(){
			if(mediaPlayer!=null){
				return mediaPlayer.isPlaying();
			}
			return false;
		}
		
		public void play(String filename){
			LogUtil.log("TSurfaceView#playVideo");
			
			// Setting PlayStart first means tick() calls play only once per view.
			status=StatusPlayStart;
			doCleanUp();

			try{
				String path=((Avg)context).tstorage.storagePath+filename;
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setDisplay(holder);
				mediaPlayer.prepare();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				float volume=((Avg)context).globaldata.environment.getBGMVolume();
				// Volume is divided by 100 for both channels; 80 gives 0.8.
				mediaPlayer.setVolume(volume/100,volume/100);
			}catch(IOException e){
				e.printStackTrace();
				// On a read failure the player is released, which sets StatusPlayEnd so tick()
				// tears the view down.
				releaseMediaPlayer();
			}
		}
		
		public void stop(){
			releaseMediaPlayer();
		}
		
		private int videoWidth;
		private int videoHeight;
		private boolean isVideoSizeKnown = false;
		private boolean isVideoReadyToBePlayed = false;
	
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			LogUtil.log("TSurfaceView#onVideoSizeChanged");
			
			// A zero dimension is ignored, so playback keeps waiting for a real size.
			if(width==0 || height==0){
				LogUtil.log("invalid video width("+width+") or height("+height+")");
				return;
			}
			isVideoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;
			
			LogUtil.log("width:"+width+" height:"+height);
			
			// Playback starts from whichever of this callback and onPrepared arrives second.
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			LogUtil.log("TSurfaceView#onPrepared");
			isVideoReadyToBePlayed = true;
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtil.log("TSurfaceView#onCompletion");
			releaseMediaPlayer();
		}

		public void onBufferingUpdate(MediaPlayer arg0, int percent) {
			LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		private void releaseMediaPlayer(){
			LogUtil.log("TSurfaceView#releaseMediaPlayer");
			
			doCleanUp();
			if(mediaPlayer!=null){
				LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
				if(mediaPlayer.isPlaying()){
					LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			status=StatusPlayEnd;
		}
		
		private void doCleanUp() {
			LogUtil.log("TSurfaceView#doCleanUp");
			
			videoWidth = 0;
			videoHeight = 0;
			isVideoReadyToBePlayed = false;
			isVideoSizeKnown = false;
		}

		private void startVideoPlayback() {
			LogUtil.log("TSurfaceView#startVideoPlayback");
			// The surface buffer is fixed to the video's own size before playback starts.
			holder.setFixedSize(videoWidth, videoHeight);
			mediaPlayer.start();
		}

	}
}
