/*
 * Sorts an inclusive range of an ObjVector of AdaCallback elements in place, ascending by their
 * priority field, using quicksort with a median-of-three pivot; main sorts a five-element sample,
 * prints its names and then prints the results of two instanceof checks.
 */
package game;

import core.ObjVector;

public class QuickSorter {
	/**
	 * The comparison is strict, so two equal priorities are not less in either direction; any
	 * element that is not an AdaCallback fails the cast.
	 */
	private static boolean lessThan(Object a, Object b) {
		AdaCallback ac = (AdaCallback)a;
		AdaCallback bc = (AdaCallback)b;
		return ac.priority < bc.priority;
	}
	
	public static void quickSort(ObjVector vector, int left, int right) {

		while(left < right) {
			// common case: 2 elements
			if(lessThan(vector.get(right), vector.get(left))) {
				Object tmp = vector.get(left);
				vector.set(left, vector.get(right));
				vector.set(right, tmp);
			}

			if(right - left == 1) {
				break;
			}

			// Orders the left, median and right elements among themselves; for example, left 0 and
			// right 4 give median 2. Afterwards the element at left is no greater than the pivot,
			// so it stops the downward scan, and the pivot, parked at right-1, stops the upward
			// scan.
			int median = (left + right) / 2;
			if(lessThan(vector.get(median), vector.get(left))) {
				Object tmp = vector.get(median);
				vector.set(median, vector.get(left));
				vector.set(left, tmp);
			} else if(lessThan(vector.get(right), vector.get(median))) {
				Object tmp = vector.get(median);
				vector.set(median, vector.get(right));
				vector.set(right, tmp);
			}

			// number of elements is 3 or more.
			if(right - left == 2) {
				// common case: 3 elements
				break;
			}

			Object pivot = vector.get(median);
			// move pivot to the end-1.
			Object tmp = vector.get(median);
			int index2 = right - 1;
			vector.set(median, vector.get(index2));
			vector.set(index2, tmp);

			// partition
			int lm = left;
			int rm = right - 1;
			while(true) {
				while(lm <= right) {
					lm++;
					if(!lessThan(vector.get(lm), pivot)) {
						break;
					}
				}

				while(rm >= left) {
					rm--;
					if(!lessThan(pivot, vector.get(rm))) {
						break;
					}
				}

				if(rm < lm) {
					break;
				}

				tmp = vector.get(lm);
				vector.set(lm, vector.get(rm));
				vector.set(rm, tmp);
			}

			tmp = vector.get(lm);
			vector.set(lm, vector.get(index2));
			vector.set(index2, tmp);

			// Recursing into the smaller side and looping on the larger one keeps the recursion
			// depth logarithmic in the range size.
			if(lm - left < right - lm) {
				// left side is smaller
				quickSort(vector, left, lm - 1);
				left = lm + 1;
			} else {
				// right side is smaller
				quickSort(vector, lm + 1, right);
				right = lm - 1;
			}
		}
	}
	
	public static void main(String[] args) {
		ObjVector vec = new ObjVector();
		for(int i = 0; i < 5; i++) {
			vec.append(new AdaCallback(String.valueOf(i + 1), 1));
		}
		
		quickSort(vec, 0, vec.size() - 1);
		
		for(int i = 0; i < 5; i++) {
			AdaCallback ac = (AdaCallback)vec.get(i);
			System.out.println(ac.name);
		}
		
		Object b = Boolean.valueOf(false);
		if(b instanceof Boolean) {
			System.out.println("boolean");
		}
		
		int[] ia = new int[4];
		b = ia;
		if(b instanceof Integer[] || b instanceof int[]) {
			System.out.println("int[]");
		}
	}
}
