/*
 * Manages one image layer: its file, optional mask, position, scale, opacity and visibility,
 * animated over time and drawn onto a Canvas. Setters write resting values into TStatus and can
 * queue timed transitions in three TAction queues plus a shake. tick(time) advances those queues
 * and writes the interpolated values into TCurrent, returning whether a redraw is needed.
 * render(canvas) loads the bitmap lazily and draws from TCurrent, then clears renewFlag, which
 * setters and tick share. getParam and setParam turn the layer state, including looping
 * animations, into a comma-separated string and back.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class TImageDelta
{

	private Avg avg;

	/**
	 * Used only by getDebugString, indexed by level - 1 for character layers, so its four entries
	 * cover levels 1 to 4.
	 */
	private static final String[] leveltable = new String[] { "\u5965", "\u524d", "\u624b\u524d",
			"\u76ee\u524d" };

	private String layerId;

	/**
	 * Resting or target values: what setters write, what getParam saves, and what tick falls back
	 * to once an animation queue is empty.
	 */
	private TStatus tStatus = new TStatus();

	/**
	 * Per-frame values that tick derives from TStatus and the running animations; render draws
	 * from these.
	 */
	private TCurrent tCurrent = new TCurrent();

	private TAction<TPoint> tMove = new TAction<TPoint>();

	private TAction<Float> tScale = new TAction<Float>();

	private TAction<Integer> tOpacity = new TAction<Integer>();



	private boolean renewFlag; // 真:すべて再描画

	private Bitmap image;

	private BitmapDrawable drawable;

	private Bitmap maskimage;

	private BitmapDrawable maskdrawable;

	/**
	 * Canvas midpoint. Image origins are measured from it, so origin (0,0) centres the image on
	 * the canvas.
	 */
	private final float centerX, centerY;


	/**
	 * The context must be the Avg activity, because the cast fails otherwise. The centre is read
	 * from its screen status after the state is reset.
	 */
	public TImageDelta(Context context, String layerId)
	{
		super();
		this.avg = (Avg) context;

		this.layerId = layerId;
		initialize();
		centerX = avg.tScreenStatus.canvasWidth / 2;
		centerY = avg.tScreenStatus.canvasHeight / 2;

	}

	/**
	 * Frees any bitmaps and resets both state objects and all animation queues. It runs once from
	 * the constructor and again from destroyImage.
	 */
	private void initialize()
	{
		imageRecycle();
		tStatus.initialize();
		tCurrent.initialize();
		tMove.clear();
		tScale.clear();
		tOpacity.clear();
		tShake.clear();
		renewFlag = false;
	}


	/**
	 * Sets both the resting and the drawn visibility at once, so hiding through this method takes
	 * effect on the next render.
	 */
	public void setVisible(boolean f)
	{
		if (tStatus.visible != f)
		{
			renewFlag = true;
		}
		tCurrent.visible = tStatus.visible = f;
	}

	/**
	 * Clears only the resting flag and leaves TCurrent.visible set. tick hides the layer once
	 * opacity reaches 0, so a fade-out can finish before render frees the image.
	 */
	public void setHide()
	{
		if (tStatus.visible)
		{
			renewFlag = true;
		}
		tStatus.visible = false;
	}

	/**
	 * Handles move, then shake, then scale, then opacity, and writes the results into TCurrent.
	 * Shake is added after the move result, so it offsets either the animated or the resting
	 * origin. It returns true when anything changed since the last render, or while the camera
	 * offset is non-zero.
	 */
	public boolean tick(long time)
	{

		// Pops every finished command until the head is still running. In a loop queue, next()
		// rotates the finished command to the tail instead of dropping it.
		while (tMove.isAction())
		{
			TAction<TPoint>.Command move = tMove.get();
			if (time >= move.endTime)
			{
				tMove.next();
				// If the new head of a loop queue started more than 10000 time units ago, refresh
				// realigns the whole cycle to start now rather than replaying it in one tick.
				if (tMove.loop && tMove.get().startTime + 10000 < time)
				{
					tMove.refresh(time);
				}
				renewFlag = true;
			}
			else
			{
				// Linear interpolation. Example: start 0, end 100, times 1000 to 1500, time 1200
				// gives elapsed 200 of 500, so x = 40.
				float duration = move.endTime - move.startTime;
				float elapsed = time - move.startTime;
				tCurrent.origin.x = Math.round(move.start.x + (move.end.x - move.start.x) * elapsed
						/ duration);
				tCurrent.origin.y = Math.round(move.start.y + (move.end.y - move.start.y) * elapsed
						/ duration);
				renewFlag = true;
				break;
			}
		}
		// With the queue empty, the drawn origin takes the resting origin. setMove with nowait has
		// already set that to the target.
		if (!tMove.isAction())
		{
			tCurrent.origin.x = tStatus.origin.x;
			tCurrent.origin.y = tStatus.origin.y;
		}
		// tShake.get returns null when there is no offset at this time; otherwise the offset is
		// added to the origin just computed.
		TPoint shakeOffset = tShake.get(time);
		if (shakeOffset != null)
		{
			tCurrent.origin.x += shakeOffset.x;
			tCurrent.origin.y += shakeOffset.y;
			renewFlag = true;
		}

		// Same stepping and interpolation as the move queue, for a float scale factor.
		while (tScale.isAction())
		{
			TAction<Float>.Command scale = tScale.get();
			if (time >= scale.endTime)
			{
				tScale.next();
				if (tScale.loop && tScale.get().startTime + 10000 < time)
				{
					tScale.refresh(time);
				}
				renewFlag = true;
			}
			else
			{
				float duration = scale.endTime - scale.startTime;
				float elapsed = time - scale.startTime;
				tCurrent.scale = scale.start + (scale.end - scale.start) * elapsed / duration;
				renewFlag = true;
				break;
			}
		}
		if (!tScale.isAction())
		{
			tCurrent.scale = tStatus.scale;
		}

		// Same stepping as the move queue. Opacity is rounded to an int, in the 0 to 255 range
		// that setAlpha uses below.
		while (tOpacity.isAction())
		{
			TAction<Integer>.Command opacity = tOpacity.get();
			if (time >= opacity.endTime)
			{
				tOpacity.next();
				if (tOpacity.loop && tOpacity.get().startTime + 10000 < time)
				{
					tOpacity.refresh(time);
				}
				renewFlag = true;
				LogUtil.log("" + tCurrent.opacity);
			}
			else
			{
				float duration = opacity.endTime - opacity.startTime;
				float elapsed = time - opacity.startTime;
				tCurrent.opacity = Math.round(opacity.start + (opacity.end - opacity.start) * elapsed
						/ duration);
				renewFlag = true;
				break;
			}
		}
		if (!tOpacity.isAction())
		{
			tCurrent.opacity = tStatus.opacity;
		}

		// Completes a setHide: the layer becomes invisible only when it is both marked hidden and
		// fully transparent.
		if (tCurrent.opacity == 0 && tStatus.visible == false)
		{
			tCurrent.visible = false;
		}

		// A non-zero camera offset forces a redraw on every tick.
		if (avg.tCanvasDelta.cameraOffsetX != 0 || avg.tCanvasDelta.cameraOffsetY != 0)
		{
			renewFlag = true;
		}

		return renewFlag;
	}

	/**
	 * Computes the image's screen rectangle from TCurrent and draws it, either plain or through a
	 * composed mask. Because it clears renewFlag at the end, changes are reported by tick only
	 * until the next render.
	 */
	public void render(Canvas canvas)
	{
		// A layer that is hidden in both states releases its bitmaps and drops all pending
		// animations.
		if (!tStatus.visible && !tCurrent.visible)
		{
			imageRecycle();
			tMove.clear();
			tScale.clear();
			tOpacity.clear();
			tShake.clear();
		}
		else
		{
			// loadImage does nothing when a bitmap is already held; if loading fails, image stays
			// null and nothing is drawn.
			loadImage();
			if (image != null)
			{
				float left, top, right, bottom;
				float cameraLeft, cameraTop, imageLeft, imageTop;
				// Camera-bound layers are placed relative to the camera position and scaled by the
				// camera zoom. Example: origin.x 100, cameraX 20, canvasScale 1, cameraScale 2
				// gives cameraLeft = 160. imageLeft and imageTop are half extents.
				if (tStatus.camera)
				{
					float canvasScale = avg.tScreenStatus.canvasScale
							* avg.tCanvasDelta.cameraScale;
					cameraLeft = (tCurrent.origin.x - avg.tCanvasDelta.cameraX) * canvasScale;
					cameraTop = (tCurrent.origin.y - avg.tCanvasDelta.cameraY) * canvasScale;
					imageLeft = image.getWidth() * tCurrent.scale * avg.tCanvasDelta.cameraScale
							/ 2;
					imageTop = image.getHeight() * tCurrent.scale
							* avg.tCanvasDelta.cameraScale / 2;

				}
				else
				{
					float canvasScale = avg.tScreenStatus.canvasScale;
					cameraLeft = tCurrent.origin.x * canvasScale;
					cameraTop = tCurrent.origin.y * canvasScale;
					imageLeft = image.getWidth() * tCurrent.scale / 2;
					imageTop = image.getHeight() * tCurrent.scale / 2;
				}
				// Example without camera: centerX 400, origin.x 100, scale 1, image width 200
				// gives left 400 and right 600. Shift layers also add the camera offset.
				if (tStatus.shift)
				{
					left = centerX + cameraLeft - imageLeft + avg.tCanvasDelta.cameraOffsetX;
					right = centerX + cameraLeft + imageLeft + avg.tCanvasDelta.cameraOffsetX;
					top = centerY + cameraTop - imageTop + avg.tCanvasDelta.cameraOffsetY;
					bottom = centerY + cameraTop + imageTop + avg.tCanvasDelta.cameraOffsetY;
				}
				else
				{
					left = centerX + cameraLeft - imageLeft;
					right = centerX + cameraLeft + imageLeft;
					top = centerY + cameraTop - imageTop;
					bottom = centerY + cameraTop + imageTop;
				}

				// 描画
				if (tStatus.maskname != null && !tStatus.maskname.equals(""))
				{
					// The composed mask is built once and cached in maskimage until imageRecycle
					// runs, so the image position at build time is baked into it.
					if (maskimage == null)
					{
						// マスク画像生成
						Bitmap mask = avg.tstorage.loadImage(tStatus.maskname);
						// Clearing maskname before the recursive call sends that call down the
						// unmasked branch, so it recurses at most once.
						if (mask == null)
						{
							// マスク画像が読めない：マスクなしで描く
							tStatus.maskname = null;
							render(canvas);
							return;
						}
						int width = mask.getWidth();
						int height = mask.getHeight();
						Canvas maskcanvas = null;
						try
						{
							// The mask bitmap takes the mask file's size. If ARGB_8888 runs out of
							// memory, it retries at ARGB_4444 after a GC; if that also fails,
							// maskimage stays null and composing is skipped.
							maskimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							maskcanvas = new Canvas(maskimage);
							maskdrawable = new BitmapDrawable(maskimage);
						}
						catch (OutOfMemoryError e)
						{
							System.gc();
							try
							{
								maskimage = Bitmap.createBitmap(width, height,
										Bitmap.Config.ARGB_4444);
								maskcanvas = new Canvas(maskimage);
								maskdrawable = new BitmapDrawable(maskimage);
							}
							catch (OutOfMemoryError e2)
							{
							}
						}
						// Draws the image fully opaque into the mask bitmap at its screen
						// position, then rewrites each pixel's alpha row by row.
						if (maskimage != null)
						{
							drawable.setBounds(Math.round(left), Math.round(top), Math
									.round(right), Math.round(bottom));
							drawable.setAntiAlias(false);
							drawable.setAlpha(255);
							drawable.draw(maskcanvas);

							// Row buffers one mask width long, so each row is read once with
							// getPixels and written back once with setPixels.
							int[] buffer = new int[width];
							int[] maskbuf = new int[width];
							for (int y = 0; y < height; y++)
							{
								mask.getPixels(buffer, 0, width, 0, y, width, 1);
								maskimage.getPixels(maskbuf, 0, width, 0, y, width, 1);
								for (int i = 0; i < width; i++)
								{
									// The new alpha is image alpha times the mask pixel's low
									// byte, divided by 256, while RGB is kept. Example: alpha 255
									// and mask byte 128 give 32640 = 0x7F80, whose top byte after
									// the shift by 16 is 0x7F = 127.
									maskbuf[i] = (maskbuf[i] & 0xffffff)
											| ((maskbuf[i] >> 24 & 0xff) * (buffer[i] & 0xff) << 16 & 0xff000000);
								}
								maskimage.setPixels(maskbuf, 0, width, 0, y, width, 1);
							}
						}
						mask.recycle();
					}
					// The composed bitmap is drawn at the canvas origin with its own size, because
					// positioning was already applied while composing.
					if (tCurrent.opacity != 0)
					{
						maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
						maskdrawable.setAntiAlias(false);
						maskdrawable.setAlpha(tCurrent.opacity);
						maskdrawable.draw(canvas);
					}
				}
				else
				{
					if (tCurrent.opacity != 0)
					{
						drawable.setBounds(Math.round(left), Math.round(top), Math.round(right),
								Math.round(bottom));
						drawable.setAntiAlias(false);
						drawable.setAlpha(tCurrent.opacity);
						drawable.draw(canvas);
					}
				}
			}
		}
		renewFlag = false;
	}

	/**
	 * Lazy load. On failure the filename is cleared so later renders do not retry the same file
	 * every frame.
	 */
	private void loadImage()
	{
		if (image == null && tStatus.filename != null)
		{
			imageRecycle();
			image = avg.tstorage.loadImage(tStatus.filename);
			if (image != null)
			{
				drawable = new BitmapDrawable(image);
				renewFlag = true;
			}
			else
			{
				tStatus.filename = null;
			}
		}
	}


	/**
	 * Copies the current back canvas into this layer's own bitmap and sets filename to "capture".
	 * It resets position to (0,0), scale to 1 and opacity to 255, so the copy lines up with the
	 * canvas centre.
	 */
	public void capture()
	{
		imageRecycle();
		try
		{
			image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(),
					avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			try
			{
				image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(),
						avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
			}
			catch (OutOfMemoryError e2)
			{
			}
		}
		Canvas canvas = new Canvas(image);
		canvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
		drawable = new BitmapDrawable(image);
		renewFlag = true;
		tStatus.filename = "capture";
		setXY(0, 0);
		setScale(1);
		setOpacity(255);
	}


	public void destroyImage()
	{
		imageRecycle();
		initialize();
	}


	/**
	 * Releases both bitmaps and their drawables and nulls them. The next render then reloads the
	 * image and recomposes the mask.
	 */
	public void imageRecycle()
	{
		if (image != null)
		{
			image.recycle();
			image = null;
		}
		if (drawable != null)
		{
			if (drawable.getBitmap() != null)
			{
				drawable.getBitmap().recycle();
			}
			drawable = null;
		}
		if (maskimage != null)
		{
			maskimage.recycle();
			maskimage = null;
		}
		if (maskdrawable != null)
		{
			if (maskdrawable.getBitmap() != null)
			{
				maskdrawable.getBitmap().recycle();
			}
			maskdrawable = null;
		}
	}

	/**
	 * filename must be non-null, because equals is called on it. Freeing the bitmap makes the next
	 * render load the new file.
	 */
	public void setFilename(String filename)
	{
		if (!filename.equals(tStatus.filename))
		{
			renewFlag = true;
		}
		tStatus.setFilename(filename);
		imageRecycle();
	}

	/**
	 * Freeing the bitmaps drops any cached composed mask, so the new mask is applied on the next
	 * render.
	 */
	public void setMask(String maskname)
	{
		tStatus.maskname = maskname;
		imageRecycle();
	}

	/**
	 * Jumps straight to (x,y) and cancels any queued move.
	 */
	public void setXY(int x, int y)
	{
		if (tStatus.origin.x != x || tCurrent.origin.y != y)
		{
			renewFlag = true;
		}
		tCurrent.origin.x = tStatus.origin.x = x;
		tCurrent.origin.y = tStatus.origin.y = y;
		tMove.clear();
	}

	public TPoint getXY()
	{
		return tStatus.origin;
	}

	public void setScale(float scale)
	{
		if (tStatus.scale != scale)
		{
			renewFlag = true;
		}
		tCurrent.scale = tStatus.scale = scale;
		tScale.clear();
	}

	public void setOpacity(int opacity)
	{
		if (tStatus.opacity != opacity)
		{
			renewFlag = true;
		}
		tCurrent.opacity = tStatus.opacity = opacity;
		tOpacity.clear();
	}

	public void setCenter(int x, int y)
	{
		tStatus.center.x = x;
		tStatus.center.y = y;
	}

	/**
	 * Appends a move segment that starts where the last queued segment ends, or at the resting
	 * origin when none is queued. With nowait, the resting and drawn origins jump to the target
	 * immediately, so the layer stays there after the queue empties.
	 */
	public void setMove(int tox, int toy, int time, long now, boolean nowait)
	{
		TAction<TPoint>.Command move = tMove.getLast();
		if (move == null)
		{
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tox, toy), time,
					now);
		}
		else
		{
			tMove.add(move.end, new TPoint(tox, toy), time, now);
		}
		if (nowait)
		{
			tCurrent.origin.x = tStatus.origin.x = tox;
			tCurrent.origin.y = tStatus.origin.y = toy;
		}
	}

	/**
	 * Like setMove, but the target is relative: it is measured from the last queued end, or from
	 * the resting origin when nothing is queued.
	 */
	public void setMoveOffset(int tox, int toy, int time, long now, boolean nowait)
	{
		TAction<TPoint>.Command move = tMove.getLast();
		if (move == null)
		{
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tStatus.origin.x
					+ tox, tStatus.origin.y + toy), time, now);
		}
		else
		{
			tMove.add(move.end, new TPoint(move.end.x + tox, move.end.y + toy), time, now);
		}
		if (nowait)
		{
			tStatus.origin.x += tox;
			tStatus.origin.y += toy;
		}
	}

	/**
	 * Queues a scale transition chained from the last queued end value. With nowait, only the
	 * resting scale becomes the target at once.
	 */
	public void setScale(float toscale, int time, long now, boolean nowait)
	{
		TAction<Float>.Command scale = tScale.getLast();
		if (scale == null)
		{
			tScale.add(tStatus.scale, toscale, time, now);
		}
		else
		{
			tScale.add(scale.end, toscale, time, now);
		}
		if (nowait)
		{
			tStatus.scale = toscale;
		}
	}

	public void setOpacity(int toopacity, int time, long now, boolean nowait)
	{
		TAction<Integer>.Command opacity = tOpacity.getLast();
		if (opacity == null)
		{
			tOpacity.add(tStatus.opacity, toopacity, time, now);
		}
		else
		{
			tOpacity.add(opacity.end, toopacity, time, now);
		}
		if (nowait)
		{
			tStatus.opacity = toopacity;
		}
	}

	public void setShake(int vertical, int horizontal, int vinterval, int hinterval, int count,
			long now)
	{
		tShake
				.set(vertical, horizontal, vinterval, hinterval, count, now);
	}

	/**
	 * Without nowait, the next tick snaps the layer back to its resting origin. With nowait, the
	 * layer freezes at the position it has reached.
	 */
	public void stopMove(boolean nowait)
	{
		if (tMove.isAction())
		{
			renewFlag = true;
		}
		tMove.clear();
		if (nowait)
		{
			setXY((int) tCurrent.origin.x, (int) tCurrent.origin.y);
		}
	}

	public void stopScale(boolean nowait)
	{
		if (tScale.isAction())
		{
			renewFlag = true;
		}
		tScale.clear();
		if (nowait)
		{
			setScale(tCurrent.scale);
		}
	}

	public void stopOpacity(boolean nowait)
	{
		if (tOpacity.isAction())
		{
			renewFlag = true;
		}
		tOpacity.clear();
		if (nowait)
		{
			setOpacity(tCurrent.opacity);
		}
	}

	public void stopShake()
	{
		if (tShake.isAction())
		{
			renewFlag = true;
		}
		tShake.clear();
	}

	/**
	 * Stops all three animation queues and the shake; nowait decides whether each property keeps
	 * the value it has reached.
	 */
	public void stopAnimation(boolean nowait)
	{
		stopMove(nowait);
		stopScale(nowait);
		stopOpacity(nowait);
		stopShake();
	}

	public void setMoveLoop(boolean loop)
	{
		tMove.loop = loop;
	}

	public void setScaleLoop(boolean loop)
	{
		tScale.loop = loop;
	}

	public void setOpacityLoop(boolean loop)
	{
		tOpacity.loop = loop;
	}

	public boolean isMove()
	{
		return tMove.isAction();
	}

	public boolean isScale()
	{
		return tScale.isAction();
	}

	public boolean isOpacity()
	{
		return tOpacity.isAction();
	}

	public boolean isAnimation()
	{
		return isMove() || isScale() || isOpacity();
	}

	public void setLevel(int level)
	{
		if (tStatus.level != level)
		{
			renewFlag = true;
		}
		tStatus.level = level;
	}

	public int getLevel()
	{
		return tStatus.level;
	}

	public void setOrder(int order)
	{
		if (tStatus.order != order)
		{
			renewFlag = true;
		}
		tStatus.order = order;
	}

	public int getOrder()
	{
		return tStatus.order;
	}

	public void setIsCharacter(boolean isCharacter)
	{
		tStatus.ischaracter = isCharacter;
	}

	public boolean isCharacter()
	{
		return tStatus.ischaracter;
	}

	public void clearImage()
	{
		setVisible(false);
	}

	public void setNocamera(boolean nocamera)
	{
		tStatus.camera = !nocamera;
	}

	public void setNoshift(boolean noshift)
	{
		tStatus.shift = !noshift;
	}


	/**
	 * Always marks a redraw, whether or not parsing succeeds.
	 */
	public boolean setParam(String param)
	{
		renewFlag = true;
		return tStatus.setParam(param);
	}

	public String getParam()
	{
		return tStatus.getParam();
	}

	/**
	 * The level name is looked up only for character layers.
	 */
	public String getDebugString()
	{
		return "'" + tStatus.filename + "' (" + tStatus.origin.x + "," + tStatus.origin.y + ")"
				+ " scale=" + tStatus.scale + " alpha=" + tStatus.opacity + " level="
				+ tStatus.level
				+ (tStatus.ischaracter ? "(" + leveltable[tStatus.level - 1] + ")" : "")
				+ (tStatus.visible ? " visible" : "");
	}

	private class TStatus
	{
		String filename;

		TPoint origin = new TPoint();

		TPoint center = new TPoint();

		String maskname;

		float scale;

		int opacity;

		int level;

		int order;

		boolean camera;

		boolean shift;

		boolean visible;

		boolean ischaracter;

		private void initialize()
		{
			origin.x = 0;
			origin.y = 0;
			center.x = 0;
			center.y = 0;
			scale = 1;
			opacity = 255;
			visible = false;
		}

		/**
		 * Parses the string that getParam writes. Fields are separated by commas outside single
		 * quotes, so a quoted action field can hold its own commas. Fields 0 to 13 are the status
		 * values, and later fields restore looping animations timed from avg.currentTime. param
		 * must be non-empty, because its last character is read.
		 */
		private boolean setParam(String param)
		{
			String tempparam;
			// A trailing comma is ensured so the last field is flushed by the same separator
			// branch as the others.
			if (param.charAt(param.length() - 1) == ',')
			{
				tempparam = param;
			}
			else
			{
				tempparam = param + ",";
			}
			List<String> tempparams = new ArrayList<String>();
			boolean instring = false;
			int j = 0;
			int i = 0;
			do
			{
				// Each quote toggles the quoted state and is not itself a separator. Example:
				// 'a,b',1 yields the fields a,b and 1.
				if (tempparam.charAt(i) == '\'')
				{
					instring = !instring;
				}
				else if (!instring && tempparam.charAt(i) == ',')
				{
					int head, tail;
					// Strip the surrounding quotes only when the field both starts and ends with one
					if (tempparam.charAt(j) == '\'' && tempparam.charAt(i - 1) == '\'')
					{
						head = j + 1;
						tail = i - 1;
					}
					else
					{
						head = j;
						tail = i;
					}
					tempparams.add(tempparam.substring(head, tail));

					j = i + 1;
				}
				i++;
			}
			while (i < tempparam.length());

			// Returns false, leaving the status unchanged, when fewer than 9 fields are present.
			if (tempparams.size() < 9)
			{
				return false;
			}

			setFilename(tempparams.get(0));
			maskname = "null".equals(tempparams.get(1)) ? null : tempparams.get(1);
			origin.x = Integer.parseInt(tempparams.get(2));
			origin.y = Integer.parseInt(tempparams.get(3));
			center.x = Integer.parseInt(tempparams.get(4));
			center.y = Integer.parseInt(tempparams.get(5));
			scale = Float.parseFloat(tempparams.get(6));
			opacity = Integer.parseInt(tempparams.get(7));
			level = Integer.parseInt(tempparams.get(8));
			order = Integer.parseInt(tempparams.get(9));
			ischaracter = "true".equals(tempparams.get(10));
			camera = "true".equals(tempparams.get(11));
			shift = "true".equals(tempparams.get(12));
			visible = "true".equals(tempparams.get(13));

			// All restored segments of one queue are chained from this one start time by
			// TAction.add.
			long startTime = avg.currentTime;
			for (int i1 = 14; i1 < tempparams.size(); i1++)
			{
				// An action field looks like move:x0,y0,x1,y1,ms:... or scale:from,to,ms:...,
				// split first on ':' per segment and then on ','. Restored queues are set to loop.
				String[] action = tempparams.get(i1).split(":");
				if ("move".equals(action[0]))
				{
					for (int c = 1; c < action.length; c++)
					{
						String[] command = action[c].split(",");
						tMove.add(new TPoint(Integer.parseInt(command[0]), Integer
								.parseInt(command[1])), new TPoint(Integer.parseInt(command[2]),
								Integer.parseInt(command[3])), Integer.parseInt(command[4]),
								startTime);
					}
					tMove.loop = true;
				}
				else if ("scale".equals(action[0]))
				{
					for (int c = 1; c < action.length; c++)
					{
						String[] command = action[c].split(",");
						tScale.add(Float.parseFloat(command[0]),
								Float.parseFloat(command[1]), Integer.parseInt(command[2]),
								startTime);
					}
					tScale.loop = true;
				}
				else if ("opacity".equals(action[0]))
				{
					for (int c = 1; c < action.length; c++)
					{
						String[] command = action[c].split(",");
						tOpacity.add(Integer.parseInt(command[0]), Integer
								.parseInt(command[1]), Integer.parseInt(command[2]), startTime);
					}
					tOpacity.loop = true;
				}
				else if ("shake".equals(action[0]))
				{
					String[] shake = action[1].split(",");
					tShake.set(Integer.parseInt(shake[0]), Integer.parseInt(shake[1]), Integer
							.parseInt(shake[2]), Integer.parseInt(shake[3]), 0, startTime);
				}
			}
			return true;
		}

		private void setFilename(String filename)
		{
			this.filename = filename;
		}

		/**
		 * Produces the format that setParam reads. Animations are written only while they loop,
		 * each as a quoted field with the duration of every segment.
		 */
		private String getParam()
		{
			String buf = "'" + filename + "'," + maskname + "," + origin.x + "," + origin.y + ","
					+ center.x + "," + center.y + "," + scale + "," + opacity + "," + level + ","
					+ order + "," + ischaracter + "," + camera + "," + shift + "," + visible + ",";
			if (tMove.isAction() && tMove.loop)
			{
				buf += "'";
				buf += "move";
				for (TAction<TPoint>.Command command : tMove.command)
				{
					buf += ":" + command.start.x + "," + command.start.y + "," + command.end.x + ","
							+ command.end.y + "," + (command.endTime - command.startTime);
				}
				buf += "',";
			}
			if (tScale.isAction() && tScale.loop)
			{
				buf += "'";
				buf += "scale";
				for (TAction<Float>.Command command : tScale.command)
				{
					buf += ":" + command.start + "," + command.end + ","
							+ (command.endTime - command.startTime);
				}
				buf += "',";
			}
			if (tOpacity.isAction() && tOpacity.loop)
			{
				buf += "'";
				buf += "opacity";
				for (TAction<Integer>.Command command : tOpacity.command)
				{
					buf += ":" + command.start + "," + command.end + ","
							+ (command.endTime - command.startTime);
				}
				buf += "',";
			}
			// A shake is saved only when its start and end times are equal, and setParam restores
			// it with a count of 0.
			if (tShake.isAction() && tShake.startTime == tShake.endTime)
			{
				buf += "'";
				buf += "shake";
				buf += ":" + tShake.vertical + "," + tShake.horizontal + "," + tShake.vinterval
						+ "," + tShake.hinterval;
				buf += "',";
			}
			return buf;
		}
	}

	private class TCurrent
	{
		TFPoint origin = new TFPoint();

		float scale;

		int opacity;

		boolean visible;

		private void initialize()
		{
			origin.x = 0;
			origin.y = 0;
			scale = 1;
			opacity = 255;
			visible = false;
		}
	}


	/**
	 * A FIFO queue of timed transitions for one property. Commands are chained back to back, so
	 * each one starts when the one before it ends.
	 */
	private class TAction<T>
	{

		private List<Command> command = new ArrayList<Command>();

		private boolean loop;

		/**
		 * now is used only for the first command. Example: add time 500 at now 1000 gives
		 * [1000,1500]; a later add of 300 gives [1500,1800] whatever now is.
		 */
		private void add(T sfrom, T sto, int time, long now)
		{
			long startTime, endTime;
			if (command.size() == 0)
			{
				startTime = now;
			}
			else
			{
				startTime = command.get(command.size() - 1).endTime;
			}
			endTime = startTime + time;
			command.add(new Command(sfrom, sto, startTime, endTime));
		}

		private Command get()
		{
			if (command.size() == 0)
			{
				return null;
			}
			return command.get(0);
		}

		private Command getLast()
		{
			if (command.size() == 0)
			{
				return null;
			}
			return command.get(command.size() - 1);
		}

		/**
		 * In a loop queue, the finished head moves to the tail, shifted so it starts when the
		 * current tail ends, or by its own duration if it was alone. Example: [0,1000],[1000,2000]
		 * becomes [1000,2000],[2000,3000].
		 */
		private void next()
		{
			if (command.size() == 0)
			{
				return;
			}
			Command move = command.get(0);
			command.remove(0);
			if (loop)
			{
				long shift;
				if (command.size() != 0)
				{
					Command last = command.get(command.size() - 1);
					shift = last.endTime - move.startTime;
				}
				else
				{
					shift = move.endTime - move.startTime;
				}
				move.startTime += shift;
				move.endTime += shift;
				command.add(move);
			}
		}

		/**
		 * Shifts every command by the same amount so the head starts at time; relative spacing is
		 * kept. The queue must be non-empty.
		 */
		private void refresh(long time)
		{
			Command first = command.get(0);
			long shift = time - first.startTime;
			for (Command move : command)
			{
				move.startTime += shift;
				move.endTime += shift;
			}
		}

		private void clear()
		{
			command.clear();
			loop = false;
		}

		private boolean isAction()
		{
			return command.size() != 0;
		}

		private class Command
		{
			T start;

			T end;

			long startTime;

			long endTime;

			Command(T start, T end, long startTime, long endTime)
			{
				super();
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}

		}
	}

	/**
	 * The shake state used by tick, setParam and getParam. It is cleared with the other animations
	 * on initialize, on render when the layer is hidden, and by stopShake.
	 */
	private TShake tShake = new TShake();

}
