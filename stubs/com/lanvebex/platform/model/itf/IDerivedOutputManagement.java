// Stand-in for the PLM platform's IDerivedOutputManagement: the derived outputs held on business objects.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IDerivedOutputManagement {
	void addDerivedOutputs_bulk(Context context, String receipt, Map<INavBusObject, List<Set<DerivedOutputAttribute>>> derivedOutputs) throws CommonWebException;

	Map<DerivedOutputStreamKey, Boolean> getDerivedOutputStreamKeysAndStatus_bulk(Context context, List<INavBusObject> objects) throws CommonWebException;

	void deleteDerivedOutputs(Context context, List<DerivedOutputStreamKey> keys) throws CommonWebException;

	void updateFilesName(Context context, Map<DerivedOutputStreamKey, String> newNames) throws CommonWebException;

	DownloadTicketData getDerivedOutputTicket(Context context, List<DerivedOutputStreamKey> keys) throws CommonWebException;
}
