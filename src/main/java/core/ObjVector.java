/*
 * Growable Object array in the same style as NumVector. It adds a stable bottom-up merge sort that
 * merges through one static scratch buffer. Lookups compare with equals on the stored elements, so
 * the used slots must not hold null.
 */
package core;

public final class ObjVector {
   public static final int DefaultCapacity = 8;
   /**
    * Holds merged elements during mergeSort and is shared by all instances.
    */
   public static Object[] scratch = new Object[4096];
   public int size;
   public Object[] data;

   public ObjVector() {
      this(8);
   }

   public ObjVector(int capacity) {
      this.data = new Object[capacity];
   }

   public void append(Object object) {
      this.setCapacity(this.size + 1);
      this.data[this.size++] = object;
   }

   public void appendFirst(Object object) {
      this.insert(0, object);
   }

   public void appendLast(Object object) {
      this.append(object);
   }

   /**
    * Used slots are nulled so the vector no longer holds their references.
    */
   public void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.data[i] = null;
      }

      this.size = 0;
   }

   public Object get(int index) {
      return this.data[index];
   }

   /**
    * Returns the stored element that equals the argument, not the argument itself.
    */
   public Object get(Object object) {
      int index = this.indexOf(object);
      return index >= 0 ? this.get(index) : null;
   }

   public Object getFirst() {
      return this.get(0);
   }

   public Object getLast() {
      return this.get(this.size - 1);
   }

   public int indexOf(Object object) {
      for(int i = 0; i < this.size; ++i) {
         if (this.data[i].equals(object)) {
            return i;
         }
      }

      return -1;
   }

   public void insert(int index, Object obj) {
      if (index >= this.size) {
         this.append(obj);
      } else {
         this.setCapacity(this.size + 1);
         int visible = this.size - index;
         if (visible > 0) {
            System.arraycopy(this.data, index, this.data, index + 1, visible);
         }

         this.data[index] = obj;
         ++this.size;
      }
   }

   /**
    * Sorts [start, end) with runs of width 1, 2, 4 and so on. compare(x, y) returning true puts y
    * first, and ties keep the left element first. Example: merging [5,7] with [6] puts 5 and 6 in
    * scratch, moves 7 to the last slot, then copies 6 and 5 back before it, giving [5,6,7].
    */
   public void mergeSort(int start, int end, Comparable comparable) {
      int size = end - start;

      for(int interval = 1; interval < size; interval *= 2) {
         int stop;
         // base < end - interval ensures a second run exists; a leftover single run is already in
         // place.
         for(int base = start; base < end - interval; base = stop) {
            int mid = base + interval;
            stop = mid + interval;
            if (stop > end) {
               stop = end;
            }

            int a = base;
            int b = mid;
            int t = 0;

            // merge the two runs into the scratch buffer until one is exhausted
            while(a < mid && b < stop) {
               Object next;
               if (comparable.compare(this.data[a], this.data[b])) {
                  next = this.data[b];
                  ++b;
               } else {
                  next = this.data[a];
                  ++a;
               }

               scratch[t++] = next;
            }

            // Leftover left-run elements move, from the back, to the end of the merged range;
            // leftover right-run elements are already there.
            while(a < mid) {
               --b;
               --mid;
               this.data[b] = this.data[mid];
            }

            // Scratch is copied back in reverse, just before the tail that is already in place.
            while(t > 0) {
               --b;
               this.data[b] = scratch[--t];
            }
         }
      }

   }

   /**
    * Returns the element, shifts the tail left and nulls the freed last slot.
    */
   public Object remove(int index) {
      int nvis = this.size - index - 1;
      Object object;
      if (nvis > 0) {
         object = this.data[index];
         System.arraycopy(this.data, index + 1, this.data, index, nvis);
      } else {
         object = this.data[this.size - 1];
      }

      --this.size;
      this.data[this.size] = null;
      return object;
   }

   public Object remove(Object object) {
      int index = this.indexOf(object);
      return index >= 0 ? this.remove(index) : null;
   }

   public Object removeFirst() {
      return this.remove(0);
   }

   public Object removeLast() {
      return this.remove(this.size - 1);
   }

   public void set(int index, Object object) {
      this.data[index] = object;
   }

   public void setCapacity(int minCapacity) {
      int length = this.data.length;
      if (minCapacity <= length) {
         return;
      }

      // Example: the default length 8 grows to 13.
      int newLength = length * 3 / 2 + 1;
      if (newLength < minCapacity) {
         newLength = minCapacity;
      }

      Object[] newData = new Object[newLength];
      System.arraycopy(this.data, 0, newData, 0, this.size);
      this.data = newData;
   }

   public int size() {
      return this.size;
   }

   public void swap(int index1, int index2) {
      Object object = this.data[index1];
      this.data[index1] = this.data[index2];
      this.data[index2] = object;
   }
}
