// Stand-in for the PLM platform's DerivedOutputStreamKey: names one derived output by physical id, file name and format.
package com.lanvebex.platform.model.itf;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class DerivedOutputStreamKey {
	private final String _id;
	private final String _filename;
	private final String _format;
	private final Set<DerivedOutputAttribute> _streamAttributes;

	public DerivedOutputStreamKey(String id, String filename, String format, Set<DerivedOutputAttribute> streamAttributes) {
		_id = id;
		_filename = filename;
		_format = format;
		_streamAttributes = streamAttributes;
	}

	public String getId() {
		return _id;
	}

	public String getFilename() {
		return _filename;
	}

	public String getFormat() {
		return _format;
	}

	public Set<DerivedOutputAttribute> getStreamAttributes() {
		return _streamAttributes;
	}

	/** Equal when id, file name and format are, the format ignoring case. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DerivedOutputStreamKey))
			return false;
		DerivedOutputStreamKey key = (DerivedOutputStreamKey) other;
		return Objects.equals(_id, key._id) && Objects.equals(_filename, key._filename)
				&& (_format == null ? key._format == null : _format.equalsIgnoreCase(key._format));
	}

	@Override
	public int hashCode() {
		return Objects.hash(_id, _filename, _format == null ? null : _format.toLowerCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		return "[id = " + _id + ", filename = " + _filename + ", format = " + _format + "]";
	}
}
