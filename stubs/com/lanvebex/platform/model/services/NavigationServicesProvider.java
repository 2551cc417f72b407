// Stand-in for the PLM platform's NavigationServicesProvider: hands out the navigation object provider.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;

public class NavigationServicesProvider {
	public static INavBusProvider getNavBusProvider() {
		return (context, oxid) -> () -> oxid;
	}
}
