/*
 * Maps int keys to objects through two parallel arrays kept sorted by key and searched by binary
 * search. delete only marks a slot with the DELETED sentinel and sets garbage. gc compacts the
 * arrays lazily, before any index-based call (size, keyAt, valueAt, indexOfKey) or when put needs
 * room. get and getOrDefault skip compaction and treat a DELETED slot as absent.
 */
package collections;

public class SparseObjectArray<E> implements Cloneable {
    /**
     * Sentinel for removed values, compared by identity, so null can still be stored as a real
     * value.
     */
    private static final Object DELETED = new Object();
    private int[] keys;

    // set when entries were marked DELETED and the arrays still need compacting
    private boolean garbage;
    /**
     * Number of slots in use at the front of the arrays, counting DELETED slots until gc runs.
     */
    private int size;

    private Object[] values;

    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int initialCapacity) {
        // Zero capacity shares the empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            this.keys = ArrayUtils.EMPTY_INTS;
            this.values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            int initialCapacity2 = ArrayUtils.idealCapacity(initialCapacity);
            this.keys = new int[initialCapacity2];
            this.values = new Object[initialCapacity2];
        }
        this.size = 0;
    }

    /**
     * Slides live entries down over DELETED ones in one pass, keeping key order, and nulls the
     * vacated value slots. Example: keys [1,2,3] with 2 deleted become [1,3] and size 2.
     */
    private void gc() {
        int i = this.size;
        int[] iArr = this.keys;
        Object[] objArr = this.values;
        int i2 = 0;
        for (int i3 = 0; i3 < i; i3++) {
            Object obj = objArr[i3];
            if (obj != DELETED) {
                if (i3 != i2) {
                    iArr[i2] = iArr[i3];
                    objArr[i2] = obj;
                    objArr[i3] = null;
                }
                i2++;
            }
        }
        this.garbage = false;
        this.size = i2;
    }

    /**
     * Keys are left in place because size 0 hides them; values are nulled so they are not held.
     */
    public void clear() {
        int i = this.size;
        Object[] objArr = this.values;
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = null;
        }
        this.size = 0;
        this.garbage = false;
    }

    @Override
    public SparseObjectArray<E> clone() {
        try {
            SparseObjectArray<E> sparseObjectArray = (SparseObjectArray) super.clone();
            // The arrays are copied so that puts and deletes on the clone do not touch this
            // instance, while the stored values are shared.
            sparseObjectArray.keys = (int[]) this.keys.clone();
            sparseObjectArray.values = (Object[]) this.values.clone();
            return sparseObjectArray;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void delete(int i) {
        int binarySearch = ArrayUtils.binarySearch(this.keys, this.size, i);
        if (binarySearch >= 0) {
            Object[] objArr = this.values;
            // Deleting the same key twice changes nothing, and garbage is set only on a real
            // change.
            if (objArr[binarySearch] != DELETED) {
                objArr[binarySearch] = DELETED;
                this.garbage = true;
            }
        }
    }

    public E get(int i) {
        return getOrDefault(i, null);
    }

    public E getOrDefault(int i, E e) {
        int binarySearch = ArrayUtils.binarySearch(this.keys, this.size, i);
        // Works without gc because DELETED slots keep their keys, so the binary search still lands
        // on the right index.
        return ((binarySearch < 0 || this.values[binarySearch] == DELETED) ? e : (E) this.values[binarySearch]);
    }

    public int indexOfKey(int i) {
        if (this.garbage) {
            gc();
        }
        return ArrayUtils.binarySearch(this.keys, this.size, i);
    }

    public int keyAt(int i) {
        if (this.garbage) {
            gc();
        }
        return this.keys[i];
    }

    public void put(int i, E e) {
        int binarySearch = ArrayUtils.binarySearch(this.keys, this.size, i);
        if (binarySearch >= 0) {
            this.values[binarySearch] = e;
            return;
        }
        // The code reads a negative search result as the complement of the insertion point; for
        // keys [2,5] and key 4, a result of -2 gives slot 1.
        int i2 = ~binarySearch;
        int i3 = this.size;
        // A DELETED slot at the insertion point is reused in place (last two lines), which keeps
        // the order because the new key falls between that slot's neighbours.
        if (i2 >= i3 || this.values[i2] != DELETED) {
            // Compaction runs only when the arrays are full, and the insertion point is searched
            // again because gc moves entries.
            if (this.garbage && i3 >= this.keys.length) {
                gc();
                i2 = ~ArrayUtils.binarySearch(this.keys, this.size, i);
            }
            if (this.size >= this.keys.length) {
                int idealCapacity = ArrayUtils.idealCapacity(this.size + 1);
                int[] iArr = new int[idealCapacity];
                Object[] objArr = new Object[idealCapacity];
                int[] iArr2 = this.keys;
                System.arraycopy(iArr2, 0, iArr, 0, iArr2.length);
                Object[] objArr2 = this.values;
                System.arraycopy(objArr2, 0, objArr, 0, objArr2.length);
                this.keys = iArr;
                this.values = objArr;
            }
            int i4 = this.size;
            // Shifts the tail one place right to open slot i2 for the new key.
            if (i4 - i2 != 0) {
                int[] iArr3 = this.keys;
                System.arraycopy(iArr3, i2, iArr3, i2 + 1, i4 - i2);
                Object[] objArr3 = this.values;
                System.arraycopy(objArr3, i2, objArr3, i2 + 1, this.size - i2);
            }
            this.keys[i2] = i;
            this.values[i2] = e;
            this.size++;
            return;
        }
        this.keys[i2] = i;
        this.values[i2] = e;
    }

    public void remove(int i) {
        delete(i);
    }

    public int size() {
        if (this.garbage) {
            gc();
        }
        return this.size;
    }

    public E valueAt(int i) {
        if (this.garbage) {
            gc();
        }
        return (E) this.values[i];
    }

    @Override // java.lang.Object
    public String toString() {
        // size() runs gc first, so the loop sees no DELETED slots.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyAt(i));
            sb.append('=');
            E valueAt = valueAt(i);
            // A value that is this map itself prints as a marker, so toString does not recurse
            // forever.
            if (valueAt != this) {
                sb.append(valueAt);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
