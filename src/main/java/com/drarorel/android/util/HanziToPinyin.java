package com.drarorel.android.util;

public class HanziToPinyin {
	/**
	 * True for a CJK unified ideograph (the basic block and extension A).
	 */
	public static boolean isHanzi(char c) {
		return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF);
	}
}
