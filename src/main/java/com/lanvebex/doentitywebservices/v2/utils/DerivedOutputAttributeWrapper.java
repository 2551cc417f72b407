/*
 * Gives a DerivedOutputAttribute value semantics: name, value and kind drive toString, hashCode
 * and equals, so wrappers with the same three values count as one in hash sets or as map keys.
 * Kind is compared and hashed through its toString text rather than the object itself.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.platform.model.itf.DerivedOutputAttribute;

import java.util.Objects;

public class DerivedOutputAttributeWrapper extends DerivedOutputAttribute
{
	public DerivedOutputAttributeWrapper ( DerivedOutputAttribute attrib )
	{
		// Takes name, value and kind from the given attribute; attrib must be non-null because its
		// getters are called.
		super(attrib.getAttributeName(), attrib.getAttributeValue(), attrib.getAttributeKind());
	}
	
	public String toString()
	{
		return new StringBuffer("[name = ").append(getAttributeName()).append(", value = ").append(getAttributeValue()).append(", kind = ").append(getAttributeKind()).append("]").toString();
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getAttributeName() == null) ? 0 : getAttributeName().hashCode());
		result = prime * result + ((getAttributeValue() == null) ? 0 : getAttributeValue().hashCode());
		// Kind is hashed by its text so the hash agrees with equals, which compares kind strings.
		result = prime * result + ((getAttributeKind().toString() == null) ? 0 : getAttributeKind().toString().hashCode());
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a plain DerivedOutputAttribute or a subclass with the same values is
		// never equal to a wrapper.
		if (getClass() != obj.getClass())
			return false;
		DerivedOutputAttributeWrapper other = (DerivedOutputAttributeWrapper) obj;
		// Like hashCode, equals accepts a null name or value.
		if (!Objects.equals(getAttributeName(), other.getAttributeName()))
			return false;
		if (!Objects.equals(getAttributeValue(), other.getAttributeValue()))
			return false;
		if (!getAttributeKind().toString().equals(other.getAttributeKind().toString()))
			return false;
		return true;
	}
}
