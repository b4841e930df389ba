/*
 * Serializable holder that carries a single Implant through a plain getter and setter; the field
 * stays null until it is set.
 */
package sellemex.cloud;

import java.io.Serializable;

import sellemex.typesg.Implant;

public class CImplantPOJO implements Serializable {

    private static final long serialVersionUID = 1L;

    Implant implant;

    public Implant getImplant() {
	return implant;
    }

    public void setImplant(final Implant implant) {
	this.implant = implant;
    }

}
