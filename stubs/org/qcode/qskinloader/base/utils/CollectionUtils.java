package org.qcode.qskinloader.base.utils;

import java.util.Collection;

/** Stand-in for the QSkinLoader library's CollectionUtils (not served by a registry): the one method the app calls. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
