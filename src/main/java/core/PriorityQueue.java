package core;

/**
 * A queue that keeps an index from its elements to their nodes, so that an
 * element can be found and moved to the first position without a search.
 */
 
public final class PriorityQueue extends ObjQueue
{
	// The hashtable maps object references to node references
	public HashMap nodeIndex;
	
	/**
	 * Creates a priority queue instance with a given initial capacity.
	 */
	public PriorityQueue (final int PQUEUE_CAP)
	{
		// call super constructor
		super();
		
		nodeIndex = new HashMap(PQUEUE_CAP);
	}
	
	/**
	 * Creates a priority queue with a default capacity.
	 */
	public PriorityQueue()
	{
		this(256);
	}
	
	/**
	 * Adds a new element before a particular node.
	 * Returns the new node containing the element.
	 */
	public ObjQueue.Node addBefore (final Object OBJ, final ObjQueue.Node NODE)
	{
		final ObjQueue.Node node = super.addBefore (OBJ, NODE);
		// Every insertion passes through here, so the index stays in step with the list and
		// moveToFirst can find any element added this way.
		nodeIndex.put (OBJ, node);
		return(node);
	}
	
	/**
	 * Removes all the elements in the queue.
	 */
	public void clear()
	{
		// Both the index and the list are cleared so that no index entry keeps pointing at a
		// dropped node.
		nodeIndex.clear();
		super.clear();
	}
	
	/**
	 * Moves an object to the top ("first" position) of the queue. If the object isn't
	 * part of the queue, this method returns null.
	 */
	public Object moveToFirst (final Object OBJ)
	{
		final ObjQueue.Node node = ((ObjQueue.Node) nodeIndex.get(OBJ));
		
		if (node == null)
			return(null);
		
		// unlinking the node from the old position
		if (node.prev != header)
		{	
			// Runs only when the node does not already follow the header, that is, when it is not
			// already first.
			node.prev.next = node.next;
			node.next.prev = node.prev;
			
			// finally inserting the node at the top of the queue
			node.next = header.next;
			// header.next is read into node.next before header.next is overwritten below, so these
			// four assignments must stay in this order.
			node.next.prev = node;
			node.prev = header;
			header.next = node;
		}
		
		return(node.obj);
	}

	/**
	 * Removes an element from the linked list.
	 * Returns the object of the removed node.
	 */
	public Object remove (final ObjQueue.Node node)
	{
		// The index entry is dropped too, so that moveToFirst cannot return a node that is no
		// longer linked.
		nodeIndex.del(node.obj);
		return(super.remove (node));
	}
}
