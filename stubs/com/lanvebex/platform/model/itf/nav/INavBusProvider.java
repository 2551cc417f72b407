// Stand-in for the PLM platform's INavBusProvider: makes the navigation object of an Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

public interface INavBusProvider {
	INavBusObject createNavBusObject(Context context, Oxid oxid) throws CommonWebException;
}
