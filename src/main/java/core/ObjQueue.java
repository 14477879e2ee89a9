/*
 * Doubly linked circular list around a sentinel header node: header.next is the first element,
 * header.prev is the last, and an empty list has the header pointing to itself. Positional access
 * walks from whichever end is nearer. Lookups by value compare with equals on the stored objects.
 */
package core;

public class ObjQueue {
   public Node header;
   public int size;

   public ObjQueue() {
      // The sentinel's obj is null, so getFirst and getLast return null on an empty queue.
      this.header = new Node((Object)null, (Node)null, (Node)null);
      this.size = 0;
      this.header.prev = this.header;
      this.header.next = this.header;
   }

   /**
    * Links a new node between next.prev and next; passing the header as next appends at the end.
    */
   public Node addBefore(Object data, Node next) {
      Node entry = new Node(data, next, next.prev);
      entry.prev.next = entry;
      entry.next.prev = entry;
      ++this.size;
      return entry;
   }

   public void appendFirst(Object data) {
      this.addBefore(data, this.header.next);
   }

   public void appendLast(Object data) {
      this.addBefore(data, this.header);
   }

   /**
    * Each node's links and value are cleared while walking, then the header is pointed back at
    * itself.
    */
   public void clear() {
      Node entry = this.header.next;

      while(entry != this.header) {
         Node next = entry.next;
         entry.prev = null;
         entry.next = null;
         entry.obj = null;
         entry = next;
      }

      this.header.next = this.header;
      this.header.prev = this.header;
      this.size = 0;
   }

   /**
    * Returns the matching Node itself, not its stored object.
    */
   public Object get(Object object) {
      Node entry = this.header.next;

      while(entry != this.header) {
         if (entry.obj.equals(object)) {
            return entry;
         }

         entry = entry.next;
      }

      return null;
   }

   public Object getFirst() {
      return this.header.next.obj;
   }

   public Object getLast() {
      return this.header.prev.obj;
   }

   public int indexOf(Object object) {
      int index = 0;
      Node entry = this.header.next;

      while(entry != this.header) {
         if (entry.obj.equals(object)) {
            return index;
         }

         ++index;
         entry = entry.next;
      }

      return -1;
   }

   public void insert(int index, Object obj) {
      this.addBefore(obj, this.node(index));
   }

   /**
    * Example: with size 6 and index 4, 4 >= 3, so it steps back twice from the header. Index equal
    * to size returns the header, so insert(size, x) appends.
    */
   public Node node(int index) {
      Node entry = this.header;
      if (index >= this.size >> 1) {
         int i;
         for(i = this.size; i > index; --i) {
            entry = entry.prev;
         }
      } else {
         int i = 0;

         while(i <= index) {
            entry = entry.next;
            ++i;
         }
      }

      return entry;
   }

   public Object remove(Object object) {
      Node entry = this.header.next;

      while(entry != this.header) {
         if (entry.obj.equals(object)) {
            return this.remove(entry);
         }

         entry = entry.next;
      }

      return null;
   }

   public Object removeFirst() {
      return this.remove(this.header.next);
   }

   public Object removeLast() {
      return this.remove(this.header.prev);
   }

   public Object set(int index, Object obj) {
      Node entry = this.node(index);
      Object old = entry.obj;
      entry.obj = obj;
      return old;
   }

   public int size() {
      return this.size;
   }

   public Object get(int index) {
      return this.node(index).obj;
   }

   public Object remove(int index) {
      return this.remove(this.node(index));
   }

   /**
    * Passing the header throws, so removeFirst and removeLast on an empty queue throw; the removed
    * node keeps its own links.
    */
   public Object remove(Node node) {
      if (node == this.header) {
         throw new RuntimeException("The queue is empty");
      } else {
         Node prev = node.prev;
         prev.next = node.next;
         node.next.prev = prev;
         --this.size;
         return node.obj;
      }
   }

   public final class Node {
      public Object obj;
      public Node next;
      public Node prev;

      public Node(Object data, Node next, Node prev) {
         this.obj = data;
         this.next = next;
         this.prev = prev;
      }
   }
}
