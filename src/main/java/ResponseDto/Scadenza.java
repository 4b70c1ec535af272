/*
 * Plain data holder for one title string, as a public field with a getter.
 */
package ResponseDto;

public class Scadenza {

    public String titolo;

    /**
     * @return the titolo
     */
    public String getTitolo() {
        return titolo;
    }

}
