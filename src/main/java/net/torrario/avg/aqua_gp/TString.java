/*
 * Splits a message script into display characters one at a time, decoding backslash commands for
 * newline, colour, wait, forced click and numbered extra glyphs, and giving each character a
 * horizontal pitch. The constructors strip a leading '@' into the center flag and then, through
 * makeNameWidth, consume an optional 【name】 line so that later playback starts after it.
 * getCharacter is the only reader that moves the cursor; getString, makeNameWidth and
 * makeStringWidth all drive it, and makeStringWidth puts the cursor back afterwards. Every call
 * hands out one shared, mutable TCharacter.
 */
package net.torrario.avg.aqua_gp;

import android.graphics.Paint;

///
///テキスト 
///
public class TString {
	private String string;		//メッセージ文字列
	private int fontsize;		//フォントサイズ
	private int pitchsizeAd;	//連続する文字列の間を空ける追加幅
	/**
	 * Next unread position in string; getCharacter and getParam advance it, and escape state
	 * carries over between calls.
	 */
	private int stringIndex;	//メッセージの種文字インデックス
	public int stringWidth;		//文字列の横幅
	private TCharacter character;	//文字列
	private int defaultColor;	//文字のデフォルト色
	public boolean center;		//画面の中心に表示する
	private char escape;		//エスケープ
	/**
	 * Position just past the name line, or 0 when there is none; resetStringIndex rewinds to here.
	 */
	private int startIndex;		//開始種文字インデックス
	private String name;		//名前を作る
	private int nameWidth;		//名前の横幅

	private static final int DefaultColor = 0xffffffff;	//白色

	///
	///コンストラクタ
	///
	/// @param string メッセージ文字列
	/// @param fontsize フォントサイズ
	/// @param pitchsizeAd 文字表示ずらし調整用
	/// @param paint パイント
	///
	TString(String string, int fontsize, int pitchsizeAd, Paint paint) {
		// The empty check keeps charAt(0) from throwing; a leading '@' is removed from the text
		// and only turns on center.
		if (string.length() > 0 && string.charAt(0) == '@') {
			this.string = string.substring(1);
			center = true;
		} else {
			this.string = string;
			center = false;
		}
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();

		defaultColor = DefaultColor;
		character.color = DefaultColor;
		character.wait = 0;
		character.isName = false;

		this.fontsize = fontsize;
		this.pitchsizeAd = 0;

		// name must be "" and the cursor and escape reset before makeNameWidth runs, since it
		// reads through getCharacter and appends to name.
		this.name = "";
		this.nameWidth = makeNameWidth(paint);
	}

	///
	///コンストラクタ
	///
	/// @param string メッセージ文字列
	/// @param defaultColor 共通文字色
	/// @param fontsize フォントサイズ
	/// @param pitchsizeAd 文字表示ずらし調整用
	/// @param paint ペイント
	///
	TString(String string, int defaultColor, int fontsize, int pitchsizeAd, Paint paint) {
		if (string.length() > 0 && string.charAt(0) == '@') {
			this.string = string.substring(1);
			center = true;
		} else {
			this.string = string;
			center = false;
		}
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();

		this.defaultColor = defaultColor;
		character.color = defaultColor;
		character.wait = 0;
		character.isName = false;

		this.fontsize = fontsize;
		this.pitchsizeAd = 0;

		this.name = "";
		this.nameWidth = makeNameWidth(paint);
	}

	///
	///メッセージ文字列インデックスの復帰
	///
	public void resetStringIndex() {
		// Rewinds to just after the name line and restores the default colour; wait and isName
		// keep their current values.
		stringIndex = startIndex;
		character.color = defaultColor;
	}

	///
	///メッセージ文字列インデックスの初期化
	///
	public void setDefaultStringIndex() {
		// Rewinds to the very start, so the name line is read again; colour is not reset.
		stringIndex = 0;
	}

	///
	///次の文字を取得する
	///
	/// @param paint ペイント
	///
	public TCharacter getCharacter(Paint paint) {
		// Returns the same TCharacter object on each call, so its fields must be read before the
		// next call; null once the text is used up.
		if (string == null || stringIndex >= string.length()) {
			return null;
		}

		character.excharacter = "";
		while (stringIndex < string.length()) {
			character.character = string.charAt(stringIndex);
			if (escape == 0) {
				if (character.character == '\\') {
					escape = character.character;
					stringIndex++;
					continue;
				} else {
					stringIndex++;
					break;
				}
			} else if (character.character == 'n') {
				character.character = '\n';
				escape = 0;
				stringIndex++;
				break;
			} else if (character.character == 'c') {
				// getParam leaves stringIndex after the number, so there is no increment; continue
				// makes the command yield no character of its own, and the next character is
				// returned with the new colour or wait. If the text ends right after the command,
				// character 0 with pitch 0 is returned.
				character.color = getParam();
				character.character = 0;
				escape = 0;
				continue;
			} else if (character.character == 'w') {
				character.wait = getParam();
				character.character = 0;
				escape = 0;
				continue;
			} else if (character.character == 'f') {
				character.wait = -2; // force click
				character.character = 0;
				escape = 0;
				stringIndex++;
				continue;
			} else if (character.character >= '0' && character.character <= '9') {
				// getParam reads from stringIndex + 1, so the cursor steps back onto the backslash
				// first. For "\7a" the parsed number is zero-padded to three digits (a value of 7
				// gives "exch007"), and the decrement and increment around it cancel, leaving the
				// cursor on 'a'.
				--stringIndex;
				character.excharacter = "exch" + String.format("%03d", getParam());
				--stringIndex;
				character.character = 0x5916;
				escape = 0;
				stringIndex++;
				break;
			} else if (character.character == 'h') {
				character.character = 0x2665;
				escape = 0;
				stringIndex++;
				break;
			} else {
				// Any other letter is returned literally, so a doubled backslash yields one
				// backslash.
				escape = 0;
				stringIndex++;
				break;
			}
		}

		// Control codes, including newline and the 0 left by commands, take no width. A half-width
		// character is measured with paint at stringIndex - 1, the character just consumed;
		// without paint it takes half the font size, and anything else takes the full size. With
		// fontsize 24 and no paint, that is 12 versus 24.
		if (character.character < 0x20)
			character.pitch = 0;
		else if (TF.isHankaku(character.character)) {	//半角だったら
			if (paint != null) {
				//paintを用いてピッチを求める
				character.pitch = (int)paint.measureText(string, stringIndex - 1, stringIndex)
						+ pitchsizeAd;
			} else {
				character.pitch = fontsize / 2 + pitchsizeAd;
			}
		} else
			character.pitch = fontsize + pitchsizeAd;

		// isName stays set across calls until a closing bracket, because the TCharacter is shared.
		if (character.character == '\u3010') //【
			character.isName = true;
		else if (character.character == '\u3011') //】
			character.isName = false;

		return character;
	}

	///
	///メッセージ文字列取得
	///
	/// @return メッセージ文字列
	///
	public String getString() {
		// Drains the text to the end and leaves the cursor there.
		String string = "";
		while (true) {
			TCharacter c = getCharacter(null);
			if (c == null) {
				break;
			}
			string += c.character;
		}
		return string;
	}

	///
	///メッセージ文字列テキスト取得
	///
	/// @return メッセージ文字列テキスト
	///
	public String getStringtext() {
		return string;
	}

	///
	///名前を作る
	///
	/// @param paint ペイント
	/// @return nameWidth
	///
	public int makeNameWidth(Paint paint) {
		// When the first character is 【, pitches are summed up to the first newline, brackets
		// included, and name collects everything except the brackets. The newline is consumed but
		// not counted. With no paint and fontsize 20, "【AB】\n" gives 20+10+10+20 = 60 if A and B
		// count as half-width.
		if(string != null){
			int nameWidth = 0;
			TCharacter c = getCharacter(paint);
			if (c != null && c.character == '\u3010') { //【
				while (true) {
					if (c.character == '\n') break;
					nameWidth += c.pitch;
					if(c.character != '\u3010' && c.character != '\u3011') {
						name = name + c.character;
					}
					c = getCharacter(paint);
					if (c == null) break;
				}
			}
			else {
				// The probe consumed the first character, so the cursor goes back to 0.
				stringIndex = 0;	//インデックスを初期化
			}

			//名前の終了インデックスを保存
			startIndex = stringIndex;
			
			return nameWidth;
		}
		
		return 0;
	}

	///
	///名前の横幅の取得
	///
	/// @param emoji true なら2文字分の幅を差し引く
	/// @return nameWidth 名前の横幅
	///
	public int getNameWidth(boolean emoji){
		int fontWidth;
		if(emoji){
			fontWidth = fontsize * 2;
		}
		else {
			fontWidth = 0;
		}
		
		// With emoji, two font widths come off: nameWidth 120 and fontsize 24 give 72.
		return nameWidth - fontWidth;
	}

	///
	///エスケープコードにつづく数値を取得
	///
	private int getParam() {
		// Called with stringIndex on the command letter, so the number starts one place later. The
		// hex branch takes "0x" plus up to 8 hex digits, and that substring, prefix included, goes
		// to TF.strToInt. For "\c255x" with 'c' at 1, the scan stops at index 5, parses "255" and
		// leaves the cursor on 'x'.
		int mi = stringIndex + 1;
		// 16進エスケープに対応
		if (string.length() >= mi + 2
				&& string.charAt(stringIndex + 1) == '0'
				&& string.charAt(stringIndex + 2) == 'x') {
			int i = 0;
			mi += 2;
			for (; i < 8 && mi < string.length(); mi++, i++) {
				char t = string.charAt(mi);
				if (!((t >= '0' && t <= '9') || (t >= 'A' && t <= 'F') || (t >= 'a' && t <= 'f'))) {
					break;
				}
			}
		} else {
			for (; mi < string.length(); mi++) {
				char t = string.charAt(mi);
				if (t < '0' || t > '9') {
					break;
				}
			}
		}
		int ret = 0;
		if (mi <= string.length()) {
			ret = TF.strToInt(string.substring(stringIndex + 1, mi));
		}

		stringIndex = mi;
		return ret;
	}
	
	///
	///メッセージ名取得
	///
	/// @return 会話メッセージの名前
	///
	public String getName(){
		return name;
	}

	///
	///メッセージ横幅計測
	///
	/// @param paint ペイント
	///
	public void makeStringWidth(Paint paint) {
		// Measures from the cursor to the next newline or the end, then restores the cursor and
		// colour so playback is not advanced; wait and isName are not restored.
		int ti = stringIndex;
		int tcolor = character.color;
		stringWidth = 0;
		while (true) {
			TCharacter c = getCharacter(paint);
			if (c != null) {
				if (c.character == '\n')
					break;
				stringWidth += c.pitch;
			} else
				break;
		}
		stringIndex = ti;

		character.color = tcolor;
	}
}
