// Stand-in for the PLM platform's RestService: sign-in is not rebuilt, the caller's roles come from the SecurityContext header.
package com.lanvebex.platform.restServices;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class RestService {
	public static final String SECURITY_CONTEXT_HEADER = "SecurityContext";

	/** Makes the caller's Context, with the roles the SecurityContext header lists, and binds it to the request. */
	public Context getAuthenticatedContext(HttpServletRequest request, boolean isTransactional) {
		String header = request.getHeader(SECURITY_CONTEXT_HEADER);
		Set<String> roles = header == null ? Set.of()
				: Arrays.stream(header.split(",")).map(String::trim).filter(role -> !role.isEmpty()).collect(Collectors.toSet());
		Context context = new Context(request.getRemoteUser(), roles);
		request.setAttribute(Framework.CONTEXT_ATTRIBUTE, context);
		return context;
	}
}
