/*
 * Holds one feed entry's sender name and text, which may contain HTML.
 */
package net.torrario.avg.loveressive_gp;

class TwStatus {
  public String name;
  public String text;

  public TwStatus(String name,String text){
    this.name=name;
    this.text=text;
  }

}
