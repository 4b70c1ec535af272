/*
 * Turns one HTML row into a sorted key/value map. Each td with a headers attribute stores its
 * trimmed text under that header name. The "ricevuta" cell is the exception: it gives "url" from
 * its first anchor's href and "statoric" from its first image's src.
 */
package Isa;

import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;

public class RPrecalcolati
{
private TreeMap<String,String> precalcolati=new TreeMap<String,String>();

public RPrecalcolati(Element e)
  {
  List<Element> tds=e.getAllElements("td");
  for(Element td:tds)
    {
    if(td.getAttributeValue("headers")==null)continue;
    if(td.getAttributeValue("headers").equalsIgnoreCase("ricevuta"))
      {
      Element anchor=td.getFirstElement("a");
     
      if(anchor!=null && anchor.getAttributeValue("href")!=null)precalcolati.put("url",anchor.getAttributeValue("href"));
      Element img=td.getFirstElement("img");
      if(img==null)
        {
        precalcolati.put("statoric","-1");
        continue;
        }
      String imgs=img.getAttributeValue("src");
      if(imgs==null)
        {
        precalcolati.put("statoric","-1");
        continue;
        }
      // The three known image paths, compared ignoring case, map to "0", "1" and "2". A missing
      // img, a missing src or any other path gives "-1".
      if(imgs.equalsIgnoreCase("/img/ready.gif"))
        {
        precalcolati.put("statoric","0");
        continue;
        }  
      
      if(imgs.equalsIgnoreCase("/img/downlded.gif"))
        {
        precalcolati.put("statoric","1");
        continue;
        }  
      
      if(imgs.equalsIgnoreCase("/img/notready.gif"))
        {
        precalcolati.put("statoric","2");
        continue;
        } 
      
      precalcolati.put("statoric","-1");
      continue;  
      }
    
    // A repeated header overwrites the earlier value.
    precalcolati.put(td.getAttributeValue("headers"),td.getTextExtractor().toString().trim());
    }
  }

/**
 * Returns the live map, so changes made through it show up in get.
 */
public TreeMap<String,String> getPrecalcolati()
  {
  return precalcolati;
  }
 
public String get(String attr)
  {
  return precalcolati.get(attr);
  }

public void set(String att,String value)
  {
  precalcolati.put(att,value);
  }
}
