/*
 * Comparator for sorting user IDs by the DataCommon.getSortLetter value of each, with special
 * ranks checked before plain string order.
 */
package com.ixrario.ui.view.sortlistview;

import com.ixrario.ui.a1common.DataCommon;

import java.util.Comparator;

/**
 * 按首字母排序，"@"排在最前，"#"排在最后
 * 
 */
public class PinyinComparator implements Comparator<String>
{
	@Override
	public int compare(String customUserID1, String customUserID2)
	{
		String name1 = DataCommon.getSortLetter(customUserID1);
		String name2 = DataCommon.getSortLetter(customUserID2);
		
		if (name1.equals(name2)){
			return 0;
		} else if (name1.equals("@")
				|| name2.equals("#")){
			return -1;
		} else if (name1.equals("#")
				|| name2.equals("@")){
			return 1;
		} else {
			// Reached only when neither letter is "@" or "#", so ordinary letters compare as
			// strings, e.g. "A" before "B".
			return name1.compareTo(name2);
		}
	}
}
