/*
 * Turns Chinese text into lowercase pinyin without tone marks through pinyin4j. It uses one
 * eagerly created shared instance with one output format.
 */
package com.ixrario.ui.view.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音：每个汉字换成它的拼音（取第一个读音），其它字符原样保留
 */
public class CharacterParser {
	private static CharacterParser sInstance = new CharacterParser();

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static CharacterParser getInstance() {
		return sInstance;
	}

	public String getSpelling(String chs) {
		StringBuilder sb = new StringBuilder();
		// Each UTF-16 char is handled on its own. pinyin4j gives no readings for characters it
		// does not know, such as letters and digits, so those are copied unchanged. A character
		// with several readings uses only the first. A format error is printed and the character
		// is kept.
		for (char c : chs.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
