package ResponseDto;

import java.util.ArrayList;
import java.util.List;

public class Certificati {

    
    
    public String lastLogin; 
    
    public List<Scadenza> scadPsw;
    
    public String infocert;

    /**
     * @return the lastLogin
     */
    public String getLastLogin() {
        return lastLogin;
    }

    /**
     * @param lastLogin the lastLogin to set
     */
    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * @return the scadPsw
     */
    public List<Scadenza> getScadPsw() {
        // Never returns null: a missing list is replaced by an empty one stored in the field, so
        // items the caller adds to the returned list are kept.
        if(scadPsw == null) {
            scadPsw = new ArrayList<>();
        }
        return scadPsw;
    }

    /**
     * @param scadPsw the scadPsw to set
     */
    public void setScadPsw(List<Scadenza> scadPsw) {
        this.scadPsw = scadPsw;
    }

    /**
     * @return the infocert
     */
    public String getInfocert() {
        return infocert;
    }

    /**
     * @param infocert the infocert to set
     */
    public void setInfocert(String infocert) {
        this.infocert = infocert;
    }
    
}
