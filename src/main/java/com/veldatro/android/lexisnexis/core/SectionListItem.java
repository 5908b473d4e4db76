/*
 * Pairs a list item with its section name; SectionListAdapter reads only the section, to place its
 * header rows.
 */
package com.veldatro.android.lexisnexis.core;

/**
 * One row of a SectionListAdapter: the item and the name of the section it belongs to. A null
 * section starts no section of its own.
 */
public class SectionListItem {

	public Object item;
	public String section;

	public SectionListItem(Object item, String section) {
		this.item = item;
		this.section = section;
	}
}
