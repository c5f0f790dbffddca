/*
 * Set-like operations on lists by equals(): both keep list1's order and duplicates, taking the
 * elements present in list2 (intersection) or absent from it (difference), each into a new list.
 */
package com.prisara.paychextlo.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
	public static <T> List<T> intersection(List<T> list1, List<T> list2) {
	    List<T> list = new ArrayList<T>();

	    for (T t : list1) {
	        if(list2.contains(t)) {
	            list.add(t);
	        }
	    }

	    return list;
	}
	
	public static <T> List<T> difference(List<T> list1, List<T> list2) {
	    List<T> list = new ArrayList<T>();

	    for (T t : list1) {
	        if(!list2.contains(t)) {
	            list.add(t);
	        }
	    }

	    return list;
	}
}
