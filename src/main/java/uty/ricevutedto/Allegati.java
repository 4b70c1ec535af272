/*
 * Plain data holder for one nullable Long, seriano, with its getter.
 */
package uty.ricevutedto;

public class Allegati {

    public Long seriano;

    /**
     * @return the seriano
     */
    public Long getSeriano() {
        return seriano;
    }

}
