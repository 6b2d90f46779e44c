/*
 * Runs a two-page map screen on which the player taps a location icon to pick a destination.
 * start() switches Avg into PMapTick, loads the icons and fades in the "map" + page background.
 * tick() reads the choice from keyAction: -1 waits, 6 flips the page, and any other value hides
 * the map and sets PMapEnd. end() then stores page * 7 + cursor in local flag 19 and restarts the
 * script. mapPage and mapCursor are shared by the hit testing, render() and end(), and hide()
 * leaves mapCursor set so end() still sees the choice.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * マップウィンドウ
 */
public class TMap
{
	/** 1ページあたりのマップ項目数 */
	private static final int mapIndexNum = 7;
	/** アイコン種類 */
	private static final int mapIconNum = 5;

	/** マップアイコンの位置 */
	private static final int mapPosx[][] = {{328, 164, 496, 206, 344, 286, 326}, {168, 356, 510, 172, 366, 532,
			486}};
	/**
	 * Icon positions indexed as [page][item]; item 6 sits near the top of both pages and acts as
	 * the page switch in tick().
	 */
	private static final int mapPosy[][] = {{68, 126, 208, 250, 316, 250, 6}, {60, 64, 116, 186, 196, 292, 6}};
	/**
	 * The flag for item j on page p is local flag p * 7 + j + 20; page 1, item 2 reads flag 29.
	 */
	private static final int mapFlagOffset = 20;
	/**
	 * Indexed by getMapIndex(), page * 7 + cursor, so 14 names cover 2 pages of 7 items.
	 */
	private static final String mapName[] = {"波のプール", "飲食店", "プール",
			"ｳｫｰﾀｰｽﾗｲﾀﾞｰ乗り場", "ｳｫｰﾀｰｽﾗｲﾀﾞｰ", "ｳｫｰﾀｰｽﾗｲﾀﾞｰ乗り場", "施設外観", "カジノ", "公園",
			"ドーム入り口", "ＢＡＲ", "受付", "事務所", "ドーム内観"};
	/**
	 * Kept between calls, so start() without an argument reopens the last page shown.
	 */
	private int mapPage;

	/**
	 * Images "char0" to "char6", loaded in start() and released in hide().
	 */
	private Bitmap mapIconImage[];

	private boolean mapVisible;
	/**
	 * -1 means no item is highlighted; otherwise the item index on the current page.
	 */
	private int mapCursor;

	private Context context;

	/**
	 * @param context
	 */
	public TMap(Context context)
	{
		this.context = context;
		mapIconImage = new Bitmap[mapIndexNum];

	}

	/**
	 * 地図開始
	 */
	public void start()
	{
		start(mapPage);
	}

	/**
	 * 地図開始
	 *
	 * @param _page            マップページ
	 */
	public void start(int _page)
	{
		mapPage = _page;
		((Avg) context).setPhase(TStatus.PMapTick);
		((Avg) context).setSkipFlag(false);
		((Avg) context).setAutoFlag(false);

		mapCursor = -1;
		mapVisible = true;

		for (int i = 0; i < mapIndexNum; i++)
		{
			// Loads only missing images; since hide() nulls them all, each start after a hide
			// reloads them.
			if (mapIconImage[i] == null)
			{
				mapIconImage[i] = ((Avg) context).tstorage.loadImage("char" + i);
			}
		}

		((Avg) context).tCanvasDelta.setLayer("bg", "map" + mapPage, 0, 0, 1.0f, 255, 0);
		((Avg) context).tCanvasDelta.setWipe("fade", 1000);
	}

	/**
	 * Reads mapCursor as left by the last tap, so it must run before start() resets the cursor.
	 */
	public void end()
	{
		((Avg) context).localdata.flags.setLocalFlag(19, getMapIndex());
		((Avg) context).setInitScriptTick();
	}

	/**
	 * 地図消す
	 */
	public void hide()
	{
		mapVisible = false;

		for (int i = 0; i < mapIndexNum; i++)
		{
			mapIconImage[i] = null;
		}
	}

	/**
	 * マップ処理
	 *
	 * @param tKey
	 */
	public void tick(TKey tKey)
	{
		// A tap with no highlighted item yields -1, so nothing happens until an item is under the
		// finger.
		switch (keyAction(tKey))
		{
			case 0:
			default:
			{
				hide();
				((Avg) context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 255, 0);
				((Avg) context).tCanvasDelta.setWipe("fade", 1000);
				((Avg) context).setPhase(TStatus.PMapEnd);
			}break;
			case -1:
			{
			}break;
			case 6:
			{
				// Clears the highlight because item positions differ between pages.
				mapCursor = -1;
				mapPage++;
				// Toggles between 0 and 1: page 1 becomes 2, and masking with 1 makes it 0.
				mapPage &= 1;
				((Avg) context).tCanvasDelta.setLayer("bg", "map" + mapPage, 0, 0, 1.0f, 255, 0);
				((Avg) context).tCanvasDelta.setWipe("fade", 1000);
			}break;
		}
	}

	/**
	 * キーの動作
	 * @param tKey
	 * @return int 決定した項目、未決定なら-1
	 */
	private int keyAction(TKey tKey)
	{
		TPoint spt, ept;
		int ret = -1;
		switch (tKey.getStatus())
		{
			case TKey.S_Down:
			{
				// Highlights the first item, in index order, whose flag is set and whose icon
				// bounds contain the touch-down point.
				spt = tKey.getDownPoint();
				int cursor = -1;
				for (int j = 0; j < mapIndexNum; j++)
				{
					if (getMapFlag(j) > 0)
					{
						int y0 = mapPosy[mapPage][j];
						int x0 = mapPosx[mapPage][j];
						if (spt.x >= x0 && spt.x < x0 + mapIconImage[j].getWidth() && spt.y >= y0 &&
								spt.y < y0 + mapIconImage[j].getHeight())
						{
							cursor = j;
							break;
						}
					}
				}
				// A fade wipe runs only when the highlight actually changes.
				if (mapCursor != cursor)
				{
					mapCursor = cursor;
					((Avg) context).tCanvasDelta.setWipe("fade", 1000);
				}
			}break;
			case TKey.S_SingleTap:
			case TKey.S_DoubleTap:
			case TKey.S_LongTap:
			{
				// Any tap kind confirms whatever item the down or move handling left highlighted.
				tKey.clear();
				ret = mapCursor;
			}break;
			case TKey.S_Move:
			case TKey.S_LongMove:
			{
				// Keeps an item highlighted only while both the down point and the current point
				// lie inside it, so dragging off clears the choice.
				spt = tKey.getDownPoint();
				ept = tKey.getCurrentPoint();
				int cursor = -1;
				for (int j = 0; j < mapIndexNum; j++)
				{
					if (getMapFlag(j) > 0)
					{
						int y0 = mapPosy[mapPage][j];
						int x0 = mapPosx[mapPage][j];
						if (spt.x >= x0 && spt.x < x0 + mapIconImage[j].getWidth() && spt.y >= y0 &&
								spt.y < y0 + mapIconImage[j].getHeight())
						{
							if (ept.x >= x0 && ept.x < x0 + mapIconImage[j].getWidth() && ept.y >= y0 &&
									ept.y < y0 + mapIconImage[j].getHeight())
							{
								cursor = j;
								break;
							}
						}
					}
				}
				if (mapCursor != cursor)
				{
					mapCursor = cursor;
					((Avg) context).tCanvasDelta.setWipe("fade", 1000);
				}
			}break;
		}
		return ret;
	}

	/**
	 * 表示処理
	 * @param cv
	 */
	public void render(Canvas cv)
	{
		if (mapVisible == true)
		{
			for (int j = 0; j < 6; j++)
			{
				// The flag value chooses the icon: flag n draws mapIconImage[n - 1].
				int flag = getMapFlag(j);

				if (flag > 0)
				{
					int y0 = mapPosy[mapPage][j];
					int x0 = mapPosx[mapPage][j];
					cv.drawBitmap(mapIconImage[flag - 1], x0, y0, null);
				}
			}
			if (mapCursor >= 0)
			{
				int y0 = mapPosy[mapPage][mapCursor];
				int x0 = mapPosx[mapPage][mapCursor];
				// Highlight overlay: image 5 for places and image 6 for the page switch; the
				// chosen place's name is drawn at (16, 440).
				cv.drawBitmap(mapIconImage[mapCursor != 6 ? 5 : 6], x0, y0, null);
				((Avg) context).tMessage.meswin.drawChars(cv, mapName[getMapIndex()], 16, 440, Color.BLACK);
			}
		}
	}

	/**
	 * フラグ取得
	 * @param index
	 * @return
	 */
	private int getMapFlag(int index)
	{
		LogUtil.log("getMapFlag:" + index + "," + (mapPage * mapIndexNum + index + mapFlagOffset));
		// See mapFlagOffset for how index and page map to a flag number.
		return ((Avg) context).localdata.flags.getLocalFlag(mapPage * mapIndexNum + index + mapFlagOffset);
	}

	/**
	 * インデックス取得
	 * @return
	 */
	private int getMapIndex()
	{
		// For example, page 1 with cursor 3 gives 10.
		return mapPage * mapIndexNum + mapCursor;
	}

	/**
	 * フラグインデックス取得
	 * @return
	 */
	private int getMapFlagIndex()
	{
		// Same as getMapIndex() plus mapFlagOffset, so it is the highlighted item's flag number.
		return mapPage * mapIndexNum + mapCursor + mapFlagOffset;
	}
}
