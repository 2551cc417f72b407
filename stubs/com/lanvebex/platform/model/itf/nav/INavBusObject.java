// Stand-in for the PLM platform's INavBusObject: a business object to navigate, known by its Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface INavBusObject {
	Oxid getOxid();
}
