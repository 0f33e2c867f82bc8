/*
 * Holds what ContentType.parseContentType produces: a Mimetype and its parameter map with
 * lowercased keys. Both fields are final, but the map is stored as passed rather than copied, so
 * it shares changes with the caller's map.
 */
package com.zenvalin.medialib.audio.parser.net.mime;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeInfo {

	public final Map<String, String> parameters;

	public final Map<String, String> getParameters() {
		return parameters;
	}

	public final Mimetype mimeType;

	public ContentTypeInfo(Mimetype type) {
		this(type, new HashMap<String, String>());
	}

	public ContentTypeInfo(Mimetype mimeType, Map<String, String> parameters) {
		this.mimeType = mimeType;
		this.parameters = parameters;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so subclass instances never compare equal. mimeType is
		// compared by identity, which is enough for enum constants, and parameters by content,
		// matching hashCode.
		if (ContentTypeInfo.class != obj.getClass())
			return false;
		ContentTypeInfo other = (ContentTypeInfo) obj;
		if (mimeType != other.mimeType)
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		return true;
	}

	public Mimetype getMimeType() {
		return mimeType;
	}

	/**
	 * Returns null for a missing key. Lookup is exact, so use lowercase keys such as 'boundary'.
	 */
	public String getParameter(String key) {
		String result = null;
		if (getParameters().containsKey(key)) {
			result = getParameters().get(key);
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ContentTypeInfo [_parameters=" + parameters + ", _mimeType=" + mimeType + "]";
	}

}
