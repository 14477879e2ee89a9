package common;

import core.Matrix4;

/**
 * Pooled by RenderPipeline and reused across frames, so clearRefs must drop references that would
 * otherwise keep objects alive.
 */
public final class RenderCommand
{
	public Matrix4 matrix;
	public DrawState material;
	public float[] extraFloats;
	public int kind;
	public boolean visibleFlag;
	public boolean blended;
	public int layerIndex;
	public boolean depthWrite;
	public int instanceCount;
	public int priority;
	public Object userData;
	public int stencilRef;
	public boolean fixedStencil;
	public boolean clipped;
	public Object tag;
	public Object payload;
	public float offsetX;
	public float offsetY;
	public float rotation;
	public float alpha;
	public float width;
	public float height;
	public int texIndex;
	public int frameIndex;
	public int startVertex;
	public int endVertex;
	public int count;
	public boolean mirrored;
	public int renderOrder;
	public int sortIndex;
	public float depthBias;
	public int vertexStart;
	public int indexStart;

	public RenderCommand()
	{
		this.matrix = new Matrix4();
	}

	/**
	 * Keeps its own Matrix4 and loads other's into it with fromMatrix. Arrays and objects such as
	 * material, extraFloats, userData, tag and payload are assigned by reference.
	 */
	public void copyFrom( RenderCommand other )
	{
		this.matrix.fromMatrix( other.matrix );
		this.material = other.material;
		this.extraFloats = other.extraFloats;
		this.kind = other.kind;
		this.visibleFlag = other.visibleFlag;
		this.blended = other.blended;
		this.layerIndex = other.layerIndex;
		this.depthWrite = other.depthWrite;
		this.instanceCount = other.instanceCount;
		this.priority = other.priority;
		this.userData = other.userData;
		this.fixedStencil = other.fixedStencil;
		this.clipped = other.clipped;
		this.tag = other.tag;
		this.payload = other.payload;
		this.offsetX = other.offsetX;
		this.offsetY = other.offsetY;
		this.rotation = other.rotation;
		this.alpha = other.alpha;
		this.width = other.width;
		this.height = other.height;
		this.texIndex = other.texIndex;
		this.frameIndex = other.frameIndex;
		this.startVertex = other.startVertex;
		this.endVertex = other.endVertex;
		this.count = other.count;
		this.mirrored = other.mirrored;
		this.stencilRef = other.stencilRef;
		this.renderOrder = other.renderOrder;
		this.sortIndex = other.sortIndex;
		this.depthBias = other.depthBias;
		this.vertexStart = other.vertexStart;
		this.indexStart = other.indexStart;
	}

	@Override
	public String toString()
	{
		return this.kind + ":" + this.userData;
	}

	public void clearRefs()
	{
		this.material = null;
		this.userData = null;
		this.tag = null;
		this.payload = null;
	}
}
