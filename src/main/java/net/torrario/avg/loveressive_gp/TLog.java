/*
 * Keeps a backlog of message lines with optional voice clips and shows it as a full-surface
 * overlay list attached to an AbsoluteLayout. Text enters through add or addplus into an adapter
 * that holds at most 100 entries. show attaches the overlay, and tick advances a phase so the
 * slide-down animation starts on the second tick after show; rows accept taps only after that
 * animation ends. A tapped row's voice string is split on backquotes: the first clip plays at
 * once, and tick plays each later clip once the player is no longer playing a voice. hide slides
 * the panel back up, and its animation end detaches the panel and clears key state.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TLog {
	/**
	 * One backlog entry; a null or empty voice means the row has no clip, and otherwise voice may
	 * hold several clip names joined by backquotes, which the click listener splits.
	 */
	public class Log {
		private String message;
		private String voice;

		public Log(String m, String v) {
			message = m;
			voice = v;
		}

		public String getMessage() {
			return message;
		}

		public String getVoice() {
			return voice;
		}
	}

	/**
	 * Supplies rows to the list view; addplusItem edits the last entry's fields in place instead
	 * of adding a row.
	 */
	private class ListLogAdapter extends BaseAdapter {
		private Context context;

		private List<Log> list;
		private Bitmap speakerimage;

		public ListLogAdapter(Context c) {
			context = c;
			list = new ArrayList<Log>();
			BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
			bitmapoptions.inScaled = false;
			bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			speakerimage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.speaker, bitmapoptions);
			// The factor passed is pixel density divided by 1.5, so density 1.5 gives 1.0 and
			// density 3.0 gives 2.0.
			speakerimage = TCanvas
					.scalingBitmap(speakerimage, TCanvas.getPixelDensity(c)
							/ 1.5f);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are clickable only in PhaseTick, after the show animation has ended and before
			// hide starts, and only when the entry has a voice, so rows without a clip never
			// react.
			if (phase != PhaseTick) {
				return false;
			}
			Log item = (Log) getItem(position);
			if (item.getVoice() == null || item.getVoice().length() == 0) {
				return false;
			}
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log item = (Log) getItem(position);

			ViewHolder holder;
			// The row views are built once per recycled view, and the holder is kept in the tag,
			// so a reused row is only rebound below. The cast of context to Avg requires the
			// adapter to be created from an Avg.
			if (convertView == null) {
				LinearLayout view = new LinearLayout(context);
				view.setOrientation(LinearLayout.HORIZONTAL);
				convertView = view;

				holder = new ViewHolder();
				holder.tvMessage = new ExTextView(context);
				holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.tvMessage.setPadding(padding * 2, padding, 0,
						padding);
				holder.tvMessage.setTextSize(fontsize);
				holder.tvMessage.setTextColor(LogFontColor);
				holder.tvMessage.setTypeface(((Avg) context).typeface);
				view.addView(holder.tvMessage);

				holder.ivVoice = new ImageView(context);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				holder.ivVoice.setLayoutParams(p);
				holder.ivVoice.setPadding(0, padding,
						padding * 2, padding);
				holder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
				view.addView(holder.ivVoice);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The icon is reset on every bind, so a recycled row that had a clip does not keep its
			// speaker image.
			if (item.getVoice() != null && item.getVoice().length() != 0) {
				holder.ivVoice.setImageBitmap(speakerimage);
			} else {
				holder.ivVoice.setImageBitmap(null);
			}
			holder.tvMessage.setExText(item.getMessage());

			return convertView;
		}

		public void addItem(String message, String voice) {
			// At 100 entries the oldest is dropped before the append, so the count stays at 100.
			if (getCount() >= 100) {
				list.remove(0);
			}
			list.add(new Log(message, voice));
		}

		/**
		 * Appends to the last entry's text and joins its voice names, so the list must not be
		 * empty: with no entries get(-1) throws IndexOutOfBoundsException. No notify is sent here;
		 * the list view shows the change on a later notifyDataSetChanged, such as the ones in
		 * show1 and hide.
		 */
		public void addplusItem(String message, String voice) {
			int index = list.size() - 1;
			Log item = list.get(index);
			item.message += message;
			item.voice = TF.joinVoice(item.voice, voice);
			list.set(index, item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public void clearItem() {
			list.clear();
		}
	}

	private static class ViewHolder {
		ExTextView tvMessage;
		ImageView ivVoice;
	}

	// メンバ変数
	private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log item = (Log) parent.getItemAtPosition(position);
			String voice = item.getVoice();

			// Each tap restarts the queue: the first clip plays here and leaves the index at 1,
			// and tick plays the rest one at a time.
			voiceListIndex = 0;
			if (voice != null) {
				voiceList = voice.split("`");
				if (voiceList.length > 0) {
					playVoice(voiceList[voiceListIndex++]);
				}
			}
		}
	};

	/**
	 * Phase order: show sets Show, tick moves it to Show1 and then calls show1 and waits in
	 * ShowWait, the animation end sets Tick, hide sets HideWait, and the hide animation end
	 * returns to None.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	/**
	 * An alpha byte of 0xC0 (192 of 255) makes the black background about 75 percent opaque.
	 */
	private static final int LogBackgroundColor = 0xC0000000;
	private static final int LogFontSize = 12;
	private static final int LogFontColor = 0xFFE0E0E0;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private float fontsize = LogFontSize;
	private int padding = 8;
	private LinearLayout layout;
	private ListView listView;
	private Button button;
	private ListLogAdapter listLogAdapter;

	private boolean isAnime;
	private boolean visible;
	private int phase;
	private String[] voiceList;
	private int voiceListIndex;

	public TLog(Context context, AbsoluteLayout absoluteLayout,
			TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		// Example: magnification 2 and density 1.5 give 12 × 2 × 1.5 / 1.5 = 24 for the font size
		// and 16 for the padding; the int casts drop any fraction.
		fontsize = (int) ((LogFontSize * tScreenStatus.magnification)
				* 1.5f / tScreenStatus.density);
		padding = (int) ((8f * tScreenStatus.magnification)
				* 1.5f / tScreenStatus.density);
		int ButtonHeight = 48;
		// The button is 48 high unless pixel density is at least 2; at density 3.0 it is 96. Its
		// width keeps an 80:48 ratio, so 48 high gives 80 wide and 96 high gives 160 wide.
		if (TCanvas.getPixelDensity(context) >= 2) {
			ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
		}
		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
				tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);

		listLogAdapter = new ListLogAdapter(context);

		listView = new ListView(context);
		// The list gets the surface height minus the button height, leaving room for the close bar
		// below it.
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight
						- ButtonHeight, tScreenStatus.left, tScreenStatus.top));
		listView.setAdapter(listLogAdapter);
		listLogAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setSelector(new PaintDrawable(Color.GRAY));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);

		LinearLayout l = new LinearLayout(context);
		l.setGravity(Gravity.CENTER);
		l.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
		l.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		button.setWidth((int) (80 * (ButtonHeight / 48f)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Taps during either animation are ignored, so hide cannot start while a show or
				// hide animation is still running.
				if (!isAnime) {
					hide();
				}
			}
		});
		l.addView(button);

		layout.addView(listView);
		layout.addView(l);
		// The panel stays invisible until the show animation's start callback makes it visible.
		layout.setVisibility(View.INVISIBLE);

		phase = PhaseNone;
		isAnime = false;
		visible = false;
	}

	public void add(String message, String voice) {
		// A single leading '@' is removed. message must be non-empty, since charAt(0) on an empty
		// string throws StringIndexOutOfBoundsException.
		if (message.charAt(0) == '@') {
			message = message.substring(1);
		}
		listLogAdapter.addItem(message, voice);
		listLogAdapter.notifyDataSetChanged();
	}

	public void clear() {
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}

	public void addplus(String message, String voice) {
		listLogAdapter.addplusItem(message, voice);
	}

	/**
	 * Adds the panel to the parent layout. Calling show again before hide's animation end has
	 * removed it would add a view that already has a parent, which ViewGroup rejects. Any queued
	 * voices from an earlier tap are dropped.
	 */
	public void show() {
		visible = true;
		absoluteLayout.addView(layout);
		voiceList = null;
		voiceListIndex = 0;
		phase = PhaseShow;
	}

	/**
	 * getHeight() reads the laid-out height, which is zero until a layout pass has run after show
	 * attached the view; tick calls this method two ticks after show.
	 */
	public void show1() {
		TranslateAnimation translate = new TranslateAnimation(0, 0,
				-layout.getHeight(), 0);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Jumps to the end of the list so the newest entries are in view when the panel
				// appears.
				listView.setSelection(listView.getCount());
				layout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}
		});
		layout.setAnimation(translate);
		isAnime = true;

		listLogAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * The phase becomes HideWait at once, so rows turn unclickable and tick stops advancing the
	 * voice queue during the slide-up. The end callback detaches the panel, discards the key state
	 * held by tKey, and resets phase and flags so show can be called again.
	 */
	public void hide() {
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
				-layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				absoluteLayout.removeView(layout);

				((Avg) context).tKey.clear();
				((Avg) context).tKey.clearKeyCode();

				phase = PhaseNone;
				isAnime = false;
				visible = false;
			}
		});
		layout.setAnimation(translate);
		isAnime = true;
		phase = PhaseHideWait;

		listLogAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	public void setVisible(boolean visible) {
		if (visible) {
			show();
		} else {
			hide();
		}
	}

	public boolean getVisible() {
		return visible;

	}

	/**
	 * Returns false only in PhaseNone and true in every other phase, including the waits while an
	 * animation runs.
	 */
	public boolean tick() {
		switch (phase) {
		case PhaseShow:
			phase = PhaseShow1;
			break;

		case PhaseShow1:
			show1();
			phase = PhaseShowWait;
			break;

		case PhaseShowWait:
			break;

		case PhaseTick:
			// At most one clip starts per tick, and only when no voice is playing, so clips from
			// one row play one after another.
			if (!((Avg) context).tmediaplayer.isPlayingVoice()) {
				if (voiceList != null && voiceListIndex < voiceList.length) {
					playVoice(voiceList[voiceListIndex++]);
				}
			}
			break;

		case PhaseHideWait:
			break;

		case PhaseNone:
			return false;

		default:
			break;
		}
		return true;
	}

	private void playVoice(String file) {
		((Avg) context).tmediaplayer.playVoice(file);
	}
}
