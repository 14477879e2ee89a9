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
	public int kind; // 10-13 shapes, 20-32 images and text, 40-42 3D, 51-63 clips and passes
	public boolean visibleFlag; // fill (shapes), y sign (text), additive (trails), billboard
	public boolean blended;
	public int layerIndex; // render layer, the second sort key of 3D passes
	public boolean depthWrite;
	public int instanceCount; // soft factor; non-zero draws with depth mode 0
	public int priority; // (pass group << 16) + VM run order (call counter), the first sort key of 2D passes
	public Object userData; // what draws: image, text source, mesh, emitter, queue or target
	public int stencilRef; // (clip sort key << 6) + depth offset
	public boolean fixedStencil; // same state as the command before: reuse the program
	public boolean clipped; // depth locked: 2D passes sort it by stencilRef
	public Object tag; // text of bitmap text
	public Object payload; // second object: material, text, image or points
	public float offsetX; // x; a 3D line keeps its six floats in offsetX to alpha
	public float offsetY;
	public float rotation;
	public float alpha;
	public float width;
	public float height;
	public int texIndex; // blend mode: 0 none, 2 default, 3
	public int frameIndex; // first int argument; startVertex to vertexStart hold the others
	public int startVertex;
	public int endVertex;
	public int count;
	public boolean mirrored; // grey shader variant
	public int renderOrder; // pass order (-95 to 60), the first sort key of 3D passes
	public int sortIndex; // sequence number in the pass
	public float depthBias; // view depth, the last sort key of blended 3D commands
	public int vertexStart;
	public int indexStart; // depth mode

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
