/*
 * Links each of six header constants to a fixed short code and maps codes back to constants.
 * fromCode tests each constant with hasCode in declaration order.
 */
package com.elbelix.myreader.filesystem;

public enum SubBlockHeaderType {
	EA_HEAD((short) 0x0100),
	UO_HEAD((short) 0x0101),
	MAC_HEAD((short) 0x0102),
	BEEA_HEAD((short) 0x0103),
	NTACL_HEAD((short) 0x0104),
	STREAM_HEAD((short) 0x0105);

	private short code;

	private SubBlockHeaderType(short code) {
		this.code = code;
	}

	public boolean hasCode(short code) {
		return this.code == code;
	}

	public short getCode() {
		return code;
	}

	/**
	 * Returns null for any code that none of the six constants hold, so callers must check for
	 * null before using the result.
	 */
	public static SubBlockHeaderType fromCode(short code) {
		if (EA_HEAD.hasCode(code)) {
			return EA_HEAD;
		} else if (UO_HEAD.hasCode(code)) {
			return UO_HEAD;
		} else if (MAC_HEAD.hasCode(code)) {
			return MAC_HEAD;
		} else if (BEEA_HEAD.hasCode(code)) {
			return BEEA_HEAD;
		} else if (NTACL_HEAD.hasCode(code)) {
			return NTACL_HEAD;
		} else if (STREAM_HEAD.hasCode(code)) {
			return STREAM_HEAD;
		} else {
			return null;
		}
	}
}
