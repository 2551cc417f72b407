// Stand-in for the PLM platform's RepStreamDescriptor: reads a representation's StreamDescriptors attribute.
package com.lanvebex.derivedoutput.RepDOinCV;

import java.util.ArrayList;
import java.util.List;

public class RepStreamDescriptor {
	private final List<String> _formats = new ArrayList<>();

	/** Reads "format:filename" entries separated by ";"; false for empty or malformed text. */
	public boolean storeStreamDescriptorData(String physicalId, String descriptors) {
		_formats.clear();
		if (descriptors == null || descriptors.isEmpty())
			return false;
		for (String entry : descriptors.split(";")) {
			String[] formatAndFilename = entry.split(":", 2);
			if (formatAndFilename.length != 2 || formatAndFilename[0].isEmpty() || formatAndFilename[1].isEmpty()) {
				_formats.clear();
				return false;
			}
			_formats.add(formatAndFilename[0]);
		}
		return true;
	}

	/** The format of the first stream. */
	public String computeSourceFormatOfRepresentation() {
		return _formats.get(0);
	}
}
