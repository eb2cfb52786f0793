/*
 * Abstract random-access list base whose constructor passes false to the superclass constructor.
 */
package com.google.android.gms.internal.ads;

import java.util.RandomAccess;

abstract class AbstractArrayList extends BaseList implements RandomAccess, ModifiableList, IndexedList {
    protected AbstractArrayList() {
        super(false);
    }
}
