/*
 * Holds Incarico entries in a list created on first access, so callers never see null. It offers
 * lookup by chiave and a conversion to the lines built by Incarico.toString.
 */
package ResponseDto;

import java.util.ArrayList;
import java.util.List;

public class ListaIncarichi {
    
    
    public List<Incarico> listaIncarichi;

    /**
     * @return the listaIncarichi
     */
    public List<Incarico> getListaIncarichi() {
        if(listaIncarichi == null) {
            listaIncarichi = new ArrayList<>();
        }
        return listaIncarichi;
    }

    /**
     * @param listaIncarichi the listaIncarichi to set
     */
    public void setListaIncarichi(List<Incarico> listaIncarichi) {
        this.listaIncarichi = listaIncarichi;
    }
    
    /**
     * Linear scan returning the first entry whose chiave matches, or null when none does.
     */
    public Incarico getIncarico(String chiave){
        Incarico i = null;
        for(Incarico in : getListaIncarichi()){
            if(in.getChiave().equals(chiave)){
                i = in;
                break;
                    
            }
        }
        return i;
    }
    
    /**
     * A null escludi keeps every entry. For example, chiave 7, codicefiscale X and sede "Sede 3"
     * become "7|X-Sede 3", while a sede with no digit adds nothing.
     */
    public List<String> toList(String escludi){
        List<String> acbl = new ArrayList<>();
        for(Incarico in : getListaIncarichi()){
            if(escludi != null && in.chiave.equals(escludi)){
                continue;
            }
            acbl.add(in.toString());
        }
        return acbl; 
        
    }
    
}
