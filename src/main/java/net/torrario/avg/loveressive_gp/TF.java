package net.torrario.avg.loveressive_gp;

/**
 * スクリプト用の文字列処理
 */
public class TF {
	public static int strToInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float strToFloat(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// スペースとタブを飛ばした位置
	public static int skipSpace(String str, int i) {
		while (i < str.length() && (str.charAt(i) == ' ' || str.charAt(i) == '\t'))
			i++;
		return i;
	}

	// 声の名前を '`' でつなぐ（空の名前はつながない）
	public static String joinVoice(String voice, String added) {
		if (added == null || added.length() == 0)
			return voice;
		return voice == null || voice.length() == 0 ? added : voice + "`" + added;
	}

	// 単語の後のスペースかタブの位置
	public static int skipWord(String str, int i) {
		while (i < str.length() && str.charAt(i) != ' ' && str.charAt(i) != '\t')
			i++;
		return i;
	}
}
