package net.torrario.avg.loveressive_gp;

/**
 * デバッグ表示の文字列。Avg は tDebug を null のままにする。
 */
public class TDebug {
	public String debugString;
	public String debugStatusText;
}
