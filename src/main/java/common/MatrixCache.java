/*
 * Caches each model and slot's bone matrices per frame in a shared MemoryBuffer, so a frame's
 * matrices are stored once and then copied back out. write looks the entry up with the reused
 * keyFactory, builds and registers one on a miss, and keeps the first copy of each frame. read
 * returns false when the entry or frame is missing. Both stamp lastFrame with the current tick,
 * which isDiscardable checks, and initBuffer must run before either because both dereference
 * cache.
 */
package common;

import engine.EngineConfig;
import engine.GsMMC;
import engine.GsManager;

public final class MatrixCache implements MemoryC
{
  public static MemoryBuffer cache;
  /**
   * Reused by every lookup; read and write overwrite its hash on each call.
   */
  public static MatrixCacheKey keyFactory = new MatrixCacheKey();
  public float blocks[][];
  public MatrixCacheKey key;
  public int lastFrame;
  public int stride;
  public int memorySize;

  public static final class MatrixCacheKey
  {
    public int hash;

    public MatrixCacheKey()
    {
    }

    public MatrixCacheKey( String name, int slot )
    {
      setKey(name, slot);
    }

    public MatrixCacheKey setKey( String name, int slot )
    {
      // The slot fills the low 8 bits, e.g. name hash 5 and slot 3 give 1283; equality compares
      // only this value.
      hash = (name.hashCode() << 8) + slot;
      return this;
    }

    @Override
    public boolean equals( Object obj )
    {
      MatrixCacheKey other = (MatrixCacheKey) obj;
      return this.hash == other.hash;
    }

    @Override
    public int hashCode()
    {
      return hash;
    }
  }

  public MatrixCache( String modelPath, int slot )
  {
    Skeleton skel = Skeleton.load(modelPath);
    int fc = skel.getFrameCount(slot) + 1;
    stride = skel.getBoneCount();
    // Reserves 48 bytes (12 floats) per bone per frame plus 8 per frame, e.g. 20 bones and fc 31
    // give 29760 + 248 = 30008; valid frame indices run from 0 to frameCount.
    int dataBytes = stride * fc * 12 * 4 + fc * 4 * 2;
    memorySize = dataBytes;
    GsMMC.applyMemory(memorySize);
    key = new MatrixCacheKey(modelPath, slot);
    blocks = new float[fc][];
  }

  public static void initBuffer()
  {
    int m = EngineConfig.readInt("MatrixMemory");
    if( m == 0 )
    {
      m = 4096;
    }
    // The setting is read in kilobytes and falls back to 4096 when zero, giving 4194304 bytes,
    // half of which is the first size argument.
    m *= 1024;
    cache = new MemoryBuffer("matrix", m / 2, m);
    GsMMC.appendBuffer(cache);
  }

  public static boolean read( String path, int slot, int frame, float boneMatrices[] )
  {
    MatrixCache m = (MatrixCache) cache.get(keyFactory.setKey(path, slot));
    if( m == null )
    {
      return false;
    }
    m.lastFrame = GsManager.getFrameTick();
    boolean read = m.readBlock(frame, boneMatrices);
    return read;
  }

  public static boolean fitsLimit( int dataBytes, boolean use8Bit )
  {
    // 96 bytes are allowed in 8-bit mode and 48 otherwise, so 60 bytes fits only with use8Bit.
    if( use8Bit )
    {
      if( dataBytes > 12 * 8 )
      {
        return false;
      }
    }
    else
    {
      if( dataBytes > 12 * 4 )
      {
        return false;
      }
    }
    return true;
  }

  public static void write( String path, int slot, int frame, float boneMatrices[] )
  {
    MatrixCache m = (MatrixCache) cache.get(keyFactory.setKey(path, slot));
    if( m == null )
    {
      m = new MatrixCache(path, slot);
      cache.put(m);
    }
    m.lastFrame = GsManager.getFrameTick();
    m.writeBlock(frame, boneMatrices);
  }

  public static void clearAll()
  {
    if( cache != null )
    {
      cache.freeAll();
    }
  }

  public boolean readBlock( int frame, float boneMatrices[] )
  {
    if( blocks[frame] == null )
    {
      return false;
    }
    System.arraycopy(blocks[frame], 0, boneMatrices, 0, blocks[frame].length);
    return true;
  }

  public void writeBlock( int frame, float boneMatrices[] )
  {
    // The first write of a frame wins; boneMatrices must hold at least stride * 12 floats.
    if( blocks[frame] != null )
    {
      return;
    }
    int l = stride * 12;
    float mx[] = new float[l];
    System.arraycopy(boneMatrices, 0, mx, 0, l);
    blocks[frame] = mx;
  }

  @Override
  public boolean equals( Object obj )
  {
    MatrixCacheKey other;
    // Accepting a bare key lets a MatrixCacheKey lookup compare equal to a stored entry.
    if( obj instanceof MatrixCache )
    {
      other = ((MatrixCache) obj).key;
    }
    else
    {
      other = (MatrixCacheKey) obj;
    }
    return key.equals(other);
  }

  @Override
  public int hashCode()
  {
    return key.hashCode();
  }

  @Override
  public int getMemory()
  {
    return memorySize;
  }

  @Override
  public boolean isDiscardable()
  {
    return lastFrame < GsManager.getFrameTick();
  }

  @Override
  public void dispose()
  {
    blocks = null;
    key = null;
    // Returns exactly the amount reserved in the constructor.
    GsMMC.freeMemory(memorySize);
    memorySize = 0;
  }
}
