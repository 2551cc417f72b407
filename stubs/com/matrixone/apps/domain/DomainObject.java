// Stand-in for the PLM platform's DomainObject: a business object of the application layer.
package com.matrixone.apps.domain;

import matrix.db.BusinessObject;

public class DomainObject extends BusinessObject {
	public DomainObject(String physicalId) {
		super(physicalId);
	}
}
