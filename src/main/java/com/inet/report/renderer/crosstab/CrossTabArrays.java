package com.inet.report.renderer.crosstab;

import java.util.Arrays;

/**
 * A collection to work with int-arrays.
 */
public class CrossTabArrays {

    /**
     * Sums the elements in an int-array between two indexes.
     *
     * @param array elements
     * @param start sum from intex
     * @param end sum till (before) this index
     * @return result
     */
    public static int sum(int[] array, int start, int end) {
        // Start is inclusive and end is exclusive, so start >= end yields 0. Example: sum([3, 4,
        // 5], 1, 3) = 9.
        int retval = 0;
        for (int i = start; i < end; i++) {
            retval += array[i];
        }
        return retval;
    }

    /**
     * Finds the first index from the start index on at which the accumulated sizes no longer fit into the given size.
     *
     * @param array sizes of the columns or rows
     * @param startIdx index to start from
     * @param toWidth available size
     * @param extraLeftBorder border subtracted from the first element if it is at index 0
     * @param innerBorders border subtracted from the first element if it is not at index 0
     * @param extraRightBorder border subtracted from the last element of the array
     * @param crossTabStartDistance size added to the first element
     * @param extraBaseWidth reserved space for last column
     * @return the first index that does not fit or the array length; 0 if the array is null or the start index is out of range
     */
    static int findEndIndex(final int[] array, int startIdx, int toWidth, int extraLeftBorder,
            int innerBorders, int extraRightBorder, int crossTabStartDistance, int extraBaseWidth) {
        // A null array also returns 0, the same value as when nothing fits from start index 0.
        if (array == null || startIdx >= array.length) {
            return 0;
        }
        int sum = 0;

        int length = array.length;
        int i;
        // Example: sizes [100, 80, 60], start 0, toWidth 200, left and right border 10, inner 5,
        // no start distance or reserve. The running sums are 90, then 170, then 220; 220 exceeds
        // 200, so 2 is returned. If everything fits, the array length is returned.
        for (i = startIdx; i < length; i++) {

            int additionalWidth = array[i];

            // check for added border depending on column/row position
            if (i == startIdx) {
                if (i == 0) {
                    additionalWidth -= extraLeftBorder;
                } else {
                    additionalWidth -= innerBorders;
                }
                additionalWidth += crossTabStartDistance;
            }
            if (i == length - 1) {
                additionalWidth -= extraRightBorder;
            }
            sum += additionalWidth;
            if (sum + extraBaseWidth > toWidth) {
                break;
            }
        }
        return i;
    }

    /**
     * get a part of a single sub-array and add border width to borders
     * @param s source array
     * @param start start index of first element
     * @param end end index (exclusive) of last element
     * @param startIndentationDiff size added to the first element if the slice does not start at index 0
     * @param leftBorder size subtracted from the first element if the slice does not start at index 0
     * @param endBorder size added to the last element
     * @return subarray
     */
    static int[] sliceWithPadding(int[] s, int start, int end, int startIndentationDiff, int leftBorder, int endBorder) {
        if (s == null) {
            return null;
        }
        // The source stays unchanged. Start must be below end, otherwise the last-element write
        // below throws.
        int[] slice = Arrays.copyOfRange(s, start, end);

        // add left border
        if (start > 0) {
            slice[0] = slice[0] - leftBorder;
            slice[0] = slice[0] + startIndentationDiff;
        }

        // add right border
        slice[end - start - 1] += endBorder;
        return slice;
    }

    /**
     * Concat two integer arrays into one. If one of them is null, the other one is returned.
     * @param o1 first array
     * @param o2 second array
     * @return array containing values from first and secon array as joint array
     */
    static int[] concat(int[] o1, int[] o2) {
        if (o1 == null && o2 == null) {
            return null;
        }
        // With one side null, the other array itself is returned, not a copy.
        if (o1 == null) {
            return o2;
        }
        if (o2 == null) {
            return o1;
        }
        int firstLength = o1.length;
        int secondLength = o2.length;
        int[] r = new int[firstLength + secondLength];
        for (int i = 0; i < firstLength; i++) {
            r[i] = o1[i];
        }
        for (int i = 0; i < secondLength; i++) {
            r[i + firstLength] = o2[i];
        }
        return r;
    }

}
