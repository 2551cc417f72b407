/*
 * Registers the derived output REST resource under its application path, returning it as the only
 * service class.
 */
package com.lanvebex.doentitywebservices.v2;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v2/PLMDerivedOutputEntityWSAPI")
public class ENODerivedOutputEntityWSModeler extends ModelerBase {

    public Class<?>[] getServices() {
        return new Class[] { ENODerivedOutputEntityServicesImpl.class};
    }
}
