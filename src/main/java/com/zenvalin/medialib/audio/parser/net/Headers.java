package com.zenvalin.medialib.audio.parser.net;

import com.zenvalin.medialib.audio.parser.util.ListMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Headers 
{
	/**
	 * Keys are always stored through normalizeHeaderName, which makes lookups by any letter case
	 * find the same entry.
	 */
	public ListMap<String, String>	headerMap	= new ListMap<String, String>(30,10);
	
// ===================================================================================
// Constructor
// ===================================================================================
	public Headers()
	{
		super();
	}

	/**
	 * Normalizes a header name: first letter and every letter after a hyphen upper case, the rest lower case.
	 * @param key String header key
	 * @return String normalized key
	 */
	public static String normalizeHeaderName(final String key)
	{
		final char [] chars = key.toCharArray();
		final StringBuilder builder = new StringBuilder();
		// Starting as true capitalizes the first character. For example, "content-LENGTH" becomes
		// "Content-Length".
		boolean wasPrevHyphen = true;
		for (final char ch : chars)
		{
			final char newCh = wasPrevHyphen ? Character.toUpperCase(ch) : Character.toLowerCase(ch);
			builder.append(newCh);
			wasPrevHyphen = (ch == '-'); // force uppercase
		}
		return builder.toString();
	}
	/**
	 * Adds a header value without clearing existing values.
	 * @param key Stringheader key (e.g. Session)
	 * @param value String header value (e.g. 5.6.useD_7-90DO)
	 */
	public void add(final String key, final String value)
	{
		add(key, value, false);
	}
	/**
	 * Adds this header line (see field name).
	 * @param line String header line e.g. Session: 5.6.useD_7-90DO
	 */
	public void addRawHeaderLine(final String line)
	{
		addRawHeaderLine(line, false);
	}
	/**
	 * @param key String header key e.g. Session
	 * @return boolean exists in this object?
	 */
	public boolean containsKey(final String key)
	{
		return headerMap.containsKey(normalizeHeaderName(key));
	}
	/**
	 * @param value String value to clip
	 * @return String clipped value
	 */
	public final String clip(final String value)
	{
		// Strings of 300 characters or more are cut to their first 300 characters and marked, so
		// exactly 300 is clipped too.
		return (value.length() < 300 ? value : value.substring(0, 300) + "... <clipped>");  
	}
	/**
	 * @return Set&lt;Map.Entry&lt;String, List&lt;String&gt;&gt;&gt; set for keys and respective values if lists are not empty.
	 */
	public Set<Map.Entry<String, List<String>>> entrySet()
	{
		return this.headerMap.entrySet();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) 
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison, so an instance of a subclass never equals a Headers.
		if (Headers.class != obj.getClass()) return false;
		final Headers other = (Headers) obj;
		if (this.headerMap == null) 
		{
			if (other.headerMap != null) 
			{
				return false;
			}
		} 
		else if (!this.headerMap.equals(other.headerMap)) 
		{
			return false;
		}
		return true;
	}
	/**
	 * @param key String header key e.g. Session
	 * @return List&lt;String&gt; List of String values if any.
	 */
	public List<String> get(final String key)
	{
		return this.headerMap.get(normalizeHeaderName(key));
	}
	/**
	 * @param key String header key e.g. Session
	 * @return String this first "Session" header value.
	 */
	public String getFirst(String key)
	{
		final List<String> list = headerMap.get(normalizeHeaderName(key));
		
		// Null is returned both for an unknown key and for a key whose value list is empty.
		return ((list == null) || (list.size() == 0)) ? null : list.get(0);
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Uses only headerMap, the same field equals compares, so equal objects hash alike.
		result = prime * result + ((headerMap == null) ? 0 : headerMap.hashCode());
		return result;
	}
	/**
	 * @return Set&lt;String&gt; set of String keys (header names)
	 */
	public Set<String> keySet()
	{
		return this.headerMap.keySet();
	}
	/**
	 * Clears values for key and sets new value.
	 * @param key String header Key e.g. Session
	 * @param values String new value e.g. 5.6.useD_7-90DO
	 */
	public void set(final String key, final String values)
	{
		this.headerMap.set(normalizeHeaderName(key), values);
	}
	/**
	 * Debug printout statistics variant. Empty at the moment.
	 * @param fileLogFileName String file name
	 */
	public void debug(final String fileLogFileName)
	{
		
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		for (final Map.Entry<String, List<String>> entry : this.entrySet()) 
		{
			for (final String value : entry.getValue())
			{
				// Each value gets its own line, with the quoted key right-aligned to at least 15
				// characters.
				builder.append(String.format("%15s : \"%s\"", "\"" + entry.getKey() + "\"",
						clip(value)));
				builder.append("\r\n");
			}
		}
		return builder.toString();
	}
	/**
	 * Adds a header value; with forceOverwrite set, existing values for the key are cleared first.
	 * @param key Stringheader key (e.g. Session)
	 * @param value String header value (e.g. 5.6.useD_7-90DO)
	 * @param forceOverwrite boolean force overwrite in case header already exists.
	 */
	public void add(final String key, final String value, final boolean forceOverwrite)
	{
		// With forceOverwrite, existing values for the key are cleared before the new value is
		// added, leaving just this one.
		if (forceOverwrite)
		{
			if (headerMap.get(normalizeHeaderName(key)) != null)
			{
				headerMap.get(normalizeHeaderName(key)).clear();
			}
		}		
		headerMap.put(normalizeHeaderName(key), value);
	}
	/**
	 * Adds this header line (see field name).
	 * @param line String header line e.g. Session: 5.6.useD_7-90DO
	 * @param forceOverwrite boolean force overwrite in case header already exists.
	 */
	public void addRawHeaderLine(final String line, final boolean forceOverwrite)
	{
		// The limit of 2 splits only at the first colon, so values containing colons, such as
		// times or URLs, stay whole. "Key:" still yields an empty second part.
		final String[] parts = line.split(":", 2); // separates headers from modifiers
		// Also catches an empty line, whose split gives a single empty part.
		if (parts.length > 0 && parts[0].length() == 0)
		{
			return; // ignore lines starting with separator.
		}
		if (parts.length == 2)
		{
			add(parts[0].trim(), parts[1].trim(), forceOverwrite);
		}
		else
			if (parts.length == 1)
			{
				// A line without a colon is kept as a header with an empty value.
				add(parts[0].trim(), "", forceOverwrite);
			}

	}
}
