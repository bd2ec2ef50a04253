package android.support.v4.b;

public final class j<E> implements Cloneable {
   // marks a removed slot until the arrays are compacted
   private static final Object e = new Object();
   /**
    * True while some slot below d holds the removed marker, so reads that go by position must
    * compact first.
    */
   public boolean a = false;
   public int[] b;
   /**
    * Slots 0 to d-1 are in use, removed markers included; slots from d up are spare.
    */
   public int d;
   public Object[] c_3;


   /**
    * Both arrays are cloned so the copy's inserts and removals never touch this map; the stored
    * values themselves are shared.
    */
   public final Object clone() {
      return this.c();
   }

   public j(int capacity) {
      if(capacity == 0) {
         this.b = c.a;
         this.c_3 = c.c;
      } else {
         int arraySize = c.a(capacity);
         this.b = new int[arraySize];
         this.c_3 = new Object[arraySize];
      }

      this.d = 0;
   }

   public j() {
      this(10);
   }

   private j<E> c() {
      try {
         j copy = (j)super.clone();
         copy.b = (int[])this.b.clone();
         copy.c_3 = (Object[])this.c_3.clone();
         return copy;
      } catch (CloneNotSupportedException ex) {
         // This class implements Cloneable, so super.clone() cannot throw here.
         throw new AssertionError(ex);
      }
   }

   public final E a(int key) {
      int index = c.a(this.b, this.d, key);
      // A non-negative index from c.a means the key is present; a slot holding the removed marker
      // reads as null, the same as an absent key.
      return index >= 0 && this.c_3[index] != e?(E)this.c_3[index]:null;
   }

   /**
    * Removal only marks the slot and defers compaction; an absent or already removed key changes
    * nothing.
    */
   public final void b(int key) {
      int index = c.a(this.b, this.d, key);
      if(index >= 0) {
         if(this.c_3[index] != e) {
            this.c_3[index] = e;
            this.a = true;
            return;
         }
      }

   }

   // drops removed slots and packs the remaining entries to the front
   public final void a() {
      int count = this.d;
      int target = 0;
      int[] keys = this.b;
      Object[] values = this.c_3;

      // Live entries keep their relative order; the moved-from value slot is nulled so it holds no
      // stale reference.
      for(int index = 0; index < count; ++index) {
         Object value = values[index];
         if(value != e) {
            if(index != target) {
               keys[target] = keys[index];
               values[target] = value;
               values[index] = null;
            }

            ++target;
         }
      }

      this.a = false;
      this.d = target;
   }

   /**
    * An existing key is overwritten in place, which also revives a slot that held the removed
    * marker.
    */
   public final void a(int key, E value) {
      int index = c.a(this.b, this.d, key);
      if(index >= 0) {
         this.c_3[index] = value;
      } else {
         // A negative result from c.a is complemented to get the slot where the key belongs.
         index = ~index;
         // A removed slot at exactly that position is reused without shifting anything.
         if(index < this.d && this.c_3[index] == e) {
            this.b[index] = key;
            this.c_3[index] = value;
            return;
         }

         // Compaction runs only when the arrays are full, and it moves entries, so the insert
         // position must be looked up again.
         if(this.a && this.d >= this.b.length) {
            this.a();
            index = ~c.a(this.b, this.d, key);
         }

         if(this.d >= this.b.length) {
            int newSize = c.a(this.d + 1);
            int[] newKeys = new int[newSize];
            Object[] newValues = new Object[newSize];
            System.arraycopy(this.b, 0, newKeys, 0, this.b.length);
            System.arraycopy(this.c_3, 0, newValues, 0, this.c_3.length);
            this.b = newKeys;
            this.c_3 = newValues;
         }

         // Shift the tail up by one to open the slot at index.
         if(this.d - index != 0) {
            System.arraycopy(this.b, index, this.b, index + 1, this.d - index);
            System.arraycopy(this.c_3, index, this.c_3, index + 1, this.d - index);
         }

         this.b[index] = key;
         this.c_3[index] = value;
         ++this.d;
         return;
      }

   }

   /**
    * Compacting first keeps removed entries out of the count.
    */
   public final int b() {
      if(this.a) {
         this.a();
      }

      return this.d;
   }

   /**
    * index is a position from 0 to b()-1 after compaction, not a key.
    */
   public final int c(int index) {
      if(this.a) {
         this.a();
      }

      return this.b[index];
   }

   public final E d(int index) {
      if(this.a) {
         this.a();
      }

      return (E)this.c_3[index];
   }

   public final String toString() {
      if(this.b() <= 0) {
         return "{}";
      } else {
         StringBuilder builder = new StringBuilder(this.d * 28);
         builder.append('{');

         for(int index = 0; index < this.d; ++index) {
            if(index > 0) {
               builder.append(", ");
            }

            int key = this.c(index);
            builder.append(key);
            builder.append('=');
            Object value = this.d(index);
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
