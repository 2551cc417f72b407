// Stand-in for the PLM platform's Oxid: the object identifier of one physical id.
package com.lanvebex.platform.model;

public class Oxid {
	private final String _physicalId;

	public Oxid(String physicalId) {
		_physicalId = physicalId;
	}

	public String getPhysicalId() {
		return _physicalId;
	}
}
