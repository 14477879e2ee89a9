/*
 * Growable int array: size counts used slots at the front of data, and capacity grows by half plus
 * one when an add needs more room.
 */
package core;

public final class NumVector {
   public static final int DefaultCapacity = 16;
   public int size;
   public int[] data;

   public NumVector() {
      this(16);
   }

   /**
    * Zero is allowed; it grows to 1 on the first append.
    */
   public NumVector(int capacity) {
      if (capacity < 0) {
         throw new RuntimeException("Capacity cannot be negative");
      } else {
         this.data = new int[capacity];
      }
   }

   public void append(int value) {
      this.setCapacity(this.size + 1);
      this.data[this.size++] = value;
   }

   /**
    * Only resets size; old values stay in data until they are overwritten.
    */
   public void clear() {
      this.size = 0;
   }

   public int get(int index) {
      return this.data[index];
   }

   public int indexOf(int object) {
      for(int i = 0; i < this.size; ++i) {
         if (object == this.data[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An index at or past size appends; otherwise the tail shifts right by one.
    */
   public void insert(int index, int object) {
      if (index >= this.size) {
         this.append(object);
      } else {
         this.setCapacity(this.size + 1);
         int visible = this.size - index;
         if (visible > 0) {
            System.arraycopy(this.data, index, this.data, index + 1, visible);
         }

         this.data[index] = object;
         ++this.size;
      }
   }

   /**
    * Shifts the tail left, zeroes the freed last slot and returns the removed value.
    */
   public int remove(int index) {
      int last = this.size - index - 1;
      int object = this.data[index];
      if (last > 0) {
         System.arraycopy(this.data, index + 1, this.data, index, last);
      }

      this.data[--this.size] = 0;
      return object;
   }

   public void set(int index, int object) {
      this.data[index] = object;
   }

   public void setCapacity(int minCapacity) {
      int length = this.data.length;
      if (minCapacity <= length) {
         return;
      }

      // Example: a length of 16 grows to 25, unless minCapacity is larger, in which case
      // minCapacity is used.
      int newLength = length * 3 / 2 + 1;
      if (newLength < minCapacity) {
         newLength = minCapacity;
      }

      int[] newData = new int[newLength];
      System.arraycopy(this.data, 0, newData, 0, this.size);
      this.data = newData;
   }

   public int size() {
      return this.size;
   }

   public void swap(int index1, int index2) {
      int tmp = this.data[index1];
      this.data[index1] = this.data[index2];
      this.data[index2] = tmp;
   }
}
