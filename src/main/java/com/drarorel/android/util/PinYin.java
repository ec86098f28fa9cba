package com.drarorel.android.util;

import android.icu.text.Transliterator;

/**
 * Pinyin for sorting titles: each Hanzi becomes its toneless syllable, syllables apart by a
 * blank ("中国人" gives "zhong guo ren"). Other text stays, in lower case and without accents.
 * Uses android.icu (API 24 and up).
 */
public class PinYin {
	private static Transliterator sTransliterator;

	public static synchronized String getPinYin(String s) {
		if (sTransliterator == null) {
			// Building the rules takes a while, so it is done once.
			sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return sTransliterator.transliterate(s);
	}
}
