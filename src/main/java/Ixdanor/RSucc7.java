/*
 * Turns one HTML table row, parsed with Jericho, into a sorted map from field name to text. Each
 * td with a headers attribute becomes an entry keyed by that value, except the tipooperazione
 * cell. That cell yields the link href as "url" and a "stato" code picked from the class of its
 * first i element; get, set and the getter then share that one live map.
 */
package Ixdanor;

import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;

public class RSucc7 {
    /**
     * Keys keep the headers text as written, so get is case-sensitive even though the
     * tipooperazione test is not; a repeated header keeps the last cell.
     */
    private TreeMap<String, String> ixdanor7 = new TreeMap<>();
    

    public RSucc7(Element e) {
        List<Element> tds = e.getAllElements("td");
        for (Element td : tds) {
            if (td.getAttributeValue("headers") == null) {
                continue;
            }
            if (td.getAttributeValue("headers").equalsIgnoreCase("tipooperazione")) {
                Element a = td.getFirstElement("a");
                if (a != null && a.getAttributeValue("href") != null) {
                    ixdanor7.put("url", a.getAttributeValue("href"));
                }
                Element i = td.getFirstElement("i");
                if (i == null) {
                     ixdanor7.put("stato", "-1");
                    continue;
                }
                String classe = i.getAttributeValue("class");
                if(classe == null){ 
                    ixdanor7.put("stato", "-1");
                    continue;
                }
                classe = classe.toLowerCase();
                // fa-folder-open must be tested before fa-folder, because contains("fa-folder") is
                // also true for "fa-folder-open" and would map an available pdf to 0.
                if (classe.contains("fa-folder-open")) { //pdf disponibile
                    ixdanor7.put("stato", "1");
                } else if (classe.contains("fa-folder")) { // pdf non disponibile
                    ixdanor7.put("stato", "0");
                } else if (classe.contains("fa-external-link-square")) { // glifo disponibile
                    ixdanor7.put("stato", "2");
                } else if (classe.contains("fa-clock-o")) { // glifo non ancora disponibile
                    ixdanor7.put("stato", "3");
                } else {
                    // codice errore strano
                    ixdanor7.put("stato", "-1");
                }

            } else {
                ixdanor7.put(td.getAttributeValue("headers"), td.getTextExtractor().toString().trim());
            }
        }
    }

    

    /**
     * @return the ixdanor7
     */
    public TreeMap<String, String> getIxdanor7() {
        return ixdanor7;
    }

    public String get(String attr){
        return ixdanor7.get(attr);
    }
    
    public void set(String att, String value){
        ixdanor7.put(att, value);
    }

}
