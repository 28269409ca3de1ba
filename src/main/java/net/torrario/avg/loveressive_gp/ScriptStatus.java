/*
 * Holds a script position as two names and a counter. It can be serialized directly or turned into
 * a comma-separated save string and read back from one.
 */
package net.torrario.avg.loveressive_gp;

import java.io.Serializable;

class ScriptStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	String name;
	String name2;
	int counter;
	public void setName(String name){
		try{
			// Keeps only the base name, so "data/scene01.txt" becomes "scene01". With no '.', or a
			// '.' before the last '/', substring throws and the whole argument is stored.
			this.name=name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
		}catch(StringIndexOutOfBoundsException e){
			this.name=name;
		}
	}
	public String getName(){
		return this.name;
	}
	public void setName2(String name){
		try{
			this.name2=name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
		}catch(StringIndexOutOfBoundsException e){
			this.name2=name;
		}
	}
	public String getName2(){
		return this.name2;
	}
	public void setCounter(int counter){
		this.counter=counter;
	}
	public int getCounter(){
		return this.counter;
	}
	public void setSaveString(String str){
		// The format is name,name2,counter, where a null name is written and read as the text
		// "null". Input that does not split into exactly three parts leaves every field unchanged.
		String[] param=str.split(",");
		if(param.length==3){
			this.name=param[0].equals("null")?null:param[0];
			this.name2=param[1].equals("null")?null:param[1];
			// The two names are already assigned if this parse throws NumberFormatException.
			this.counter=Integer.parseInt(param[2]);
		}
	}
	public String getSaveString(){
		return this.name+","+this.name2+","+this.counter;
	}
}
