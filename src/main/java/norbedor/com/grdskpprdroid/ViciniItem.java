/*
 * Serializable record for one nearby-place entry: eight public, mutable strings, including icon
 * and tag, assigned in constructor argument order and kept as plain text.
 */
package norbedor.com.grdskpprdroid;

import java.io.Serializable;

public class ViciniItem implements Serializable{
    public String nome;
    public String ico;
    public String comune;
    public String tag;
    public String distanza;
    public String x;
    public String y;
    public String id;

    public ViciniItem(String _nome, String _ico, String _comune, String _tag, String _distanza, String _x, String _y, String _id){
        nome=_nome;
        ico=_ico;
        comune=_comune;
        tag=_tag;
        distanza=_distanza;
        x=_x;
        y=_y;
        id=_id;
    }
}
