package android.support.v4.util;

public final class SparseArrayCompat<E> implements Cloneable {
   // marks a removed slot until the arrays are compacted
   private static final Object DELETED = new Object();
   /**
    * True while some slot below mSize holds the removed marker, so reads that go by position must
    * compact first.
    */
   public boolean mGarbage = false;
   public int[] mKeys;
   /**
    * Slots 0 to mSize-1 are in use, removed markers included; slots from mSize up are spare.
    */
   public int mSize;
   public Object[] mValues;


   /**
    * Both arrays are cloned so the copy's inserts and removals never touch this map; the stored
    * values themselves are shared.
    */
   public final Object clone() {
      return this.copy();
   }

   public SparseArrayCompat(int capacity) {
      if(capacity == 0) {
         this.mKeys = ContainerHelpers.EMPTY_INTS;
         this.mValues = ContainerHelpers.EMPTY_OBJECTS;
      } else {
         int arraySize = ContainerHelpers.idealIntArraySize(capacity);
         this.mKeys = new int[arraySize];
         this.mValues = new Object[arraySize];
      }

      this.mSize = 0;
   }

   public SparseArrayCompat() {
      this(10);
   }

   private SparseArrayCompat<E> copy() {
      try {
         SparseArrayCompat copy = (SparseArrayCompat)super.clone();
         copy.mKeys = (int[])this.mKeys.clone();
         copy.mValues = (Object[])this.mValues.clone();
         return copy;
      } catch (CloneNotSupportedException ex) {
         // This class implements Cloneable, so super.clone() cannot throw here.
         throw new AssertionError(ex);
      }
   }

   public final E get(int key) {
      int index = ContainerHelpers.binarySearch(mKeys, mSize, key);
      // A non-negative index from binarySearch means the key is present; a slot holding the
      // removed marker reads as null, the same as an absent key.
      return index >= 0 && this.mValues[index] != DELETED?(E)this.mValues[index]:null;
   }

   /**
    * Removal only marks the slot and defers compaction; an absent or already removed key changes
    * nothing.
    */
   public final void remove(int key) {
      int index = ContainerHelpers.binarySearch(mKeys, mSize, key);
      if(index >= 0) {
         if(this.mValues[index] != DELETED) {
            this.mValues[index] = DELETED;
            this.mGarbage = true;
            return;
         }
      }

   }

   // drops removed slots and packs the remaining entries to the front
   public final void gc() {
      int count = this.mSize;
      int target = 0;
      int[] keys = this.mKeys;
      Object[] values = this.mValues;

      // Live entries keep their relative order; the moved-from value slot is nulled so it holds no
      // stale reference.
      for(int index = 0; index < count; ++index) {
         Object value = values[index];
         if(value != DELETED) {
            if(index != target) {
               keys[target] = keys[index];
               values[target] = value;
               values[index] = null;
            }

            ++target;
         }
      }

      this.mGarbage = false;
      this.mSize = target;
   }

   /**
    * An existing key is overwritten in place, which also revives a slot that held the removed
    * marker.
    */
   public final void put(int key, E value) {
      int index = ContainerHelpers.binarySearch(mKeys, mSize, key);
      if(index >= 0) {
         this.mValues[index] = value;
      } else {
         // A negative result from binarySearch is complemented to get the slot where the key belongs.
         index = ~index;
         // A removed slot at exactly that position is reused without shifting anything.
         if(index < this.mSize && this.mValues[index] == DELETED) {
            this.mKeys[index] = key;
            this.mValues[index] = value;
            return;
         }

         // Compaction runs only when the arrays are full, and it moves entries, so the insert
         // position must be looked up again.
         if(this.mGarbage && this.mSize >= this.mKeys.length) {
            this.gc();
            index = ~ContainerHelpers.binarySearch(mKeys, mSize, key);
         }

         if(this.mSize >= this.mKeys.length) {
            int newSize = ContainerHelpers.idealIntArraySize(this.mSize + 1);
            int[] newKeys = new int[newSize];
            Object[] newValues = new Object[newSize];
            System.arraycopy(this.mKeys, 0, newKeys, 0, this.mKeys.length);
            System.arraycopy(this.mValues, 0, newValues, 0, this.mValues.length);
            this.mKeys = newKeys;
            this.mValues = newValues;
         }

         // Shift the tail up by one to open the slot at index.
         if(this.mSize - index != 0) {
            System.arraycopy(this.mKeys, index, this.mKeys, index + 1, this.mSize - index);
            System.arraycopy(this.mValues, index, this.mValues, index + 1, this.mSize - index);
         }

         this.mKeys[index] = key;
         this.mValues[index] = value;
         ++this.mSize;
         return;
      }

   }

   /**
    * Compacting first keeps removed entries out of the count.
    */
   public final int size() {
      if(this.mGarbage) {
         this.gc();
      }

      return this.mSize;
   }

   /**
    * index is a position from 0 to size()-1 after compaction, not a key.
    */
   public final int keyAt(int index) {
      if(this.mGarbage) {
         this.gc();
      }

      return this.mKeys[index];
   }

   public final E valueAt(int index) {
      if(this.mGarbage) {
         this.gc();
      }

      return (E)this.mValues[index];
   }

   public final String toString() {
      if(this.size() <= 0) {
         return "{}";
      } else {
         StringBuilder builder = new StringBuilder(this.mSize * 28);
         builder.append('{');

         for(int index = 0; index < this.mSize; ++index) {
            if(index > 0) {
               builder.append(", ");
            }

            int key = this.keyAt(index);
            builder.append(key);
            builder.append('=');
            Object value = this.valueAt(index);
            // Printing a map that contains itself would otherwise recurse without end.
            if(value != this) {
               builder.append(value);
            } else {
               builder.append("(this Map)");
            }
         }

         builder.append('}');
         return builder.toString();
      }
   }
}
