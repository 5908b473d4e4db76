package com.veldatro.android.lexisnexis.core;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders objects by a public field read through reflection, ascending or descending.
 */
public class ComparableComparator implements Comparator<Object> {

	private Field field;
	private boolean asc;

	public ComparableComparator(Class<?> objectClass, String fieldName, boolean asc) {
		try {
			this.asc = asc;
			// getField finds only public fields; a name it does not find is an error of the caller.
			field = objectClass.getField(fieldName);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int compare(Object object1, Object object2) {
		int result = 0;
		try {
			Comparable value1 = (Comparable)field.get(object1);
			Comparable value2 = (Comparable)field.get(object2);
			if (value1 == null || value2 == null) {
				// A null value sorts before all others, after them when descending.
				result = (value1 == null ? 0 : 1) - (value2 == null ? 0 : 1);
				return asc ? result : -result;
			}
			if (asc) {
				result = value1.compareTo(value2);
			} else {
				result = value2.compareTo(value1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
