package android.support.v4.util;

/**
 * Array helpers for SparseArrayCompat: empty arrays, the ideal array size and a binary search.
 */
final class ContainerHelpers {
   static final int[] EMPTY_INTS = new int[0];
   static final Object[] EMPTY_OBJECTS = new Object[0];

   /**
    * Rounds need up so that need * 4 bytes fills a block of 2^i - 12 bytes.
    */
   static int idealIntArraySize(int need) {
      need *= 4;
      for(int i = 4; i < 32; i++) {
         if(need <= (1 << i) - 12) {
            need = (1 << i) - 12;
            break;
         }
      }
      return need / 4;
   }

   /**
    * Searches the first size keys; an absent key gives the complement of its insertion point.
    */
   static int binarySearch(int[] keys, int size, int key) {
      int lo = 0;
      int hi = size - 1;
      while(lo <= hi) {
         int mid = (lo + hi) >>> 1;
         int value = keys[mid];
         if(value < key) {
            lo = mid + 1;
         } else if(value > key) {
            hi = mid - 1;
         } else {
            return mid;
         }
      }
      return ~lo;
   }
}
