/*
 * Checks ElementUty's attribute searches on a small parsed fragment, and the resolution of form
 * actions against the page a Connettore has just read, including the NORMALIZE_ERROR raised when
 * no host is set.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

public class ElementUtyTest {

    @Test
    void ricercaPerAttributo() {
        // Layout: div a holds a p and the divs b and d, both of class c; a sibling div of class e
        // lies outside a.
        Source s = new Source("<div id=\"a\"><p>x</p><div class=\"c\" id=\"b\"></div><div class=\"c\" id=\"d\"></div></div><div class=\"e\"></div>");
        Element a = ElementUty.getelement(s, "div", "id", "a");
        // Searching inside a returns b first, in document order.
        assertEquals("b", ElementUty.getelement(a, "div", "class", "c").getAttributeValue("id"));
        assertEquals(2, ElementUty.getallelements(a, "div", "class", "c").size());
        // With a null value, any class attribute matches: b, d and e give 3, and div a, which has
        // no class, is skipped.
        assertEquals(3, ElementUty.getallelements(s, "div", "class", null).size());
        // The search is limited to the segment passed, so e, which lies outside a, is not found.
        assertNull(ElementUty.getelement(a, "div", "class", "e"));
        assertTrue(ElementUty.containelement(s, "div", "class", "e"));
        // containelement is false when the attribute is absent, as on the p, which has no class.
        assertFalse(ElementUty.containelement(s, "p", "class", null));
    }

    @Test
    void normalizzaRispettoAllaPaginaLetta() throws Exception {
        Connettore co = new Connettore();
        co.targethost = new HttpHost("iampe.agenziaentrate.gov.it", -1, "https");
        // The page is the request path resolved against the host; a relative action such as
        // Altro.do replaces Login in that path, and an absolute URL comes back unchanged.
        co.req = new HttpGet("/sam/UI/Login?realm=/agenziaentrate");
        assertEquals("https://iampe.agenziaentrate.gov.it/sam/UI/Login?realm=/agenziaentrate&service=pin",
                ElementUty.normalizzarichiesta(co, "/sam/UI/Login?realm=/agenziaentrate&service=pin"));
        assertEquals("https://iampe.agenziaentrate.gov.it/sam/UI/Altro.do", ElementUty.normalizzarichiesta(co, "Altro.do"));
        assertEquals("https://altro.host/x", ElementUty.normalizzarichiesta(co, "https://altro.host/x"));
        // With a null targethost resolution fails, and the failure surfaces as NORMALIZE_ERROR
        // rather than as the underlying exception.
        co.targethost = null;
        TsException te = assertThrows(TsException.class, () -> ElementUty.normalizzarichiesta(co, "/x"));
        assertEquals(TsException.eErrori.NORMALIZE_ERROR, te.errore);
    }
}
