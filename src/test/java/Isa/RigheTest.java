/*
 * Builds small tables with righe and checks how RPrecalcolati and RSucc7 turn a row into named
 * values, and how Precalcolati.formatString pads values to a fixed width.
 */
package Isa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.junit.jupiter.api.Test;

import Ixdanor.RSucc7;

/**
 * Stato delle righe degli elenchi (icone) e formato a lunghezza fissa dei record.
 */
public class RigheTest {

    /**
     * Wraps the cells in a table so that Jericho parses the tr elements; rows come back in
     * document order, which the index-based get calls rely on.
     */
    static List<Element> righe(String celle) {
        return new Source("<table>" + celle + "</table>").getAllElements("tr");
    }

    @Test
    void statoDelleRicevuteDallIcona() {
        // Row 0 has a protocol cell and a linked ready icon; the later rows cover the other two
        // icons, an unknown icon, and a cell with no image next to a cell without headers.
        List<Element> tr = righe("<tr><td headers=\"protocollo\"> P1 </td><td headers=\"ricevuta\"><a href=\"/s?f=1\"><img src=\"/img/ready.gif\"></a></td></tr>"
                + "<tr><td headers=\"ricevuta\"><img src=\"/img/downlded.gif\"></td></tr>"
                + "<tr><td headers=\"ricevuta\"><img src=\"/img/notready.gif\"></td></tr>"
                + "<tr><td headers=\"ricevuta\"><img src=\"/img/altro.gif\"></td></tr>"
                + "<tr><td headers=\"ricevuta\">-</td><td>senza headers</td></tr>");
        RPrecalcolati r = new RPrecalcolati(tr.get(0));
        assertEquals("0", r.get("statoric"));
        assertEquals("/s?f=1", r.get("url"));
        assertEquals("P1", r.get("protocollo"));
        // The protocollo cell is stored trimmed, but the ricevuta cell is not stored under its own
        // headers name; its link and icon become url and statoric instead.
        assertNull(r.get("ricevuta"));
        assertEquals("1", new RPrecalcolati(tr.get(1)).get("statoric"));
        assertEquals("2", new RPrecalcolati(tr.get(2)).get("statoric"));
        // An unrecognised icon and a cell without any image both map to -1.
        assertEquals("-1", new RPrecalcolati(tr.get(3)).get("statoric"));
        assertEquals("-1", new RPrecalcolati(tr.get(4)).get("statoric"));
    }

    @Test
    void statoDeiDocumentiSucc7DallIcona() {
        // classi and stati are parallel arrays: the icon class at index i must yield the stato at
        // the same index, and the class is passed as the failure message.
        String[] classi = {"fa fa-folder-open", "fa fa-folder", "fa fa-external-link-square", "fa fa-clock-o", "fa fa-file"};
        String[] stati = {"1", "0", "2", "3", "-1"};
        for (int i = 0; i < classi.length; i++) {
            RSucc7 r = new RSucc7(righe("<tr><td headers=\"tipoDoc\">SUCC7</td><td headers=\"tipoOperazione\"><a href=\"/d?f=" + i
                    + "\"><i class=\"" + classi[i] + "\"></i></a></td></tr>").get(0));
            assertEquals(stati[i], r.get("stato"), classi[i]);
            assertEquals("/d?f=" + i, r.get("url"));
            assertEquals("SUCC7", r.get("tipoDoc"));
        }
        // With no link or icon in the tipoOperazione cell, stato falls back to -1.
        assertEquals("-1", new RSucc7(righe("<tr><td headers=\"tipoOperazione\">-</td></tr>").get(0)).get("stato"));
    }

    @Test
    void formatoALunghezzaFissa() throws Exception {
        // Null counts as empty text, strings are trimmed and then left-aligned with spaces or cut
        // to the width, numbers are zero-padded on the left (42 in 5 gives 00042), and a date
        // becomes yyMMdd digits.
        assertEquals("     ", Precalcolati.formatString(null, 5));
        assertEquals("AB   ", Precalcolati.formatString("AB", 5));
        assertEquals("ABCDE", Precalcolati.formatString("  ABCDEFG ", 5));
        assertEquals("00042", Precalcolati.formatString(42, 5));
        assertEquals("240305", Precalcolati.formatString(new SimpleDateFormat("dd/MM/yy").parse("05/03/24"), 6));
    }
}
