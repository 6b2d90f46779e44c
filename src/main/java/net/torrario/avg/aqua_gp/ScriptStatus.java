/*
 * Serializable, cloneable record of a script position: two names and a counter, which can also be
 * stored as a "name,name2,counter" string. The setters keep only the base file name.
 */
package net.torrario.avg.aqua_gp;

import java.io.Serializable;

class ScriptStatus implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	String name;
	String name2;
	int counter;
	
	public ScriptStatus clone() {
		try {
			return (ScriptStatus)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	public void setName(String name) {
		// From "scr/op01.txt" this keeps "op01"; a name with no '.' makes substring throw and is
		// stored unchanged.
		try {
			this.name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name = name;
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName2(String name2) {
		try {
			this.name2 = name2.substring(name2.lastIndexOf('/') + 1, name2.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name2 = name2;
		}
	}
	
	public String getName2() {
		return this.name2;
	}
	
	public void setCounter(int counter) {
		this.counter = counter;
	}
	
	public int getCounter() {
		return this.counter;
	}
	
	public void setSaveString(String saveString) {
		// The string "null" is restored as null; a string that does not have exactly three parts
		// leaves every field unchanged.
		String[] part = saveString.split(",");
		if(part.length == 3) {
			name = part[0].equals("null") ? null : part[0];
			name2 = part[1].equals("null") ? null : part[1];
			counter = Integer.parseInt(part[2]);
		}
	}
	
	public String getSaveString() {
		return name + "," + name2 + "," + counter;
	}
}
