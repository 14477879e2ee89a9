/*
 * Builds a rolling int hash of a path: each push saves the current hash in the path array and
 * folds in a new key, and pop restores the saved hash. equals and hashCode use only that hash.
 * Sixty-four instances with room for 16 entries each are pooled and handed out in a cycle by
 * acquire.
 */
package common;

import engine.GsMMC;

public final class UniPath {
   public static int poolIndex = 0;
   public static UniPath[] pool;
   public int[] path;
   public int length;
   public int hash;
   public int tag;

   static {
      pool = new UniPath[64];

      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new UniPath(16);
      }

      GsMMC.applyMemory(pool.length * 64);
   }

   public UniPath(UniPath src) {
      this.path = new int[src.path.length];
      this.copyFrom(src);
   }

   /**
    * The 65th call returns the first instance again, and an instance keeps its earlier contents
    * until reset is called.
    */
   public static UniPath acquire() {
      UniPath path = pool[poolIndex++];
      if (poolIndex == pool.length) {
         poolIndex = 0;
      }

      return path;
   }

   public static void initialize() {
      System.out.println("UniPath initialize");
   }

   public int getTag() {
      return this.tag;
   }

   /**
    * Restores the hash saved by the latest push; tag keeps its value, and an empty path throws.
    */
   public void pop() {
      this.hash = this.path[--this.length];
   }

   public UniPath reset() {
      this.length = 0;
      this.hash = 0;
      return this;
   }

   /**
    * Two paths with equal hashes compare equal even when their entries differ.
    */
   @Override
   public boolean equals(Object obj) {
      UniPath other = (UniPath)obj;
      return this.hash == other.hash;
   }

   @Override
   public int hashCode() {
      return this.hash;
   }

   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');

      for(int i = 0; i < this.length; ++i) {
         buffer.append(this.path[i]);
         if (i < this.length - 1) {
            buffer.append(',');
         }
      }

      buffer.append(']');
      return buffer.toString();
   }

   public UniPath(int size) {
      this.path = new int[size];
      this.length = 0;
   }

   /**
    * Copies only the used prefix, so the target array must hold at least src.length entries.
    */
   public UniPath copyFrom(UniPath src) {
      for(int i = 0; i < src.length; ++i) {
         this.path[i] = src.path[i];
      }

      this.tag = src.tag;
      this.length = src.length;
      this.hash = src.hash;
      return this;
   }

   /**
    * Example: from hash 0, key "a" (hashCode 97), no 2, sub 1 gives h1 = 3007, h2 = 201 and a new
    * hash of 3208.
    */
   public void pushKey(String key, int no, int sub) {
      this.path[this.length++] = this.hash;
      int h1 = key.hashCode() * 31;
      int h2 = no * 100 + sub;
      this.hash = this.hash * 31 + (h1 + h2);
   }

   public UniPath pushTag(int key) {
      this.path[this.length++] = this.hash;
      this.hash = this.hash * 31 + key;
      this.tag = key;
      return this;
   }
}
