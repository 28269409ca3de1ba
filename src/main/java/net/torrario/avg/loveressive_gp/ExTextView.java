package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.widget.TextView;

public class ExTextView extends TextView {
	public ExTextView(Context context) {
		super(context);
	}

	public void setExText(String text) {
		setText(text);
	}
}
