package Pre730;

import net.htmlparser.jericho.Element;

import Isa.RPrecalcolati;

/**
 * One row of the 730 table, read as RPrecalcolati reads it.
 */
public class Precomp730 extends RPrecalcolati
{
public Precomp730(Element e)
  {
  super(e);
  }
}
