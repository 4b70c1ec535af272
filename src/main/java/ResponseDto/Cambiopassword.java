/*
 * Plain data holder pairing a boolean outcome with a text message, both public fields.
 */
package ResponseDto;

public class Cambiopassword {

    public boolean esito;

    public String messaggio;

}
