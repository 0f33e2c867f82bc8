/*
 * Reads a Content-Type value and splits it into a Mimetype, taken from the text before the first
 * ';', and a parameter map built from the ';'-separated name=value entries. The Headers overloads
 * fetch the first Content-Type value and pass it to the String overloads. getMultipartBoundary
 * also demands a multipart type and a boundary parameter. Nothing is cached, so every call
 * reparses the string.
 */
package com.zenvalin.medialib.audio.parser.net.mime;

import com.zenvalin.medialib.audio.parser.net.Headers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentType {

	/**
	 * Parse mime parameters (e.g. boundary="xyz") and return them as a map.
	 * keys are lowercased.
	 */
	public static Map<String, String> parseParameters(String rawContentType) {
		Map<String, String> result = new HashMap<String, String>();

		// Trace for 'multipart/mixed; boundary="xyz"': idx starts at the ';' (15), the single
		// entry gives key 'boundary' and value 'xyz', then idx becomes the length and the loop
		// ends. With no ';' at all, idx starts at -1 and the whole string is read as one entry.
		int idx = rawContentType.indexOf(";", 0);
		while (idx != rawContentType.length()) {
			idx++;
			int next = rawContentType.indexOf(";", idx);
			if (next == -1)
				next = rawContentType.length();

			String entry = rawContentType.substring(idx, next);
			int eqIdx = entry.indexOf("=");
			if (eqIdx != -1) {
				String key = entry.substring(0, eqIdx);
				String val = entry.substring(eqIdx + 1, entry.length());

				// Quotes are stripped only when both ends are quoted, values are not trimmed, a
				// repeated key keeps its last value, and entries without '=' are skipped.
				if (val.startsWith("\"") && val.endsWith("\"")) {
					val = val.substring(1, val.length() - 1);
				}
				result.put(key.toLowerCase().trim(), val);
			}

			idx = next;
		}
		return result;
	}

	public static String getMultipartBoundary(Headers headers, boolean boundaryOptional) throws IOException {
		return getMultipartBoundary(getRawContentType(headers, boundaryOptional), boundaryOptional);
	}

	public static String getRawContentType(Headers headers, boolean optional) throws IOException {
		List<String> contentType = headers.get("Content-Type");
		// Only the first value counts. If the header is missing and optional is true, null is
		// passed on, and the String overloads turn it into a null result.
		if (contentType == null || contentType.size() < 1) {
			if (!optional) {
				throw new IOException("Unable to find Content-Type header");
			} else {
				return null;
			}
		}
		return contentType.get(0);
	}

	public static ContentTypeInfo parseContentType(Headers headers, boolean optional) throws IOException {
		return parseContentType(getRawContentType(headers, optional));
	}

	public static Mimetype parseMimeType(Headers headers, boolean optional) throws IOException {
		return parseMimeType(getRawContentType(headers, optional));
	}

	public static String getMultipartBoundary(String rawContentType, boolean boundaryOptional) throws IOException {
		Mimetype mime = parseMimeType(rawContentType);
		// Only multipart/mixed and multipart/x-mixed-replace pass. boundaryOptional excuses only a
		// non-multipart type; a multipart type without a boundary always throws.
		if (mime != Mimetype.MULTI_MIXED && mime != Mimetype.MULTI_REPLACE) {
			if (!boundaryOptional) {
				throw new IOException("Unable to connect to stream, not able to handle Content-Type: " + mime + " (raw: \"" + rawContentType + "\")");
			} else {
				return null;
			}
		}

		Map<String, String> parameters = parseParameters(rawContentType);
		if (!parameters.containsKey("boundary")) {
			throw new IOException("missing \"boundary\" parameter in multipart content type.");
		}

		return parameters.get("boundary");
	}


	public static ContentTypeInfo parseContentType(String rawContentType) {
		if (rawContentType == null)
			return null;

		// A whole header line is accepted too: a case-insensitive 'Content-Type:' prefix is cut
		// off.
		if (rawContentType.toLowerCase().startsWith("content-type:")) {
			rawContentType = rawContentType.substring(rawContentType.indexOf(":") + 1).trim();
		}

		Mimetype type = parseMimeType(rawContentType);

		Map<String,String> params = parseParameters(rawContentType);
		return new ContentTypeInfo(type, params);
	}


	public static Mimetype parseMimeType(String rawContentType) {
		if (rawContentType == null)
			return null;

		int end = rawContentType.indexOf(";", 0);
		// Unlisted types become OCTET in Mimetype.parse, so only null input yields null.
		String type = rawContentType.substring(0, end == -1 ? rawContentType.length() : end);

		return Mimetype.parse(type);
	}
}
