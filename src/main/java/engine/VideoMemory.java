/*
 * Keeps a byte budget for cached MemoryG objects in an LRU queue whose front is the most recently
 * used, plus one native staging buffer for pixel uploads. track reserves an object's size,
 * evicting discardable objects from the back when space runs short. free calls dispose() at once
 * and queues the object, so that disposeAll can delete its GL objects later with a renderer.
 * initialize must run before reserve, since it sets the capacity and allocates the buffer.
 */
package engine;

import core.ObjVector;
import core.PriorityQueue;

import java.nio.ByteBuffer;

public final class VideoMemory
{
	/**
	 * Allocated once by initialize: 16385 KB when config OS is 0, and 4112 KB otherwise.
	 */
	public static ByteBuffer buffer;
	public static int capacityKb;
	public static int usedBytes;
	public static PriorityQueue lruQueue = new PriorityQueue(16384);
	public static ObjVector disposedObjects = new ObjVector();

	public static void destroy()
	{
		System.out.println(String.format("GsMMG after destroy: max:%d used:%d", capacityKb, usedBytes));
		if (buffer != null)
			engine.GsMMC.freeMemory(buffer.capacity());
		System.out.println(String.format("GsMMC after destroy: %d", engine.GsMMC.getFreeMemory()));
	}

	public static void disposeAll(adapter.GlRenderer renderer)
	{
		synchronized (disposedObjects)
		{
			// Calls dispose(renderer) on every queued object, then empties the queue.
			for (int index = 0; index < disposedObjects.size(); index++)
			{
				common.MemoryG object = (common.MemoryG)disposedObjects.get(index);
				object.dispose(renderer);
			}
			disposedObjects.clear();
		}
	}

	public static int freeBytes()
	{
		return capacityKb - usedBytes;
	}

	public static void initialize()
	{
		if (buffer == null)
		{
			int size = engine.EngineConfig.readInt("OS") == 0
				? 16385
				: 4112;
			buffer = common.Toolkit.getNativeBuffer(size * 1024);
		}
		// A config value below 1 leaves the capacity under 1 and throws.
		capacityKb = engine.EngineConfig.readInt("VideoMemory") * 1024;
		if (capacityKb < 1)
			throw new EngineException("Video Memory must be define");
		engine.GsMMC.applyMemory(buffer.capacity());
		System.out.println("GsMMG initialize:" + capacityKb);
	}

	public static void unreserve(int count)
	{
		usedBytes -= count;
	}

	public static void reset(adapter.GlRenderer renderer)
	{
		evictAll();
		disposeAll(renderer);
	}

	public static void evictAll()
	{
		// Frees every object, whether discardable or not.
		for (int index = 0; index < lruQueue.size(); index++)
		{
			common.MemoryG object = (common.MemoryG)lruQueue.get(index);
			free(object);
		}
		lruQueue.clear();
	}

	public static void reserve(int count)
	{
		int freeBytes = freeBytes();
		if (count > freeBytes)
		{
			// Asks for at least the shortfall or an eighth of capacity, whichever is larger; with
			// capacity 1048576 and a shortfall of 1000, eviction targets 131072.
			int amount = Math.max(count - freeBytes(), capacityKb / 8);
			int freed = evict(amount);
			System.out.println("Video buffer free "
				+ freed / (amount / 100)
				+ "%");
		}
		// Still throws if eviction could not free enough.
		if (count > freeBytes())
			throw new EngineException("Video buffer overflow "
				+ count
				+ ":"
				+ freeBytes());
		usedBytes += count;
	}

	public static void track(common.MemoryG object)
	{
		reserve(object.getMemory());
		// New objects go to the front as most recently used.
		lruQueue.appendFirst(object);
	}

	public static common.MemoryG touch(Object key)
	{
		return (common.MemoryG)lruQueue.moveToFirst(key);
	}

	// Frees discardable entries from the least recently used end
	public static int evict(int target)
	{
		int freed = 0;
		// Walking backward lets removal at index keep the lower, unvisited indexes in place.
		// Non-discardable and zero-size objects are skipped, and the last freed object may
		// overshoot the target.
		for (int index = lruQueue.size() - 1; index >= 0; index--)
		{
			common.MemoryG object = (common.MemoryG)lruQueue.get(index);
			if (!object.isDiscardable())
				continue;
			int memory = object.getMemory();
			if (memory == 0)
				continue;
			lruQueue.remove(index);
			free(object);
			freed += memory;
			if (freed >= target)
				break;
		}
		return freed;
	}

	public static void evictObject(Object key)
	{
		// moveToFirst locates the object and brings it to index 0, so it can then be removed by
		// index.
		common.MemoryG object = (common.MemoryG)lruQueue.moveToFirst(key);
		if (object != null)
		{
			lruQueue.remove(0);
			free(object);
		}
	}

	public static void free(common.MemoryG object)
	{
		int memory = object.getMemory();
		// dispose() runs now; GL deletion waits for disposeAll, which needs a renderer.
		object.dispose();
		usedBytes -= memory;
		synchronized (disposedObjects)
		{
			disposedObjects.append(object);
		}
	}
}
