// Stand-in for the PLM platform's ENODOSecurityContextFilter: checks the roles of the caller's session.
package com.lanvebex.derivedoutput.docommonservices;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODOSecurityContextFilter {
	public boolean filterSC(Context context, String role) throws MatrixException {
		return context.hasRole(role);
	}
}
