/*
 * Stand-in for the Support Library's ArraySet, which the served release (r7) lacks: a plain set.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hashed here, whereas the library's ArraySet is array-backed.
 */
public class ArraySet<E> extends HashSet<E> {
}
