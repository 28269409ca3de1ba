package net.torrario.avg.loveressive_gp;

public class Settings {
	public final boolean adultMode = false;
	public final boolean fileExtIsImg = true;
	public final int localFlagSize = 100;
	public final int scriptLoadType = 0;
	public final int staffRollColor = 0xffffffff;
}
