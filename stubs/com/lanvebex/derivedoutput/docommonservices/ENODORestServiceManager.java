// Stand-in for the PLM platform's ENODORestServiceManager: common settings of the derived output REST replies.
package com.lanvebex.derivedoutput.docommonservices;

import jakarta.ws.rs.core.CacheControl;

public class ENODORestServiceManager {
	public static CacheControl noCache() {
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
		return cacheControl;
	}
}
