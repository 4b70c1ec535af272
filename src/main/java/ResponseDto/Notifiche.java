/*
 * Wraps a list of Notifica; the getter creates an empty list on first use so it never returns
 * null, and setNotifica replaces it.
 */
package ResponseDto;

import java.util.ArrayList;
import java.util.List;

public class Notifiche {

 
    public List<Notifica> notifiche;

    /**
     * @return the notifiche
     */
    public List<Notifica> getNotifiche() {
        if (notifiche == null) {
            notifiche = new ArrayList<>();
        }
        return notifiche;
    }

    /**
     * @param notifiche the notifiche to set
     */
    public void setNotifica(List<Notifica> notifiche) {
        this.notifiche = notifiche;
    }
   
}
