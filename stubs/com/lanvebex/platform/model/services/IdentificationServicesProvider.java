// Stand-in for the PLM platform's IdentificationServicesProvider: turns physical ids into Oxids.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class IdentificationServicesProvider {
	private static final IdentificationServicesProvider _oxidService = new IdentificationServicesProvider();

	public static IdentificationServicesProvider getOxidService() {
		return _oxidService;
	}

	/** The Oxids of the ids that exist, in their order; unknown ids are left out. */
	public List<Oxid> getOxidsFromPids(Context context, List<String> physicalIds) {
		List<Oxid> oxids = new ArrayList<>(physicalIds.size());
		for (String physicalId : physicalIds) {
			if (new BusinessObject(physicalId).exists(context))
				oxids.add(new Oxid(physicalId));
		}
		return oxids;
	}
}
