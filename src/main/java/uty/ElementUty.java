package uty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;

/**
 * <p>Descrizione : Utilita' per gli elementi Jericho
 *
 */
public class ElementUty {

	/**
	 * Tutti gli elementi elementName del segmento con l'attributo uguale a value; con value null
	 * basta che l'attributo ci sia.
	 */
	public static List<Element> getallelements(Segment segmento, String elementName, String attributeName, String value) {
		List<Element> ritorno=new ArrayList<Element>();
		for (Element e : segmento.getAllElements(elementName)) {
			String valore=e.getAttributeValue(attributeName);
			if (valore!=null && (value==null || valore.equals(value))) ritorno.add(e);
			}
		return ritorno;
		}

	/**
	 * Il primo elemento trovato da getallelements, o null.
	 */
	public static Element getelement(Segment segmento, String elementName, String attributeName, String value) {
		List<Element> elementi=getallelements(segmento, elementName, attributeName, value);
		return elementi.isEmpty() ? null : elementi.get(0);
		}

	public static boolean containelement(Segment segmento, String elementName, String attributeName, String value) {
		return getelement(segmento, elementName, attributeName, value)!=null;
		}

	/**
	 * Rende assoluta l'action di un form rispetto alla pagina appena letta (targethost e req del
	 * Connettore).
	 */
	public static String normalizzarichiesta(Connettore co, String url) throws TsException {
		try {
			URI pagina=URI.create(co.targethost.toURI()).resolve(co.req.getURI());
			return pagina.resolve(url).toString();
			}
		catch (Throwable t) {
			throw new TsException(TsException.eErrori.NORMALIZE_ERROR);
			}
		}
	}
