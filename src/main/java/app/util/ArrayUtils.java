/*
 * Null-tolerant membership checks for int and object arrays, done by a linear scan.
 */
package app.util;

import androidx.annotation.Nullable;

import com.google.common.base.Objects;

public final class ArrayUtils {

    /**
     * A null array holds nothing, so the answer is false.
     */
    public static boolean contains(@Nullable int[] array, int value) {
        if (array == null) {
            return false;
        } else {
            for (int v : array) {
                if (v == value) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A null array counts as empty; Guava Objects.equal makes a null value match a null element.
     */
    public static <T> boolean containsObject(@Nullable T[] array, T value){
        int length = array != null ? array.length : 0;

        for(int index = 0; index < length; index++) {
            if (Objects.equal(array[index], value)) {
                if (index >= 0) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }
}
