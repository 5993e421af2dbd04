/*
 * Stand-in for the Android Support Library's ArraySet: a set of the JDK, for the calls
 * AudioCacheService makes (add, remove, contains, isEmpty).
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
