// Stand-in for the PLM platform's DerivedOutputManagementProvider: hands out the one in-memory derived output store.
package com.lanvebex.platform.model.itf;

public class DerivedOutputManagementProvider {
	private static final IDerivedOutputManagement _store = new DerivedOutputStore();

	public static IDerivedOutputManagement getDerivedOutputManagement() {
		return _store;
	}
}
