/*
 * Tracks one process-wide memory budget as a signed counter. When a request would exhaust that
 * budget, it frees space from registered buffers, taking the one with the most discardable memory
 * first. Callers register buffers with appendBuffer, charge allocations with applyMemory and give
 * them back with freeMemory. The initialize method discards buffers and rebases the counter on
 * configured totals.
 */
package engine;

import common.MemoryBuffer;

import core.ObjVector;

public
final
class GsMMC
{
  public static ObjVector buffers;

  // it is estimated about 10M
  public static int availableMemory = 10485760 - 1;
  public static int reserveMemory = 0;

  static
  {
    buffers = new ObjVector();
  }

  public static void setAvailableMemory(int memsize)
  {
    availableMemory = memsize;
  }

  public static void appendBuffer(MemoryBuffer buffer)
  {
    int index = buffers.indexOf(buffer);

    if (index>=0) return;

    buffers.append(buffer);
  }

  public static void applyMemory(int memsize)
  {
    // Reclaim runs only while the counter is nonnegative and not above the request. Once it is
    // negative, later requests just lower it further.
    if (availableMemory <= memsize && availableMemory>=0)
    {
      reclaimMemory(memsize, true);
      availableMemory -= memsize;
      return;
    }

    availableMemory -= memsize;
  }

  public static void freeMemory(int memsize)
  {
    availableMemory += memsize;
  }

  public static int getFreeMemory()
  {
    return availableMemory;
  }

  public static int getReserveMemory()
  {
    return reserveMemory;
  }

  public static void initialize()
  {
    for (int i=0; i<buffers.size(); i++)
    {
      MemoryBuffer buffer = (MemoryBuffer)buffers.get(i);

      if (buffer.getDiscardableMemory()>=0)
      {
        buffer.freeAll();
      }
    }

    int totalMemory = EngineConfig.readInt( "TotalMemory" );
    int keepMemory = EngineConfig.readInt( "KeepMemory" );

    // The configured values are scaled by 1024, so 2048 total and 1024 kept give 1048576.
    int avaliabe_memory = ( totalMemory-keepMemory )*1024;
    // This measures what was charged before initialize against the starting budget, so a counter
    // of 10485759 gives 1.
    int used = Math.abs(10485760 - availableMemory );

    availableMemory = avaliabe_memory  - used ;

    System.out.println( "GsMMC totalMemory:"+ totalMemory + " keepMemory:"+ keepMemory+
               " avaliabe_memory:" + avaliabe_memory +" used:" + used +   " free:"+availableMemory);

    if (availableMemory < 1 )
      throw new RuntimeException("Memory is smaller");

    System.out.println( "GsMMC initialize:"+availableMemory);
  }

  public static void setReserveMemory(int reserve)
  {
    reserveMemory = reserve;
  }

  public static void reclaimMemory(int neededMemory, boolean endless)
  {
  	//discard the largest buffer
    do
    {
      // Starting at 1 means a buffer reporting zero or negative discardable memory is never
      // picked.
      int memsize = 1;
      MemoryBuffer maxBuffer = null;

      for (int i=0; i<buffers.size(); i++)
      {
        MemoryBuffer buffer = (MemoryBuffer)buffers.get(i);

        int discardable = buffer.getDiscardableMemory();
        if (discardable >= memsize)
        {
          memsize = discardable;
          maxBuffer = buffer;
        }
      }

      if (maxBuffer==null) {
        // With endless set, running out of buffers is an error. Otherwise the reclaim stops
        // quietly.
        if (endless) {
          throw new EngineException("System memory overflow "+neededMemory+":"+availableMemory);
        }
				else {
          break;
        }
      }

      maxBuffer.freeMemory(Math.min(neededMemory, memsize));

      // The loop stops only once the counter exceeds the request, so the counter has to rise
      // during a pass.
      if (availableMemory > neededMemory) {
        break;
      }
    }
    while(true);
  }

}
