/*
 * Runs an in-game message feed: a corner button opens a panel that slides in from the right and
 * lists entries from the script data, and hide slides it back out. The panel views are built
 * lazily by initialize when show is called. When the hide animation ends they are removed and
 * initFlag is reset, so the next show rebuilds them. The flags visible, animeShow and animeHide
 * are shared with the animation callbacks. addTweet and clearTweet edit the same list that
 * ListAdapter reads live. createButton runs from the constructor, so the button and the update
 * badge exist before showButton or setUp are called.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

//つぶやき用クラス
public class TTsubuyakki {
  private Avg avg;
  /**
   * Set true when the show animation starts and false only when the hide animation ends.
   */
  private boolean visible;
  private boolean animeShow;
  private boolean animeHide;
  /**
   * True while the panel views exist inside avg.absoluteLayout.
   */
  private boolean initFlag;
  private ListAdapter listAdapter;
  private ListView listView;
  private AbsoluteLayout layout;
  private Button button;
  private AbsoluteLayout layoutUp;
  /**
   * One alpha animation from 1 to 0, shared by showButton and setUp.
   */
  private AlphaAnimation alpha;
  
  TTsubuyakki(Context context){
    // The context must be an Avg instance, or this cast throws ClassCastException.
    avg=(Avg)context;
    initFlag=false;
    visible=false;
    animeShow=false;
    animeHide=false;
    
    //ボタンの生成
    createButton();
  }

  //viewの生成
  private void initialize(){
    // This guard stops repeated show calls from adding a second panel while one is already built.
    if(!initFlag){
      // Sizes scale from a 315 by 432 base. With magnification 2.0 the panel is 630 by 864, and x
      // is left plus surfaceWidth minus 630 minus 40, so the panel sits 40 px in from the right
      // edge.
      int capx=(int)(315*avg.tScreenStatus.magnification);
      int capy=(int)(432*avg.tScreenStatus.magnification);
      int capxx=(int)(avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth-capx-20*avg.tScreenStatus.magnification);
      int capyy=avg.tScreenStatus.top;
      // The list is inset 7 and 39 base units inside the cover image.
      int posx=(int)(  7*avg.tScreenStatus.magnification);
      int posy=(int)( 39*avg.tScreenStatus.magnification);
      int sizx=(int)(301*avg.tScreenStatus.magnification);
      int sizy=(int)(376*avg.tScreenStatus.magnification);
      layout=new AbsoluteLayout(avg);
      layout.setLayoutParams(new LayoutParams(capx,capy,capxx,capyy));
      
      listAdapter=new ListAdapter(avg);
      listView=new ListView(avg);
      listView.setLayoutParams(new LayoutParams(sizx,sizy,posx,posy));
      listView.setAdapter(listAdapter);
      listView.setBackgroundColor(Color.WHITE);
      listView.setCacheColorHint(Color.TRANSPARENT);
      listView.setFadingEdgeLength(0);
      listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
      
      ImageView imageView=new ImageView(avg);
      imageView.setLayoutParams(new LayoutParams(capx,capy,0,0));
      imageView.setImageResource(R.drawable.tweetcover);
      
      layout.addView(listView);
      // The cover is added after the list, so it draws over it.
      layout.addView(imageView);
      
      avg.absoluteLayout.addView(layout);
      // The panel starts invisible and becomes visible in onAnimationStart, so it is not seen
      // before it starts to slide.
      layout.setVisibility(View.INVISIBLE);
      initFlag=true;
    }
  }

  public void show(){
    initialize();
    //アニメーション
    TranslateAnimation translate=
      new TranslateAnimation(avg.tScreenStatus.surfaceWidth,0,0,0);
    translate.setDuration(400);
    // Fill-after keeps the panel at its end position once the animation is done.
    translate.setFillAfter(true);
    translate.setFillEnabled(true);
    translate.setAnimationListener(new Animation.AnimationListener(){
      public void onAnimationEnd(Animation anime){
        // The list refreshes again once the panel settles.
        listAdapter.notifyDataSetChanged();
        animeShow=false;
      }
      public void onAnimationRepeat(Animation anime){;}
      public void onAnimationStart(Animation anime){
        layout.setVisibility(View.VISIBLE);
        visible=true;
      }
    });
    // setAnimation only attaches the animation, and it runs when the view is next drawn; the
    // invalidate below asks for that redraw.
    layout.setAnimation(translate);
    listAdapter.notifyDataSetChanged();
    avg.tCanvasDelta.invalidate();
    animeShow=true;
  }

  public void hide(){
    // Calls are ignored while a hide is already running or while the panel has not been shown.
    if(!animeHide && visible){
      //アニメーション
      TranslateAnimation translate=
        new TranslateAnimation(0,avg.tScreenStatus.surfaceWidth,0,0);
      translate.setDuration(400);
      translate.setFillAfter(true);
      translate.setFillEnabled(true);
      translate.setAnimationListener(new Animation.AnimationListener(){
        public void onAnimationEnd(Animation anime){
          // The panel is torn down fully, and resetting initFlag makes the next show rebuild it;
          // the tKey input is also cleared.
          layout.removeAllViews();
          avg.absoluteLayout.removeView(layout);
          avg.tKey.clear();
          avg.tKey.clearKeyCode();
          visible=false;
          animeHide=false;
          initFlag=false;
        }
        public void onAnimationRepeat(Animation anime){;}
        public void onAnimationStart(Animation anime){;}
      });
      layout.setAnimation(translate);

      listAdapter.notifyDataSetChanged();
      avg.tCanvasDelta.invalidate();
      animeHide=true;
    }
  }

  public boolean isVisible(){
    return visible;
  }

  public boolean isAnime(){
    // A non-short-circuit OR of two booleans, true while either slide is running.
    return (animeShow | animeHide);
  }

  public void clearTweet(){
    avg.localdata.script.getTwStatus().clear();
  }

  public void addTweet(String name,String text){
    List<TwStatus> list=avg.localdata.script.getTwStatus();
    // Colons become spaces, and each @ followed by lowercase letters is wrapped in a font tag. For
    // example, "hi @reo:yo" becomes "hi <font color=#30b83f>@reo</font> yo". The newest entry goes
    // to index 0.
    list.add(0,new TwStatus(name,text.replaceAll  (":"," ").
                                      replaceAll("(@[a-z]+)","<font color=#30b83f>$1</font>") ));
    // The oldest entries, at the end of the list, are dropped until 100 remain.
    while(list.size()>100){
      list.remove(list.size()-1);
    }
  }
  
  public void tick(){
    // Does nothing.
    ;
  }

  private class ListAdapter extends BaseAdapter {
    private Avg avg;
    public ListAdapter(Avg a){
      avg=a;
    }
    public int getCount(){
      // The count is read live from the shared list, so changes appear on the next
      // notifyDataSetChanged.
      return avg.localdata.script.getTwStatus().size();
    }
    public Object getItem(int position){
      return null;
    }
    public long getItemId(int position){
      return position;
    }
    public View getView(int position,View c,ViewGroup parent){
      ViewHolder holder;
      // The row view tree is built only when no recycled view is passed in; recycled rows reuse
      // the views stored in the tag.
      if(c==null){
        holder=new ViewHolder();
        int lpad=(int)(10*avg.tScreenStatus.magnification);
        int vpad=(int)(10*avg.tScreenStatus.magnification);
        int rpad=(int)(10*avg.tScreenStatus.magnification);
        int imsz=(int)(60*avg.tScreenStatus.magnification);
        holder.image=new ImageView(avg);
        holder.image.setPadding(lpad,vpad,rpad,vpad);
        holder.image.setLayoutParams(new LinearLayout.LayoutParams(imsz,imsz));
        holder.name=new TextView(avg);
        holder.name.setTextSize(9*avg.tScreenStatus.magnification);
        holder.name.setTextColor(Color.BLUE);
        holder.text=new TextView(avg);
        holder.text.setTextSize(9*avg.tScreenStatus.magnification);
        holder.text.setTextColor(Color.BLACK);
        LinearLayout layTop=new LinearLayout(avg);
        layTop.setOrientation(LinearLayout.HORIZONTAL);
        layTop.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout layLeft=new LinearLayout(avg);
        layLeft.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layRight=new LinearLayout(avg);
        int rpad2=(int)(4*avg.tScreenStatus.magnification);
        layRight.setPadding(0,0,rpad2,0);
        layRight.setOrientation(LinearLayout.VERTICAL);
        layRight.setGravity(Gravity.CENTER_HORIZONTAL);
        layRight.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT));
        layTop.addView(holder.image);
        layLeft.addView(holder.name);
        layRight.addView(holder.text);
        layTop.addView(layLeft);
        // layRight is nested inside layLeft, so the text sits under the name, to the right of the
        // icon.
        layLeft.addView(layRight);
        c=layTop;
        c.setTag(holder);
      }else{
        holder=(ViewHolder)c.getTag();
      }
  
      List<TwStatus> list=avg.localdata.script.getTwStatus();
      String name=list.get(position).name;
      String text=list.get(position).text;
      String mark="twicon5";
      // Known names pick an icon resource. For "system" the shown name is replaced with a fixed
      // label. Any other name keeps the twicon5 icon but shows an empty name and text.
      if(    "kotora".equals(name)){ mark="twicon0"; }
      else if("reo"   .equals(name)){ mark="twicon1"; }
      else if("ryo"   .equals(name)){ mark="twicon2"; }
      else if("mao"   .equals(name)){ mark="twicon3"; }
      else if("system".equals(name)){ mark="twicon4"; name="ツブヤッキー公式";}
      else { name=""; text=""; }

      holder.image.setImageBitmap(avg.tstorage.loadImage(mark));
      holder.name.setText(name);
      // Text may hold the font markup added in addTweet, so it is parsed as HTML.
      holder.text.setText(Html.fromHtml(text));

      return c;
    }
  }
  
  static class ViewHolder {
    ImageView image;
    TextView text;
    TextView name;
  }

  private void createButton(){
    int buttonSizeX=(int)(30*avg.tScreenStatus.magnification);
    int buttonSizeY=(int)(70*avg.tScreenStatus.magnification);
    // The button sits at the bottom right of the surface, inset 20 base units horizontally and 8
    // vertically.
    int buttonPosX =(int)(avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth-buttonSizeX-20*avg.tScreenStatus.magnification);
    int buttonPosY =(int)(avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight-buttonSizeY-8*avg.tScreenStatus.magnification);
    button=new Button(avg);
    button.setLayoutParams(
      new LayoutParams(buttonSizeX,buttonSizeY,buttonPosX,buttonPosY));
    button.setBackgroundResource(R.drawable.xml_tsubuyakki_button);
    button.setOnClickListener(new OnClickListener(){
      public void onClick(View v){
        // Clicks do nothing while the panel is shown. Otherwise skip and auto are turned off and
        // the icon mode is set to 0 before the panel opens.
        if(!isVisible()){
          avg.setSkipFlag(false);
          avg.setAutoFlag(false);
          avg.tCanvasDelta.setIconMode(0);
          show();
        }
      }
    });
    avg.absoluteLayout.addView(button);
    button.setVisibility(View.INVISIBLE);

    int buttonSizeUpX=(int)(30*avg.tScreenStatus.magnification);
    int buttonSizeUpY=(int)(16*avg.tScreenStatus.magnification);
    layoutUp=new AbsoluteLayout(avg);
    layoutUp.setLayoutParams(
      new LayoutParams(buttonSizeUpX,buttonSizeUpY,buttonPosX,buttonPosY-buttonSizeUpY));
    layoutUp.setBackgroundResource(R.drawable.tweetupdate);
    avg.absoluteLayout.addView(layoutUp);
    layoutUp.setVisibility(View.INVISIBLE);

    alpha=new AlphaAnimation(1,0);
    // Fill-after holds the badge at alpha 0 after the fade.
    alpha.setFillAfter(true);
    alpha.setFillEnabled(true);
  }

  //ボタン制御系
  public void showButton(boolean disp){
    button.setVisibility(disp?View.VISIBLE:View.INVISIBLE);
    //アップデート表示リセット
    if(!disp){
      // A zero duration jumps the badge straight to its faded end state.
      alpha.setDuration(0);
      layoutUp.startAnimation(alpha);
    }
  }
  public void setUp(){
    // The badge animation runs only while the button is visible.
    if(button.getVisibility()==View.VISIBLE){
      alpha.setDuration(1000);
      layoutUp.startAnimation(alpha);
    }
  }

}
