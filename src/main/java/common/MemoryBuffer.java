/*
 * Caches MemoryC entries in a PriorityQueue with the most recently used at index 0, counting their
 * sizes in usedMemory against capacity. get and del move the key's entry to the front. put adds at
 * the front and, when the total passes capacity, evicts discardable entries from the back through
 * freeMemory, which subtracts each size and disposes the entry. freeMemory never evicts index 0.
 */
package common;

import core.ObjQueue;
import core.PriorityQueue;
import engine.EngineException;

public final class MemoryBuffer {

	/**
	 * Sum of getMemory() of entries added by put, less each entry released.
	 */
	public int usedMemory;
	public int lowWater;
	public int capacity;
	public PriorityQueue queue;
	public String name;

	public MemoryBuffer(int lowWater, int capacity) {
		this("", lowWater, capacity, 2048);
	}

	public MemoryBuffer(int lowWater, int capacity, int initialSize) {
		this("", lowWater, capacity, initialSize);
	}

	public MemoryBuffer(String name, int lowWater, int capacity) {
		this(name, lowWater, capacity, 2048);
	}

	public MemoryBuffer(String name, int lowWater, int capacity, int initialSize) {
		this.lowWater = lowWater;
		this.capacity = capacity;
		queue = new PriorityQueue(initialSize);
		this.name = name;
	}

	public final void releaseMemory(MemoryC memoryObj) {
		int memory = memoryObj.getMemory();
		usedMemory -= memory;
		memoryObj.dispose();
	}

	public void del(Object key) {
		MemoryC memory = (MemoryC) queue.moveToFirst(key);
		if (memory != null) {
			// moveToFirst placed the entry at index 0, so remove(0) drops exactly that entry.
			queue.remove(0);
			releaseMemory(memory);
		}
	}

	public void freeAll() {
		for (int i = 0; i < queue.size(); i++) {
			releaseMemory((MemoryC) queue.get(i));
		}
		queue.clear();
	}

	public int freeMemory(int demandMemorySize) {
		// index begin from 1;
		int index = queue.size() - 1;
		int freeSize = 0;
		for (; index > 0; index--) {
			MemoryC memory = (MemoryC) queue.get(index);
			if (memory.isDiscardable()) {
				int size = memory.getMemory();
				if (size != 0) {
					queue.remove(index);
					releaseMemory(memory);
					// With lowWater below capacity, eviction also stops once usage falls under
					// lowWater, even if the demand is not yet met.
					boolean crossHalf = usedMemory < lowWater && lowWater < capacity;
					freeSize += size;
					if (freeSize >= demandMemorySize || crossHalf) {
						break;
					}
				}
			}
		}
		return freeSize;
	}

	public MemoryC get(Object key) {
		return (MemoryC) queue.moveToFirst(key);
	}

	/**
	 * Sums discardable sizes from the back toward index 1, as freeMemory evicts, stopping before
	 * the entry whose removal would take usage below lowWater. Returns 0 when lowWater equals
	 * capacity.
	 */
	public int getDiscardableMemory() {
		if (lowWater == capacity)
			return 0;
		int memSize = 0;
		for (int index = queue.size() - 1; index > 0; index--) {
			MemoryC memory = (MemoryC) queue.get(index);
			if (memory.isDiscardable()) {
				int size = memory.getMemory();
				memSize += size;
				if (usedMemory - memSize < lowWater)
					return memSize - size;
			}
		}
		return memSize;
	}

	public ObjQueue getElements() {
		return queue;
	}

	public void put(MemoryC memory) {
		int demandSize = memory.getMemory();
		usedMemory += demandSize;
		if (usedMemory > capacity) {
			demandSize = usedMemory - capacity;
			// At least an eighth of capacity is freed: with capacity 1000 and usage 1100, demand
			// is max(100, 125) = 125.
			demandSize = Math.max(demandSize, capacity / 8);
			int totalFreeSize = freeMemory(demandSize);
			System.out.println("Memory buffer " + name + " free " + (totalFreeSize * 100 / demandSize) + "%");
		}
		queue.appendFirst(memory);
		// The entry is already queued and counted when this is thrown.
		if (usedMemory > capacity)
			throw new EngineException("Memory buffer " + name + " overflow " + usedMemory + ":" + capacity);
	}
}
