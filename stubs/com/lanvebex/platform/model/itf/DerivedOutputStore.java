// Stand-in for the PLM platform's derived output storage: attribute sets held in memory under physical ids.
package com.lanvebex.platform.model.itf;

import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.CESTAMP;
import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.FILENAME;
import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.FORMAT;

import com.lanvebex.platform.Launcher;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class DerivedOutputStore implements IDerivedOutputManagement {
	private final Map<String, List<Set<DerivedOutputAttribute>>> _outputs = new HashMap<>();

	private static String valueOf(Set<DerivedOutputAttribute> attributes, String name) {
		for (DerivedOutputAttribute attribute : attributes) {
			if (attribute.getAttributeName().equals(name))
				return attribute.getAttributeValue();
		}
		return null;
	}

	private static DerivedOutputStreamKey keyOf(String physicalId, Set<DerivedOutputAttribute> attributes) {
		return new DerivedOutputStreamKey(physicalId, valueOf(attributes, FILENAME), valueOf(attributes, FORMAT), attributes);
	}

	/** The stored attribute set that the key names, or null. */
	private Set<DerivedOutputAttribute> find(DerivedOutputStreamKey key) {
		for (Set<DerivedOutputAttribute> attributes : _outputs.getOrDefault(key.getId(), List.of())) {
			if (keyOf(key.getId(), attributes).equals(key))
				return attributes;
		}
		return null;
	}

	@Override
	public synchronized void addDerivedOutputs_bulk(Context context, String receipt, Map<INavBusObject, List<Set<DerivedOutputAttribute>>> derivedOutputs) throws CommonWebException {
		for (Map.Entry<INavBusObject, List<Set<DerivedOutputAttribute>>> entry : derivedOutputs.entrySet()) {
			String physicalId = entry.getKey().getOxid().getPhysicalId();
			for (Set<DerivedOutputAttribute> attributes : entry.getValue()) {
				DerivedOutputStreamKey key = keyOf(physicalId, attributes);
				if (key.getFilename() == null || key.getFilename().isEmpty() || key.getFormat() == null || key.getFormat().isEmpty())
					throw new CommonWebException("400", "A derived output needs a filename and a format: " + key);
				List<Set<DerivedOutputAttribute>> stored = _outputs.computeIfAbsent(physicalId, id -> new ArrayList<>());
				stored.remove(find(key));
				stored.add(new HashSet<>(attributes));
			}
		}
	}

	/** Each stored output of the objects, TRUE when it was made from the object's current cestamp. */
	@Override
	public synchronized Map<DerivedOutputStreamKey, Boolean> getDerivedOutputStreamKeysAndStatus_bulk(Context context, List<INavBusObject> objects) throws CommonWebException {
		Map<DerivedOutputStreamKey, Boolean> status = new HashMap<>();
		StringList cestampSelect = new StringList();
		cestampSelect.add(CESTAMP);
		for (INavBusObject object : objects) {
			String physicalId = object.getOxid().getPhysicalId();
			String cestamp;
			try {
				cestamp = new BusinessObject(physicalId).select(context, cestampSelect).getSelectData(CESTAMP);
			} catch (MatrixException e) {
				throw new CommonWebException(CommonWebException.internal_ErrorCode, e.getMessage(), e);
			}
			for (Set<DerivedOutputAttribute> attributes : _outputs.getOrDefault(physicalId, List.of()))
				status.put(keyOf(physicalId, new HashSet<>(attributes)), cestamp.equals(valueOf(attributes, CESTAMP)));
		}
		return status;
	}

	@Override
	public synchronized void deleteDerivedOutputs(Context context, List<DerivedOutputStreamKey> keys) {
		for (DerivedOutputStreamKey key : keys)
			_outputs.getOrDefault(key.getId(), new ArrayList<>()).remove(find(key));
	}

	@Override
	public synchronized void updateFilesName(Context context, Map<DerivedOutputStreamKey, String> newNames) {
		for (Map.Entry<DerivedOutputStreamKey, String> entry : newNames.entrySet()) {
			Set<DerivedOutputAttribute> attributes = find(entry.getKey());
			if (attributes != null) {
				attributes.removeIf(attribute -> attribute.getAttributeName().equals(FILENAME));
				attributes.add(DerivedOutputAttribute.createFilenameAttribute(entry.getValue()));
			}
		}
	}

	/** A ticket granting the stored files that the keys name, or null when none is stored. */
	@Override
	public synchronized DownloadTicketData getDerivedOutputTicket(Context context, List<DerivedOutputStreamKey> keys) {
		List<String> granted = new ArrayList<>();
		List<String> filenames = new ArrayList<>();
		for (DerivedOutputStreamKey key : keys) {
			Set<DerivedOutputAttribute> attributes = find(key);
			if (attributes != null) {
				String filename = valueOf(attributes, FILENAME);
				granted.add(key.getId() + "/" + filename);
				filenames.add(filename);
			}
		}
		if (filenames.isEmpty())
			return null;
		return new DownloadTicketData("download:" + String.join(";", granted), Launcher.fcsUrl(), filenames);
	}
}
