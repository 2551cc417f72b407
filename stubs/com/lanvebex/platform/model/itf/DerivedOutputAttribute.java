// Stand-in for the PLM platform's DerivedOutputAttribute: one named value of a derived output, with its kind.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;

public class DerivedOutputAttribute {
	public enum AttributeKind {
		MANDATORY("Mandatory"), OPTIONAL_KEEP("Optional Keep");

		private final String _text;

		AttributeKind(String text) {
			_text = text;
		}

		@Override
		public String toString() {
			return _text;
		}
	}

	public static final String FILENAME = "filename";
	public static final String FORMAT = "format";
	public static final String CESTAMP = "cestamp";

	private final String _name;
	private final String _value;
	private final AttributeKind _kind;

	public DerivedOutputAttribute(String name, String value, AttributeKind kind) {
		_name = name;
		_value = value;
		_kind = kind;
	}

	/** kindText is the text of a kind, "Mandatory" or "Optional Keep". */
	public DerivedOutputAttribute(String name, String value, String kindText) throws CommonWebException {
		this(name, value, kindOf(kindText));
	}

	private static AttributeKind kindOf(String text) throws CommonWebException {
		for (AttributeKind kind : AttributeKind.values()) {
			if (kind._text.equals(text))
				return kind;
		}
		throw new CommonWebException("400", "Unknown derived output attribute kind: " + text);
	}

	public String getAttributeName() {
		return _name;
	}

	public String getAttributeValue() {
		return _value;
	}

	public AttributeKind getAttributeKind() {
		return _kind;
	}

	public static DerivedOutputAttribute createFilenameAttribute(String value) {
		return new DerivedOutputAttribute(FILENAME, value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createFormatAttribute(String value) {
		return new DerivedOutputAttribute(FORMAT, value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createConverterNameAttribute(String value) {
		return new DerivedOutputAttribute("converterName", value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createChecksumAttribute(String value) {
		return new DerivedOutputAttribute("checksum", value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createCorelationIDAttribute(String value) {
		return new DerivedOutputAttribute("corelationID", value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createCEStampAttribute(String value) {
		return new DerivedOutputAttribute(CESTAMP, value, AttributeKind.MANDATORY);
	}

	public static DerivedOutputAttribute createOptionalKeepAttribute(String name, String value) {
		return new DerivedOutputAttribute(name, value, AttributeKind.OPTIONAL_KEEP);
	}
}
