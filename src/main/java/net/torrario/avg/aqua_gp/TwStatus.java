/*
 * Holds a name and a text string as public fields.
 */
package net.torrario.avg.aqua_gp;

class TwStatus {
  public String name = null;
  public String text = null;
  
  public TwStatus(String n, String t) {
    name = n;
    text = t;
  }
}
