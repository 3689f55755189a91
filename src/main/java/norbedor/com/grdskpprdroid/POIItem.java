/*
 * Serializable holder for one point-of-interest entry, with eight public, mutable strings that the
 * constructor assigns in argument order, so it can be put into an Intent extra.
 */
package norbedor.com.grdskpprdroid;

import java.io.Serializable;

public class POIItem implements Serializable{
    public String nome;
    public String comune;
    public String distanza;
    public String categoria;
    public String x;
    public String y;
    public String id;
    public String vip;

    public POIItem(String _nome, String _comune, String _distanza, String _categoria, String _x, String _y, String _id, String _vip){
        nome=_nome;
        comune=_comune;
        distanza=_distanza;
        categoria=_categoria;
        x=_x;
        y=_y;
        id=_id;
        vip=_vip;
    }
}
