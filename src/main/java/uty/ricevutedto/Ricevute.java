/*
 * Wrapper for the list of Listum entries; lista stays null until it is assigned.
 */
package uty.ricevutedto;

import java.util.List;

public class Ricevute {

    public List<Listum> lista;

    /**
     * @return the lista
     */
    public List<Listum> getLista() {
        return lista;
    }

}
