/*
 * Shows a help overlay on opening the menu, stepped by a phase machine that the game loop drives
 * through tick. createFrame builds the views on top of the activity's frame layout and enters
 * PNone. The touch listener only turns taps into phase changes, and tick does the view work on its
 * next call. The first tap reveals the second hint; the second tap, the close icon or Back hides
 * the overlay, a later tick drops the views, and tick then returns false. The "don't show again"
 * checkbox is stored in SharedPreferences and read by checkAvailable.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

///
/// Title Menuクラス
///
public class TTitleHelp {

	private static final String PreferencesName = "TitleMenuhelp";

	private static final String PreferencesKey = "UnavailableFlag";
	private static final String TitleMes = "ヘルプ：メニューの表示方法";
	private static final String DescMes1 = "メニューの表示方法１\n画面左端をタップしながら右方向に引っ張る";
	private static final String DescMes2 = "メニューの表示方法２\nプレイ中の画面を（どこでも）同時に二本指でタップする";
	private static final String CheckMes = "次回から表示しない";
	private static final String ExitMes = "ヘルプを閉じる";

	/**
	 * PInit until createFrame; PNone waits for input; PTap1 and PTap2 are set by the touch
	 * listener; PHide then PEnd finish the teardown.
	 */
	private static final int PInit = 0;
	private static final int PNone = 1;
	private static final int PTap1 = 2;
	private static final int PTap2 = 3;
	private static final int PHide = 9;
	private static final int PEnd = 10;

	/**
	 * Written by the touch listener and read and advanced by tick.
	 */
	private int phase = PInit;
	private boolean unavailableFlag = false;

	private Context context;
	private FrameLayout helpBaseFrame;
	private TextView helpTitleText;
	private ImageView helpIcon1Image;
	private TextView description1Text;
	private ImageView helpIcon2Image;
	private TextView description2Text;
	private CheckBox checkBox;
	private ImageView closeIconImage;
	private int fontSize;
	private float imageScale;
	/**
	 * Background taps since createFrame; taps on the close icon are not counted.
	 */
	private int tapcnt;

	///
	/// コンストラクタ
	///
	TTitleHelp(Context context) {
		this.context = context;
	}

	///
	/// メニュー画面tick
	///
	/// @return true:継続, false:終了
	///
	public boolean tick(TKey key) {
		// The key is cleared on every call, even in PInit, so input made while the help is up
		// never reaches the game.
		boolean continued = true;
		switch (phase) {
		case PInit:
			break;
		case PNone:
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hideFrame();
				phase = PHide;
			}
			break;
		case PHide:
			// Teardown runs one tick after hideFrame, which still uses the view fields that
			// destroyFrame nulls.
			destroyFrame();
			phase = PEnd;
			break;
		case PEnd:
			continued = false;
			break;
		case PTap1:
			// Back to PNone so the second tap can be taken.
			showTap2Frame();
			phase = PNone;
			break;
		case PTap2:
			hideFrame();
			phase = PHide;
			break;
		}

		key.clear();
		key.clearKeyCode();
		return continued;
	}

	///
	/// 利用可能判定 preferenceに保存された情報から、利用可能か否かを判定する。
	///
	/// @return true 利用可能
	///
	public boolean checkAvailable() {
		// Reads preferences on every call; true only if the user has not opted out and this
		// instance has not finished.
		return ((getAvailableFlag() && phase != PEnd));
	}

	///
	/// Availableフラグを取得します
	///
	/// @return false 利用不可能（＝表示しない）
	///
	public boolean getAvailableFlag() {
		// load overwrites unavailableFlag, which defaults to false, so the help shows on first
		// run.
		load();
		return !unavailableFlag;
	}

	///
	/// ヘルプポップアップを、最上位レイヤーに表示する
	///
	public void createFrame() {
		Avg avg = (Avg) context;

		// フォントサイズの計算
		int width = avg.tCanvasDelta.getWidth();
		int height = avg.tCanvasDelta.getHeight();
		// Screens wider than about 16:9 use the 16:9 width for their height: 2400x1080 gives
		// 1080/9*16 = 1920 and fontSize 1920/46 = 41. height/9 is integer-divided first.
		if (1.78 < (float) width / height) {
			width = height / 9 * 16;
		}
		fontSize = width / 46;

		// screenStatusよりCanvas座標へのスケーリングを取得
		imageScale = ((float) width) / avg.tScreenStatus.canvasWidth;

		// helpBaseFrame
		helpBaseFrame = new FrameLayout(context);
		FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		baseParams.gravity = Gravity.TOP | Gravity.LEFT;
		helpBaseFrame.setLayoutParams(baseParams);
		// Translucent backdrop that covers the whole game view.
		helpBaseFrame.setBackgroundColor(0xbf00003f);

		// helpFrame(RelativeLayout)
		RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout helpFrame = new RelativeLayout(context);
		helpFrame.setLayoutParams(helpParams);
		helpFrame.setBackgroundColor(0x00000000);
		helpBaseFrame.addView(helpFrame);

		// タイトル
		helpTitleText = new TextView(context);
		helpFrame.addView(helpTitleText);
		helpTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		helpTitleText.setText(TitleMes);
		helpTitleText.setTextColor(0xffffffff);
		ViewGroup.MarginLayoutParams helpTitleParams = (ViewGroup.MarginLayoutParams) helpTitleText
				.getLayoutParams();
		helpTitleParams.setMargins(fontSize * 16 + fontSize / 2, fontSize * 1, 0, 0);
		helpTitleText.setLayoutParams(helpTitleParams);
		helpTitleText.setVisibility(View.VISIBLE);

		// Bitmap操作のための、スケーリング変換行列。
		Matrix matrix = new Matrix();
		// One matrix is shared by the three MATRIX-scaled images. Each view's layout size is set
		// to the bitmap size times imageScale, so its bounds match the drawn image.
		matrix.setScale(imageScale, imageScale);

		// 説明1画像
		Bitmap helpIcon1 = ((Avg) context).tstorage.loadImage("menu_help_image1");
		int imageWidth = helpIcon1.getWidth();
		int imageHeight = helpIcon1.getHeight();
		int iconML = 0;
		// The first image sits at the left edge with its bottom on the vertical centre.
		int iconMT = height / 2 - (int) (imageHeight * imageScale);

		helpIcon1Image = new ImageView(context);
		helpIcon1Image.setAdjustViewBounds(true);
		helpIcon1Image.setImageBitmap(helpIcon1);
		helpIcon1Image.setScaleType(ImageView.ScaleType.MATRIX);
		helpIcon1Image.setImageMatrix(matrix);
		helpIcon1Image.setVisibility(View.VISIBLE);
		helpFrame.addView(helpIcon1Image);
		ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) helpIcon1Image
				.getLayoutParams();
		iconParams.setMargins(iconML, iconMT, 0, 0);
		iconParams.width = (int) (imageWidth * imageScale);
		iconParams.height = (int) (imageHeight * imageScale);
		helpIcon1Image.setLayoutParams(iconParams);

		// 説明2画像
		Bitmap helpIcon2 = ((Avg) context).tstorage.loadImage("menu_help_image2");
		imageWidth = helpIcon2.getWidth();
		imageHeight = helpIcon2.getHeight();
		// The second image is centred on the effective width with its top on the vertical centre,
		// and stays invisible until the first tap.
		iconML = (width / 2) - (int) (imageWidth * imageScale / 2);
		iconMT = height / 2;

		helpIcon2Image = new ImageView(context);
		helpIcon2Image.setAdjustViewBounds(true);
		helpIcon2Image.setImageBitmap(helpIcon2);
		helpIcon2Image.setScaleType(ImageView.ScaleType.MATRIX);
		helpIcon2Image.setImageMatrix(matrix);
		helpIcon2Image.setVisibility(View.INVISIBLE);
		helpFrame.addView(helpIcon2Image);
		iconParams = (ViewGroup.MarginLayoutParams) helpIcon2Image.getLayoutParams();
		iconParams.setMargins(iconML, iconMT, 0, 0);
		iconParams.width = (int) (imageWidth * imageScale);
		iconParams.height = (int) (imageHeight * imageScale);
		helpIcon2Image.setLayoutParams(iconParams);

		// 説明1文章
		description1Text = new TextView(context);
		helpFrame.addView(description1Text);
		description1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		description1Text.setText(DescMes1);
		description1Text.setTextColor(0xffffffff);
		ViewGroup.MarginLayoutParams descParams = (ViewGroup.MarginLayoutParams) description1Text
				.getLayoutParams();
		descParams.setMargins(fontSize * 1, fontSize * 4, 0, 0);
		description1Text.setLayoutParams(descParams);
		description1Text.setVisibility(View.VISIBLE);

		// 説明2文章
		description2Text = new TextView(context);
		helpFrame.addView(description2Text);
		description2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		description2Text.setText(DescMes2);
		description2Text.setTextColor(0xffffffff);
		descParams = (ViewGroup.MarginLayoutParams) description2Text.getLayoutParams();
		descParams.setMargins(fontSize * 18, fontSize * 12, 0, 0);
		description2Text.setLayoutParams(descParams);
		description2Text.setVisibility(View.INVISIBLE);

		// チェックボックスのパラメータ(layoutparamsは一旦保持)
		checkBox = new CheckBox(context);
		// Pinned bottom-left; its checked state is read only when hideFrame runs.
		RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		checkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		checkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		helpFrame.addView(checkBox, checkParams);
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		checkBox.setText(CheckMes);
		checkBox.setTextColor(0xffffffff);
		descParams = (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
		descParams.setMargins(fontSize * 1, 0, fontSize * 1, 0);
		checkBox.setLayoutParams(descParams);
		checkBox.setVisibility(View.VISIBLE);

		// クローズアイコン
		Bitmap iconImage = ((Avg) context).tstorage.loadImage("menu_help_close");
		imageWidth = iconImage.getWidth();
		imageHeight = iconImage.getHeight();
		int iconWidth = (int) (imageWidth * imageScale);
		int iconHeight = (int) (imageHeight * imageScale);
		// The close icon is inset from the top-right corner by an eighth of its scaled size.
		iconMT = iconHeight / 8;
		iconML = iconWidth / 8;

		closeIconImage = new ImageView(context);
		RelativeLayout.LayoutParams iconRPs = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconRPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconRPs.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		helpFrame.addView(closeIconImage, iconRPs);
		// その他関連の設定
		closeIconImage.setAdjustViewBounds(true);
		closeIconImage.setImageBitmap(iconImage);
		closeIconImage.setScaleType(ImageView.ScaleType.MATRIX);
		closeIconImage.setImageMatrix(matrix);
		closeIconImage.setVisibility(View.VISIBLE);
		iconParams = (ViewGroup.MarginLayoutParams) closeIconImage.getLayoutParams();
		iconParams.setMargins(0, iconMT, iconML, 0);
		iconParams.width = iconWidth;
		iconParams.height = iconHeight;
		closeIconImage.setLayoutParams(iconParams);
		// 最後にlistener登録
		closeIconImage.setOnTouchListener(onTouchListener);

		// Counters and phase are reset before the base frame gets the listener and is shown.
		tapcnt = 0;
		phase = PNone;

		// リスナーの設定
		helpBaseFrame.setOnTouchListener(onTouchListener);
		// Added last, so it lies above everything already in frameLayout.
		avg.frameLayout.addView(helpBaseFrame);
	}

	///
	/// helpers
	///
	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch is consumed so the game below gets none. Only ACTION_UP in PNone changes
			// state, so a second tap before tick handles the first is ignored and not counted.
			boolean returnValue = true;
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// タップ後の遷移
				if (phase == PNone) {
					// The same listener serves both views; v tells the close icon apart from the
					// backdrop.
					if (v == closeIconImage) {
						hideFrame();
						phase = PHide;
					} else {
						tapcnt++;
						if (tapcnt == 1)
							phase = PTap1;
						if (tapcnt == 2)
							phase = PTap2;
					}
				}
			}
			return returnValue;
		}
	};

	///
	/// ポスト判定ヘルプ画面のframe表示
	///
	public void showTap1Frame() {
		// なにもしない
	}

	///
	/// ポスト判定ヘルプ画面のframe表示
	///
	public void showTap2Frame() {
		helpIcon2Image.setVisibility(View.VISIBLE);
		description2Text.setVisibility(View.VISIBLE);
	}

	///
	/// ヘルププロセスの破棄準備(unavailableフラグの記録、フレーム取り外し、非表示化)
	///
	public void hideFrame() {
		Avg avg = (Avg) context;
		// The checkbox state is written either way, so unchecking it clears an earlier opt-out.
		unavailableFlag = checkBox.isChecked();
		save();
		// Taking the base frame off the activity layout is what removes the overlay from the
		// screen.
		avg.frameLayout.removeView(helpBaseFrame);
		helpBaseFrame.removeView(helpIcon1Image);
		helpBaseFrame.removeView(helpIcon2Image);
		helpTitleText.setVisibility(View.GONE);
		helpIcon1Image.setVisibility(View.GONE);
		description1Text.setVisibility(View.GONE);
		helpIcon2Image.setVisibility(View.GONE);
		description2Text.setVisibility(View.GONE);
	}

	///
	/// ビュー関連の破棄
	///
	public void destroyFrame() {
		// layouts
		helpTitleText = null;
		helpIcon1Image = null;
		helpIcon2Image = null;
		description1Text = null;
		description2Text = null;
		checkBox = null;
		closeIconImage = null;
	}

	///
	/// save and load methods
	///
	private void save() {
		SharedPreferences preferences = context.getSharedPreferences(PreferencesName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PreferencesKey, unavailableFlag);
		// commit writes synchronously before hideFrame goes on.
		editor.commit();
	}

	private void load() {
		SharedPreferences preferences = context.getSharedPreferences(PreferencesName,
				Context.MODE_PRIVATE);
		unavailableFlag = preferences.getBoolean(PreferencesKey, false);
	}
}
