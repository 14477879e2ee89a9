package core;

/**
 * Hash map with separate chaining over a power-of-two table. Key hashes are mixed by spread, then
 * masked to a bucket. The table doubles once size passes a percentage threshold. Null keys and
 * values are rejected. Each map reuses one key iterator and one value iterator.
 */
public final class HashMap {
   public static final int DefaultCapacity = 16;
   public static final int DefaultFactor = 75;
   public Entry[] table;
   /**
    * Percentage, so 75 means the table resizes when it is three quarters full.
    */
   public int loadFactor;
   public int threshold;
   public int size;
   /**
    * keys() returns this same instance after resetting it, so two key iterations over one map
    * cannot run at the same time.
    */
   public Iterator keysIterator;
   public Iterator valuesIterator;

   public HashMap() {
      this(16, 75);
   }

   public HashMap(int capacity) {
      this(capacity, 75);
   }

   /**
    * Capacity is rounded up to a power of two (20 becomes 32) so that indexFor can mask instead of
    * dividing; the threshold is then 75 * 32 / 100 = 24.
    */
   public HashMap(int capacity, int loadFactor) {
      this.loadFactor = loadFactor;
      int newCapacity = 1;

      while(newCapacity < capacity) {
         newCapacity <<= 1;
      }

      this.threshold = loadFactor * newCapacity / 100;
      this.table = new Entry[newCapacity];
   }

   /**
    * The table keeps its current length and threshold.
    */
   public void clear() {
      for(int i = 0; i < this.table.length; ++i) {
         this.table[i] = null;
      }

      this.size = 0;
   }

   public boolean containsKey(Object key) {
      return this.findEntry(key) != null;
   }

   public Object del(Object key) {
      Entry entry = this.removeEntry(key);
      return entry == null ? null : entry.obj;
   }

   public Object get(Object key) {
      Entry entry = this.findEntry(key);
      return entry == null ? null : entry.obj;
   }

   public Iterator keys() {
      if (this.keysIterator == null) {
         this.keysIterator = new Iterator(true);
      }

      this.keysIterator.reset();
      return this.keysIterator;
   }

   /**
    * An existing key has its value replaced and the old value returned; a new key is linked at the
    * head of its bucket and null is returned.
    */
   public Object put(Object key, Object obj) {
      if (key != null && obj != null) {
         int hash = spread(key.hashCode());
         int i = indexFor(hash, this.table.length);

         Object oldValue;
         for(Entry entry = this.table[i]; entry != null; entry = entry.next) {
            if (entry.hash == hash && (entry.key == key || entry.key.equals(key))) {
               oldValue = entry.obj;
               entry.obj = obj;
               return oldValue;
            }
         }

         this.addEntry(hash, key, obj, i);
         return null;
      } else {
         throw new RuntimeException("Key and value can not be null");
      }
   }

   public int size() {
      return this.size;
   }

   public Iterator values() {
      if (this.valuesIterator == null) {
         this.valuesIterator = new Iterator(false);
      }

      this.valuesIterator.reset();
      return this.valuesIterator;
   }

   /**
    * size is compared before it is increased, so with threshold 12 the resize happens while adding
    * the 13th entry.
    */
   public final void addEntry(int hash, Object key, Object obj, int i) {
      this.table[i] = new Entry(hash, key, obj, this.table[i]);
      if (this.size++ >= this.threshold) {
         this.resize(2 * this.table.length);
      }

   }

   public final Entry findEntry(Object key) {
      int hash = spread(key.hashCode());

      for(Entry entry = this.table[indexFor(hash, this.table.length)]; entry != null; entry = entry.next) {
         if (entry.hash == hash && (entry.key == key || entry.key.equals(key))) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Same as h mod length for a power-of-two length; for example h 37 and length 16 give 5.
    */
   public static int indexFor(int h, int length) {
      return h & length - 1;
   }

   public static Entry removeKey(HashMap map, Object key) {
      return map.removeEntry(key);
   }

   public static int sizeOf(HashMap map) {
      return map.size;
   }

   public static Entry[] tableOf(HashMap map) {
      return map.table;
   }

   public final void resize(int newCapacity) {
      Entry[] newTable = new Entry[newCapacity];
      this.transfer(newTable);
      this.table = newTable;
      this.threshold = newCapacity * this.loadFactor / 100;
   }

   /**
    * Each entry is relinked using its stored hash, with no call to hashCode, and the entries of a
    * chain land in reverse order.
    */
   public final void transfer(Entry[] newTable) {
      int newCapacity = newTable.length;

      for(int j = 0; j < this.table.length; ++j) {
         Entry entry = this.table[j];
         if (entry != null) {
            this.table[j] = null;

            while(true) {
               Entry next = entry.next;
               int i = indexFor(entry.hash, newCapacity);
               entry.next = newTable[i];
               newTable[i] = entry;
               if (next == null) {
                  break;
               }

               entry = next;
            }
         }
      }

   }

   /**
    * prev starts equal to the head, so prev == entry marks removal of the head; if the key is
    * absent the loop ends with entry null, which is returned.
    */
   public final Entry removeEntry(Object key) {
      int hash = spread(key.hashCode());
      int i = indexFor(hash, this.table.length);
      Entry prev = this.table[i];
      Entry entry = this.table[i];

      while(entry != null) {
         Entry next = entry.next;
         if (entry.hash == hash && (entry.key == key || entry.key.equals(key))) {
            if (prev != entry) {
               prev.next = next;
            } else {
               this.table[i] = next;
            }

            --this.size;
            return entry;
         }

         prev = entry;
         entry = next;
      }

      return entry;
   }

   /**
    * Folds high bits into low ones, since indexFor uses only the low bits.
    */
   public static int spread(int h) {
      h ^= h >>> 20 ^ h >>> 12;
      return h ^ h >>> 7 ^ h >>> 4;
   }

   public final class Entry {
      public final int hash;
      public final Object key;
      public Object obj;
      public Entry next;

      public Entry(int hash, Object key, Object obj, Entry next) {
         this.hash = hash;
         this.key = key;
         this.obj = obj;
         this.next = next;
      }
   }

   /**
    * nextEntry is the entry to return next, and bucket is the index of the next table slot to
    * scan.
    */
   public final class Iterator {
      public Entry nextEntry;
      public Entry lastEntry;
      public int bucket;
      public boolean useKeys;

      public Iterator(boolean useKeys) {
         this.useKeys = useKeys;
      }

      public boolean hasNext() {
         return this.nextEntry != null;
      }

      /**
       * At the end of a chain the loop loads table[bucket++] until a non-null slot turns up or the
       * table runs out. Calling next when hasNext is false fails on nextEntry.
       */
      public Object next() {
         Object item = this.useKeys ? this.nextEntry.key : this.nextEntry.obj;
         this.lastEntry = this.nextEntry;
         this.nextEntry = this.nextEntry.next;
         if (this.nextEntry == null) {
            for(Entry[] table = HashMap.tableOf(HashMap.this); this.bucket < table.length; this.nextEntry = table[this.bucket++]) {
               if (this.nextEntry != null) {
                  break;
               }
            }
         }

         return item;
      }

      /**
       * Must follow a next call; lastEntry is cleared so the same entry is not removed twice, and
       * nextEntry is left untouched.
       */
      public void remove() {
         Object key = this.lastEntry.key;
         this.lastEntry = null;
         HashMap.removeKey(HashMap.this, key);
      }

      /**
       * An empty map skips the scan, leaving hasNext false.
       */
      public void reset() {
         this.nextEntry = null;
         this.bucket = 0;
         if (HashMap.sizeOf(HashMap.this) > 0) {
            for(Entry[] table = HashMap.tableOf(HashMap.this); this.bucket < table.length; this.nextEntry = table[this.bucket++]) {
               if (this.nextEntry != null) {
                  break;
               }
            }
         }

      }
   }
}
