/*
 * Holds one element of the Ricevute list: identifying strings, a disponibile flag, status strings,
 * document counts and a list of Allegati, each a public field whose getter returns it unchanged.
 * The counts and codiceScarto are boxed Integer, so an absent value stays null rather than
 * becoming zero. disponibile is a primitive and defaults to false. allegati is null, not empty,
 * until it is assigned.
 */
package uty.ricevutedto;

import java.util.List;

/**
 * One entry of the receipts answer, with the getters recuperavettoriJson reads.
 */
public class Listum {

    public String protocolloTelematico;

    public String codiceFornitura;

    public boolean disponibile;

    public String statoLettura;

    public String statoElaborazione;

    public Integer codiceScarto;

    public String nomeFile;

    public String dataAcquisizione;

    public Integer numDocTot;

    public Integer numDocOk;

    public Integer numDocKo;

    public List<Allegati> allegati;

    public String getProtocolloTelematico() {
        return protocolloTelematico;
    }

    public String getCodiceFornitura() {
        return codiceFornitura;
    }

    public boolean isDisponibile() {
        return disponibile;
    }

    public String getStatoLettura() {
        return statoLettura;
    }

    public String getStatoElaborazione() {
        return statoElaborazione;
    }

    public Integer getCodiceScarto() {
        return codiceScarto;
    }

    public String getNomeFile() {
        return nomeFile;
    }

    public String getDataAcquisizione() {
        return dataAcquisizione;
    }

    public Integer getNumDocTot() {
        return numDocTot;
    }

    public Integer getNumDocOk() {
        return numDocOk;
    }

    public Integer getNumDocKo() {
        return numDocKo;
    }

    public List<Allegati> getAllegati() {
        return allegati;
    }

}
