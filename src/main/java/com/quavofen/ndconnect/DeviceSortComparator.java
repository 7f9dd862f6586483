/*
 * Orders FileEntry records for display. An entry of type 2 sorts before any entry of another type.
 * Pairs of the same group are ordered by one of four modes fixed at construction: name ascending
 * or descending ignoring case, or modified time ascending or descending. Objects that are not
 * FileEntry fail the cast in compare().
 */
package com.quavofen.ndconnect;

import java.util.Comparator;

import com.quavofen.ndconnect.provider.FileEntry;

public class DeviceSortComparator implements Comparator {
	/*
	 * 0: alphabet up
	 * 1: alphabet down
	 * 2: modified time up
	 * 3: modified time down  
	 */
	private int sortMode = 0;
	
	@Override
	public int compare(Object item1, Object item2) {
		FileEntry e1 = (FileEntry)item1;
		FileEntry e2 = (FileEntry)item2;
		return compareRecords(e1, e2);
	}
	
	/**
	 * A mode outside 0 to 3 falls back to 0, so mode 7 sorts names A to Z.
	 */
	public DeviceSortComparator(int mode) {
		if(mode == 0) {
			sortMode = 0;
		} else if(mode == 1) {
			sortMode = 1;
		} else if(mode == 2) {
			sortMode = 2;
		} else if(mode == 3){
			sortMode = 3;
		} else {
			sortMode = 0;
		}
	}
	
	public DeviceSortComparator() {
		this(0);
	}
	
	public int compareRecords(FileEntry record1, FileEntry record2) {
		int ret = 1;
        // entries of type 2 are sorted before all others
        if (record1.type == 2 &&
                record2.type != 2) {
            ret = -1;
        } else if (record1.type != 2 &&
                record2.type == 2){
            ret = 1;
        } else if (sortMode == 2) {
			// Equal times give 0, and otherwise the sign of the difference decides, so 100 against
			// 250 gives -1 and the older entry sorts first.
			if(record1.modifiedTime == record2.modifiedTime) {
				ret = 0;
			} else if (record1.modifiedTime - record2.modifiedTime <= 0L) {
				ret = -1;				
			} else {
				ret = 1;			
			}
		} else if(sortMode == 3) {
			// The operands are swapped for mode 3, so 100 against 250 gives 1 and the newer entry
			// sorts first.
			if(record2.modifiedTime == record1.modifiedTime) {
				ret = 0;
			} else if (record2.modifiedTime - record1.modifiedTime <= 0L) {
				ret = -1;				
			} else {
				ret = 1;			
			}
		} else if(sortMode == 1) {
			// Negating the case-insensitive result reverses the name order.
			ret = -record1.name.compareToIgnoreCase(record2.name);
		} else {
			ret = record1.name.compareToIgnoreCase(record2.name);
		}
		
		return ret;
	}
}
