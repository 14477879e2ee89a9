/*
 * Describes a rename from a source name and index to a target name and index, optionally carrying
 * a target object, a key and a child rule list. linkReplacement resolves a name and index against
 * a list of child rules and writes the outcome into a result the caller owns. A rule built with
 * the script constructor has a scriptObj, and linkReplacement never chooses such a rule. getRefAt
 * reads one reference out of a rule list.
 */
package common;

import core.ObjVector;

public final class ReplaceRule
{
	public String sourceText;
	public int sourceIndex;
	public String targetText;
	public int targetIndex;
	public ScriptObj targetObj;
	public String targetKey;
	public ObjVector childList;
	public ScriptObj scriptObj;
	/**
	 * Actor.setRules copies the owning actor's level into this field.
	 */
	public int sourceLevel;
	public String[] sourceParts;
	public String[] targetParts;

	public ReplaceRule( String srcTag, int srcOffset, String dstTag, int dstOffset, ScriptObj obj, String key, ObjVector children )
	{
		this.sourceText = srcTag;
		this.sourceIndex = srcOffset;
		this.targetText = dstTag;
		this.targetIndex = dstOffset;
		this.targetObj = obj;
		this.targetKey = key;
		this.childList = children;
	}

	public static void linkReplacement( String srcTag, int srcOffset, ObjVector children, ReplaceRule result )
	{
		// The result starts as an identity mapping with no target; it stands if no child matches.
		result.sourceText = srcTag;
		result.sourceIndex = srcOffset;
		result.childList = children;
		result.targetObj = null;
		result.targetKey = null;

		if ( srcTag == null || children == null )
			return;

		for ( int i = 0; i < children.size(); i++ )
		{
			ReplaceRule rhs = (ReplaceRule) ( (ScriptObj) children.get( i ) ).getObj();

			// Names must be equal as text. Only rules
			// without a scriptObj qualify, and the first accepted one wins.
			if ( rhs.sourceText != null && srcTag.equals( rhs.sourceText ) && rhs.scriptObj == null )
			{
				result.childList = rhs.childList;

				// A child index of 0 or more must equal srcOffset: a child a:2 to b:5 turns a:2
				// into b:5 and skips a:1. A negative index matches any offset and keeps it, so
				// a:-1 to b:3 turns a:2 into b:2.
				if ( rhs.sourceIndex >= 0 )
				{
					if ( rhs.sourceIndex != srcOffset )
						continue;

					result.sourceText = rhs.targetText;
					result.sourceIndex = rhs.targetIndex;
					result.targetKey = rhs.targetKey;
					result.targetObj = rhs.targetObj;
					break;
				}

				result.sourceText = rhs.targetText;
				result.targetKey = rhs.targetKey;
				result.targetObj = rhs.targetObj;
				break;
			}
		}
	}

	public static ScriptObj getRefAt( int index, ObjVector list )
	{
		// Returns null for a null list or an index past its end.
		if ( list == null || index >= list.size() )
			return null;

		ScriptObj obj = (ScriptObj) list.get( index );
		return obj.getRef();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Builds text such as "Replace a : 2 to b : 5".
		sb.append( this.sourceText ).append( " : " ).append( this.sourceIndex ).append( " to " );
		sb.append( this.targetText ).append( " : " ).append( this.targetIndex );
		return "Replace " + sb.toString();
	}

	public ReplaceRule( String srcTag, ScriptObj obj, String fromList, String toList )
	{
		this.scriptObj = obj;
		this.sourceText = srcTag;

		// Comma-separated lists become arrays; a null list leaves its array null.
		if ( fromList != null )
			this.sourceParts = fromList.split( "," );

		if ( toList != null )
			this.targetParts = toList.split( "," );
	}

	public ReplaceRule()
	{
	}
}
