/*
 * Maps MIME type strings to a fixed set of constants through byName, which the static block fills
 * from every constant's names when the enum loads. parse trims its input and looks it up exactly
 * and case-sensitively, and anything unlisted becomes OCTET.
 */
package com.zenvalin.medialib.audio.parser.net.mime;

import java.util.HashMap;

public enum Mimetype {  
	/**
	 * Both of TEXT's names map to TEXT, and toString returns the first, 'text/plain'.
	 */
	TEXT(new String[] { "text/plain", "text/text", }), 
	XML("text/xml"), 
	JPEG("image/jpeg"), 
	OCTET("application/octet-stream"), 
	MULTI_MIXED("multipart/mixed"), 
	MULTI_REPLACE("multipart/x-mixed-replace"), 
	MPEG_4_VIDEO("image/mp4v"), 
	H264("image/h264"), 
	G711_ALAW("audio/PCMA"), 
	G711_ULAW("audio/PCMU"), 
	G726_16("audio/g726-16"), 
	G726_32("audio/g726-32"), 
	Audio("audio/basic"), 
	CM_INFO("application/cminfo"), 
	META("application/meta"), 
	JSON("application/json");

	public static Mimetype parse(String stringRepresentation) {
		String interestingPart = stringRepresentation.trim();

		Mimetype res = Mimetype.OCTET;
		try {
			if (byName.containsKey(interestingPart)) {
				res = byName.get(interestingPart);
			}
		}
		catch (IllegalArgumentException e) {}
		return res;
	}

	// @off
	public static final HashMap<String, Mimetype> byName = new HashMap<String, Mimetype>();
	static {
		for (final Mimetype type : Mimetype.values()) {
			for (final String name : type.names) {
				// A name listed under two constants would keep the later constant.
				byName.put(name, type);
			}
		}
	}

	private Mimetype(final String names[]) {
		if (names == null || names.length < 1) {
			this.names = new String[1];
			this.names[0] = "";
		} else {
			this.names = names;
		}
	}

	private Mimetype(final String name) {
		names = new String[1];
		names[0] = name;
	}

	public final String[] names;

	@Override
	public String toString() {
		return names[0];
	}

}
