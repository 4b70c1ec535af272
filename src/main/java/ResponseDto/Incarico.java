package ResponseDto;

public class Incarico {

    public String chiave;
    
    public String codicefiscale;
    
    public String sede;
    
    public String dataInizioIncarico;
    
    public String cfGestoreInsIncarico;
    
    public String tipoIncarico; 
    
    public String stato;
    
    

    /**
     * @return the chiave
     */
    public String getChiave() {
        return chiave;
    }

    /**
     * @param chiave the chiave to set
     */
    public void setChiave(String chiave) {
        this.chiave = chiave;
    }

    /**
     * @return the codicefiscale
     */
    public String getCodicefiscale() {
        return codicefiscale;
    }

    /**
     * @param codicefiscale the codicefiscale to set
     */
    public void setCodicefiscale(String codicefiscale) {
        this.codicefiscale = codicefiscale;
    }

    /**
     * @return the sede
     */
    public String getSede() {
        return sede;
    }

    /**
     * @param sede the sede to set
     */
    public void setSede(String sede) {
        this.sede = sede;
    }

    /**
     * @return the dataInizioIncarico
     */
    public String getDataInizioIncarico() {
        return dataInizioIncarico;
    }

    /**
     * @param dataInizioIncarico the dataInizioIncarico to set
     */
    public void setDataInizioIncarico(String dataInizioIncarico) {
        this.dataInizioIncarico = dataInizioIncarico;
    }

    /**
     * @return the cfGestoreInsIncarico
     */
    public String getCfGestoreInsIncarico() {
        return cfGestoreInsIncarico;
    }

    /**
     * @param cfGestoreInsIncarico the cfGestoreInsIncarico to set
     */
    public void setCfGestoreInsIncarico(String cfGestoreInsIncarico) {
        this.cfGestoreInsIncarico = cfGestoreInsIncarico;
    }

    /**
     * @return the tipoIncarico
     */
    public String getTipoIncarico() {
        return tipoIncarico;
    }

    /**
     * @param tipoIncarico the tipoIncarico to set
     */
    public void setTipoIncarico(String tipoIncarico) {
        this.tipoIncarico = tipoIncarico;
    }

    /**
     * @return the stato
     */
    public String getStato() {
        return stato;
    }

    /**
     * @param stato the stato to set
     */
    public void setStato(String stato) {
        this.stato = stato;
    }
    
    @Override
    public String toString() {
        // The suffix is added only when sede holds at least one digit, and then the whole sede is
        // appended, not just its digits; a null sede throws NullPointerException.
        String valore = sede.replaceAll("\\D", "").length() == 0 ? "" : "-" + sede ; 
        // For example chiave "K1", codicefiscale "CF" and sede "Sede 3" give "K1|CF-Sede 3", while
        // sede "Sede" gives just "K1|CF".
        return chiave + "|" + getCodicefiscale()  + valore;
    }
    
}
