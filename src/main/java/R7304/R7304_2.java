package R7304;

import net.htmlparser.jericho.Element;

import Isa.RPrecalcolati;

/**
 * One row of the 730/4 table, read as RPrecalcolati reads it.
 */
public class R7304_2 extends RPrecalcolati
{
public R7304_2(Element e)
  {
  super(e);
  }
}
