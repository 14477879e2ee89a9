/*
 * Keeps a fixed ring of 16 reusable effect records that hold geometry buffers, colors, frame
 * counters and an index array. obtain resets the next record in turn and hands it out, and
 * DrawState.draw writes image results into its indices.
 */
package common;

import core.Matrix4;

import engine.GsMMC;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class EffectObj{
	
	public float[] posA;
	public float[] colorA=new float[4],colorB=new float[4];
	public MaterialDef target;
	public int blendMode;
	public float fadeTime;
	public int patternId;
	public boolean visible,active;
	public FloatBuffer vertexBuf;
	public ByteBuffer byteBuf;
	public float[] texCoords;
	public int[] indices;
	public int delay;
	public float speed;
	public int startFrame,endFrame,frame,frameCount;
	public int loopCount;
	public int elapsed;
	public int life;
	public int width,height;
	public int index;
	public int kind;
	public int layer;
	public int order;
	public Matrix4 matrix;
	
	/**
	 * All records are built once in the static block, and GsMMC.applyMemory is passed 16*8*1024 =
	 * 131072 for them.
	 */
	public static EffectObj[] pool=new EffectObj[16];
	public static int poolCursor;
	static{
		for(int i=0;i<pool.length;i++)pool[i]=new EffectObj();
		GsMMC.applyMemory(pool.length*8*1024);
	}
	
	public EffectObj(){
		this.indices=new int[8];
	}
	
	public static void initialize(){
		System.out.println("EffectObj initialize");
	}
	
	/**
	 * The cursor wraps to 0 after the 16th call, so the 17th obtain resets and returns the first
	 * record again. A caller must stop using a record before the ring comes round.
	 */
	public static EffectObj obtain(){
		EffectObj ret=pool[poolCursor++];
		if(poolCursor==pool.length)poolCursor=0;
		ret.reset();
		return ret;
	}
	
	/**
	 * Only the listed fields are cleared, and blendMode returns to 1. Frame counters, timing, size
	 * and matrix keep their earlier values.
	 */
	public void reset(){
		for(int i=0;i<indices.length;i++)indices[i]=0;
		this.vertexBuf=null;
		this.byteBuf=null;
		this.posA=null;
		this.texCoords=null;
		this.target=null;
		this.blendMode=1;
		this.visible=this.active=false;
		this.fadeTime=0;
		this.patternId=0;
	}
}
