// Stand-in for the PLM platform's Framework: finds the session Context bound to a request.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import matrix.db.Context;

public class Framework {
	/** The request attribute that RestService.getAuthenticatedContext binds the Context to. */
	public static final String CONTEXT_ATTRIBUTE = Context.class.getName();

	public static boolean isLoggedIn(HttpServletRequest request) {
		return request.getAttribute(CONTEXT_ATTRIBUTE) instanceof Context;
	}

	public static Context getFrameContext(HttpServletRequest request) {
		if (isLoggedIn(request))
			return (Context) request.getAttribute(CONTEXT_ATTRIBUTE);
		return new Context(request.getRemoteUser(), Set.of());
	}
}
