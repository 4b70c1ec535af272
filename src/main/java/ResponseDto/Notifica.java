package ResponseDto;

public class Notifica {

    public String titolo;

    public String link;

    /**
     * @return the titolo
     */
    public String getTitolo() {
        return titolo;
    }

    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }

}
