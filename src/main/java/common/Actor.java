/*
 * Base for timed, script-driven actors. It holds an actor's script, rules, playback position and
 * frame bookkeeping, and offers static lookups over packed short tables whose results share one
 * scratch vector. Subclasses supply update() and may override getBlock and fetchBlock, which are
 * read by measureWidth, measureHeight, setSource and cachedBlock; the base versions return the
 * shared empty vector, so those methods then give zero or nothing. updateFrame and cachedBlock
 * each turn a time in hundredths into a frame number and act only when that number changes.
 * clearStatics restarts the id counter and empties the shared vectors and the nine pooled script
 * objects.
 */
package common;

import core.NumVector;
import core.ObjVector;

public abstract class Actor
{
	/**
	 * Returned by the base getBlock and fetchBlock, and by cachedBlock for a repeated frame; every
	 * actor shares it, so callers treat it as read-only.
	 */
	public static NumVector emptyVector = new NumVector();
	/**
	 * Result buffer of findShortBlock and findEntry. It is cleared at the start of each call, so
	 * the next lookup overwrites a returned vector, which must be read or copied first.
	 */
	public static NumVector tempVector = new NumVector();
	/**
	 * Its array holds the nine script objects built in the static block; clearStatics clears each
	 * one.
	 */
	public static ScriptObj scratchPool = new ScriptObj();
	/**
	 * Source of actor ids; clearStatics restarts it at zero, so ids are unique only between such
	 * resets.
	 */
	public static int instanceCount;

	public int id;
	public int handle;
	public int position;
	public int length;
	public String scriptName;
	public String label;
	public ScriptObj scriptObj;
	public boolean wrapping;
	public boolean flagged;
	public boolean active;
	public boolean running;
	public ObjVector rules;
	/**
	 * Frame last served by cachedBlock; -1 until the first call.
	 */
	public int cachedFrame;
	/**
	 * Frame last reported by updateFrame; -1 until the first call.
	 */
	public int lastFrame;
	public int speed;
	public math.LightSource lightSource;
	public ScriptObj sourceObj;
	public int level;
	public int totalTime;

	static
	{
		ObjVector objList = new ObjVector();

		for (int i = 0; i < 9; i++)
			objList.append(new ScriptObj());

		Actor.scratchPool.setAry(objList);
		Actor.instanceCount = 0;
	}

	public Actor()
	{
		// Post-increment: the first actor after a reset gets id 0.
		id = Actor.instanceCount++;
		flagged = false;
		active = true;
		running = true;
		// Starting at -1 means frame 0 counts as a change on the first call.
		cachedFrame = -1;
		lastFrame = -1;
		speed = 1;
	}

	public static NumVector findShortBlock( short[] data, int blockId, int stride )
	{
		Actor.tempVector.clear();
		int found = 0;
		int position = 0;

		while ( position < data.length )
		{
			// Block header: id in bits 5..15, entry count in bits 0..4
			int h = (int) data[ position ];
			// The mask keeps 11 bits, so the sign extension of a header short whose top bit is set
			// does not reach the id.
			int dataBlockId = h >>> 5 & 2047;
			int length = h & 31;

			if ( dataBlockId != blockId )
			{
				// Blocks are read in ascending id order. A smaller id is skipped by jumping over
				// its header and its length * stride values; a larger id ends the search with an
				// empty result. Example with stride 2 and blockId 5: a header with id 3 and count
				// 2 at position 0 moves position to 5, and a header there with id 5 and count 1
				// yields the values at 6 and 7.
				if ( dataBlockId < blockId )
				{
					position = position + length * stride + 1;
					continue;
				}

				break;
			}

			// found counts the values copied, starting just after the header.
			while ( found < length * stride )
			{
				Actor.tempVector.append( (int) data[ position + found + 1 ] );
				found++;
			}

			break;
		}

		return Actor.tempVector;
	}

	public static void playSfxFor( short[] data, int blockId )
	{
		int id = 0;

		// With OS set to 1, table ids are one lower than blockId, so blockId 0 plays nothing.
		if ( engine.EngineConfig.readInt( "OS" ) == 1 )
		{
			id = blockId - 1;

			if ( id < 0 )
				return;
		}
		else
			id = blockId;

		// Nothing is scanned while the VM's page is inactive; otherwise the first matching pair wins.
		if ( !engine.RenderState.getVm().getContext().getStateMachine().isActive() )
			return;

		// data holds pairs of (id, sound)
		for ( int i = 0; i < data.length; i += 2 )
		{
			// Only even indexes hold ids; the sound is the value right after the first id that
			// matches.
			if ( data[ i ] == id )
			{
				engine.Music.playSfx( (int) data[ i + 1 ] );
				return;
			}
		}
	}

	/**
	 * The time step of one update, in units where 100 is one frame: the volume (0..100) of the
	 * current VM's page stack.
	 */
	public static int getSoundLevel()
	{
		return engine.RenderState.getVm().getContext().getStateMachine().getVolume();
	}

	public static void clearStatics()
	{
		Actor.instanceCount = 0;
		Actor.emptyVector.clear();
		Actor.tempVector.clear();
		ObjVector objList = Actor.scratchPool.getAry();

		for ( int i = 0; i < objList.size(); i++ )
		{
			ScriptObj obj = (ScriptObj) objList.get( i );

			if ( obj != null )
				obj.clear();
		}
	}

	public int getHandle()
	{
		return this.handle;
	}

	public void setSpeed( int speed )
	{
		this.speed = speed;
	}

	public void clearSource()
	{
		this.lightSource = null;
		this.sourceObj = null;
	}

	public int updateFrame( int time )
	{
		// A stopped actor reports no frame and leaves lastFrame unchanged.
		if ( !this.running )
			return -1;

		// time is in hundredths of a frame and the cast truncates: both 250 and 299 give frame 2.
		int frame = (int) ( time * 0.01f );

		// Each frame is reported once; a second call within frame 2 returns -1.
		if ( this.lastFrame != frame )
		{
			this.lastFrame = frame;
			return frame;
		}

		return -1;
	}

	/**
	 * Does nothing in the base class.
	 */
	public void draw( float x, float y, float z )
	{
	}

	/**
	 * Advances the actor by one time step and returns true once it has finished.
	 */
	public abstract boolean update();

	public void setPosition( int position )
	{
		this.position = position;
	}

	public boolean isFlagged()
	{
		return this.flagged;
	}

	public void setHandle( int handle )
	{
		this.handle = handle;
	}

	public void setActive( boolean active )
	{
		this.active = active;
	}

	public int getPosition()
	{
		// Java's remainder keeps the sign: position 13 with length 5 gives 3, position -2 gives
		// -2, and length 0 throws ArithmeticException.
		if ( this.wrapping )
			return this.position % this.length;

		return this.position;
	}

	public NumVector fetchBlock( int blockId, int frame )
	{
		return emptyVector;
	}

	public float measureWidth( int blockId )
	{
		// Reads frame 0 of the block. The base getBlock returns the empty vector, so the width is
		// 0 unless a subclass overrides it.
		NumVector block = this.getBlock( blockId, 0 );

		if ( block.size() < 1 )
			return 0.0f;

		// Any size that is a multiple of 7 is read as a seven-value layout, where values 10 and 12
		// at 4 and 6 give a width of 24; other layouts return value 3 as is.
		if ( block.size() % 7 == 0 )
			return Math.max( block.get( 4 ), block.get( 6 ) ) * 2;

		return block.get( 3 );
	}

	public static NumVector findEntry( short[] data, int blockId )
	{
		Actor.tempVector.clear();
		int found = 0;
		int position = 0;

		while ( position < data.length )
		{
			int h = (int) data[ position ];
			int dataBlockId = h >>> 5 & 2047;
			int length = h & 31;

			// Same walk as findShortBlock with one value per entry: smaller ids are skipped, and a
			// larger id or the end of data gives an empty result.
			if ( dataBlockId > blockId )
				break;

			if ( dataBlockId < blockId )
				position = position + length + 1;
			else
			{
				while ( found < length )
				{
					Actor.tempVector.append( (int) data[ position + found + 1 ] );
					found++;
				}

				break;
			}
		}

		return Actor.tempVector;
	}

	/**
	 * Finds the record of stride values whose first value, truncated to int, equals target;
	 * otherwise it returns the start of the last record whose key is below target. Keys must be
	 * ascending.
	 */
	public static int searchFloats( float[] data, int target, int stride )
	{
		// Small tables are scanned linearly, larger ones by binary search
		if ( data.length <= stride << 4 )
		{
			int index = 0;

			while ( index < data.length )
			{
				int value = (int) data[ index ];

				if ( value == target )
					return index;

				// With keys 10, 20, 30 at indexes 0, 2, 4, stride 2 and target 25, the first key
				// above 25 is 30, so the record before it, index 2, is returned.
				if ( value > target )
					return index - stride;

				index += stride;
			}

			// Here index has reached data.length, so the last record is returned: target 40 in the
			// same table gives 4.
			return index - stride;
		}

		int leftBound = 0;
		// The bounds count records, not array slots; rightBound starts at total, one past the last
		// record.
		int total = data.length / stride;
		int rightBound = total;
		int pivotIndex;

		while ( true )
		{
			if ( rightBound < leftBound )
				break;

			// Stops when both bounds meet at total, the only case where the pivot could leave the
			// array.
			if ( rightBound == leftBound && ( rightBound < 0 || rightBound >= total ) )
				break;

			pivotIndex = leftBound + ( rightBound - leftBound >> 1 );
			int stepIndex = pivotIndex * stride;
			int value = (int) data[ stepIndex ];

			if ( target == value )
				return stepIndex;

			// A larger target discards the pivot and everything to its left; otherwise the pivot
			// and its right side go.
			if ( target > value )
				leftBound = pivotIndex + 1;
			else
				rightBound = pivotIndex - 1;
		}

		// After the loop, rightBound is the last record whose key is below target. A target above
		// every key leaves leftBound at total and returns the last record; a target below every
		// key returns record 0.
		if ( leftBound >= total )
			return data.length - stride;

		if ( rightBound < 0 )
			return 0;

		return rightBound * stride;
	}

	public void setRules( ObjVector rules )
	{
		this.rules = rules;

		if ( rules != null )
		{
			// Each element must be a ScriptObj wrapping a ReplaceRule. Each rule gets a copy of
			// the actor's current level, so level must be set before this call; a later change is
			// not passed on.
			for ( int i = 0; i < rules.size(); i++ )
				( (ReplaceRule) ( (ScriptObj) rules.get( i ) ).getObj() ).sourceLevel = this.level;
		}
	}

	public NumVector getBlock( int blockId, int time )
	{
		return emptyVector;
	}

	public int getLength()
	{
		return this.length;
	}

	public NumVector cachedBlock( int blockId, int time, boolean force )
	{
		// Same frame arithmetic as updateFrame, but with its own cachedFrame: times 150 and 199
		// both give frame 1, so the second call returns the empty vector unless force is set.
		int frame = (int) ( time * 0.01f );

		if ( !force && this.cachedFrame == frame )
			return emptyVector;

		this.cachedFrame = frame;
		// fetchBlock receives the frame number, not the raw time.
		return this.fetchBlock( blockId, frame );
	}

	public void setScript( ScriptObj scriptObj, String scriptName )
	{
		this.scriptObj = scriptObj;
		this.scriptName = scriptName;
	}

	public void setRunning( boolean running )
	{
		this.running = running;
	}

	public float measureHeight( int blockId )
	{
		NumVector block = this.getBlock( blockId, 0 );

		if ( block.size() < 1 )
			return 0.0f;

		// A seven-value layout gives twice value 5; other layouts give value 4.
		return block.size() % 7 == 0 ? block.get( 5 ) * 2 : block.get( 4 );
	}

	public void setSource( int blockId, ScriptObj sourceObj )
	{
		NumVector block = this.getBlock( blockId, 0 );

		// An empty block leaves any earlier light source in place.
		if ( block.size() < 1 )
			return;

		// The first seven values feed the LightSource constructor in order.
		this.lightSource = new math.LightSource( block.get( 0 ), block.get( 1 ), block.get( 2 ), block.get( 3 ), block.get( 4 ), block.get( 5 ), block.get( 6 ) );
		this.sourceObj = new ScriptObj( sourceObj );
	}
}
