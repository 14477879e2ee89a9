/*
 * Loads a script table resource: a length-prefixed block whose bytes pass through Toolkit.encrypt,
 * keyed by the length written in decimal, and are then parsed as a string table followed by names
 * and by groups of strings, floats, ints and shorts. Names and string groups hold indexes into the
 * string table. The estimated size is reported to GsMMC on load and given back on dispose.
 * Resources compare and hash by path, and a resource is discardable while ScriptStack does not
 * handle its path.
 */
package common;

import adapter.AdaIO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptResource implements MemoryC
{
	public String path;
	public String[] names;
	public String[][] nameGroups;
	public float[][] floatGroups;
	public int[][] intGroups;
	public short[][] shortGroups;
	/**
	 * Estimate: 40 plus 2 per character for each string, 8 per name, and 2 or 4 per group entry
	 * depending on type.
	 */
	public int memorySize;

	public static ScriptResource load( String path )
	{
		ScriptResource resource = new ScriptResource();

		try ( DataInputStream rawInput = new DataInputStream( AdaIO.getResourceContent( path ) ) )
		{
			int totalSize = rawInput.readInt();
			// The key is the decimal text of totalSize, so it changes with the block size.
			byte[] key = String.valueOf( totalSize ).getBytes();
			byte[] data = new byte[ totalSize ];
			rawInput.readFully( data );
			Toolkit.encrypt( data, key );
			DataInputStream input = new DataInputStream( new ByteArrayInputStream( data ) );
			int memorySize = 0;
			// Counts and sizes are signed shorts; a negative one fails the array allocation and is
			// reported through the catch below.
			short stringCount = input.readShort();
			String[] strings = new String[ stringCount ];

			for ( int i = 0; i < stringCount; i++ )
			{
				// Each string passes through StringTable.translate before it is stored.
				strings[ i ] = StringTable.translate( input.readUTF() );
				memorySize += 40 + strings[ i ].length() * 2;
			}

			short nameCount = input.readShort();
			String[] names = new String[ nameCount ];

			for ( int i = 0; i < nameCount; i++ )
			{
				// Indexes into the string table are read as shorts; an index outside the table
				// throws and fails the load.
				int index = input.readShort();
				names[ i ] = strings[ index ];
				memorySize += 8;
			}

			// Sections must appear in this order: strings, names, name groups, float groups, int
			// groups, short groups.
			short groupCount = input.readShort();
			String[][] nameGroups = new String[ groupCount ][];

			for ( int i = 0; i < groupCount; i++ )
			{
				short size = input.readShort();
				memorySize += size * 2;
				String[] entries = new String[ size ];

				for ( int j = 0; j < size; j++ )
				{
					int index = input.readShort();
					entries[ j ] = strings[ index ];
				}

				nameGroups[ i ] = entries;
			}

			short floatGroupCount = input.readShort();
			float[][] floatGroups = new float[ floatGroupCount ][];

			for ( int i = 0; i < floatGroupCount; i++ )
			{
				short size = input.readShort();
				memorySize += size * 4;
				float[] values = new float[ size ];

				for ( int j = 0; j < size; j++ )
					values[ j ] = input.readFloat();

				floatGroups[ i ] = values;
			}

			short intGroupCount = input.readShort();
			int[][] intGroups = new int[ intGroupCount ][];

			for ( int i = 0; i < intGroupCount; i++ )
			{
				short size = input.readShort();
				memorySize += size * 4;
				int[] values = new int[ size ];

				for ( int j = 0; j < size; j++ )
					values[ j ] = input.readInt();

				intGroups[ i ] = values;
			}

			short shortGroupCount = input.readShort();
			short[][] shortGroups = new short[ shortGroupCount ][];

			for ( int i = 0; i < shortGroupCount; i++ )
			{
				short size = input.readShort();
				memorySize += size * 2;
				short[] values = new short[ size ];

				for ( int j = 0; j < size; j++ )
					values[ j ] = input.readShort();

				shortGroups[ i ] = values;
			}

			resource.names = names;
			resource.nameGroups = nameGroups;
			resource.floatGroups = floatGroups;
			resource.intGroups = intGroups;
			resource.shortGroups = shortGroups;
			resource.memorySize = memorySize;
			input.close();
			// path is set only after a full parse.
			resource.path = path;
			engine.GsMMC.applyMemory( memorySize );
			return resource;
		}
		catch ( Exception e )
		{
			// Any failure, including a missing resource or a short read, becomes an
			// EngineException that names the path.
			throw new engine.EngineException( "Don't load script " + path );
		}
	}

	@Override
	public void dispose()
	{
		this.names = null;
		this.nameGroups = null;
		this.floatGroups = null;
		this.intGroups = null;
		this.shortGroups = null;
		// Zeroing memorySize means a second dispose frees nothing more.
		engine.GsMMC.freeMemory( this.memorySize );
		this.memorySize = 0;
	}

	@Override
	public boolean equals( Object other )
	{
		// Accepts a ScriptResource or a path String, so a resource can be found by its path.
		String otherPath = other instanceof ScriptResource ? ( (ScriptResource) other ).path : (String) other;
		return otherPath.equals( this.path );
	}

	@Override
	public int getMemory()
	{
		return this.memorySize;
	}

	@Override
	public int hashCode()
	{
		// Uses the path's String hash, which keeps hashing consistent with equals against a bare
		// path.
		return this.path.hashCode();
	}

	@Override
	public boolean isDiscardable()
	{
		// Discardable only while ScriptStack reports that it does not handle this path.
		return !ScriptStack.handles( this.path );
	}
}
