/*
 * Holds per-draw shader parameters and uploads them to a GlRenderer: seven rows of four floats, up
 * to three image handlers, a name and a flag. Rows 0-2 are optional vectors, and the fifth element
 * of each row marks it as set; rows 3-6 form a 4x4 matrix. applyParams fills the state from a
 * script array, copyFrom and reset manage reuse, and draw pushes the values and records image
 * results into an EffectObj.
 */
package common;

import adapter.GlRenderer;
import core.Matrix4;
import core.ObjVector;
import drawable.ImageSpace;
import engine.GsImage;

public final class DrawState{
	/**
	 * Positions in the script array given to applyParams: 0-6 are matrix rows, 7-8 are image slots
	 * and 9 is the name.
	 */
	static final int PARAM_MAT=0,PARAM_TEX=7,PARAM_NAME=9;
	/**
	 * Element 4 of each row is a set marker: setRow writes 1, reset writes 0, and draw skips rows
	 * 0-2 while it is 0.
	 */
	public float[][] matrix=new float[7][5];
	public EventHandler[] slots=new EventHandler[3];
	public int flag;
	public String name;
	public void setRow(int row,float a,float b,float c,float d){
		float[] m=matrix[row];
		m[0]=a;
		m[1]=b;
		m[2]=c;
		m[3]=d;
		m[4]=1;
	}
	public void setRowFromObj(int row,ScriptObj so){
		float[] m=matrix[row];
		ObjVector o=so.getAry();
		m[0]=((ScriptObj)o.get(0)).getDec();
		m[1]=((ScriptObj)o.get(1)).getDec();
		m[2]=((ScriptObj)o.get(2)).getDec();
		m[3]=((ScriptObj)o.get(3)).getDec();
		m[4]=1;
	}
	public void loadSlot(int i,String name){
		// A name with no '.' is resolved through ImageSpace.obtain; any other name goes through
		// GsImage.load.
		slots[i]=(name.indexOf('.')<0
				?ImageSpace.obtain(name):GsImage.load(name));
	}
	public void setFromMatrix(Matrix4 m){
		// Row 3 takes the four fields ending in 0, row 4 those ending in 1, and so on, so each row
		// holds one second-index group of the matrix.
		setRow(3,m.m00,m.m10,m.m20,m.m30);
		setRow(4,m.m01,m.m11,m.m21,m.m31);
		setRow(5,m.m02,m.m12,m.m22,m.m32);
		setRow(6,m.m03,m.m13,m.m23,m.m33);
	}
	public void setNameAndFlag(String name,int flag){
		this.name=name;
		this.flag=flag;
	}
	public void setName(String name){
		setNameAndFlag(name,0);
	}
	public void copyFrom(DrawState d){
		// Values flow from d into this object. Slot handlers are copied as references, so both
		// states share them.
		for(int i=0;i<matrix.length;i++){
			float[] src=matrix[i];
			float[] dst=d.matrix[i];
			for(int j=0;j<src.length;j++){
				src[j]=dst[j];
			}
		}
		name=d.name;
		flag=d.flag;
		for(int i=0;i<slots.length;i++){
			slots[i]=d.slots[i];
		}
	}
	public void applyParams(ScriptObj params){
		ObjVector array=params.getAry();
		for(int i=0;i<array.size();i++){
			ScriptObj param=(ScriptObj)array.get(i);
			// Entries of type 0 are skipped and leave the earlier value in place; indices past 9
			// are ignored.
			if(param.type()!=0){
				switch(i){
				case PARAM_MAT+0:
				case PARAM_MAT+1:
				case PARAM_MAT+2:
				case PARAM_MAT+3:
				case PARAM_MAT+4:
				case PARAM_MAT+5:
				case PARAM_MAT+6:
					setRowFromObj(i,param);
					break;
				case PARAM_TEX+0:
				case PARAM_TEX+1:
					loadSlot(i-PARAM_TEX,param.getStr());
					break;
				case PARAM_NAME:
					setName(param.getStr());
					break;
				}
			}
		}
	}
	public void reset(){
		// Only the markers are cleared; the row contents stay until they are rewritten.
		for(int i=0;i<matrix.length;i++)matrix[i][4]=0;
		name=null;
		flag=0;
		for(int i=0;i<slots.length;i++)slots[i]=null;
	}
	public void draw(GlRenderer renderer,EffectObj effect){
		// Only slots 0 and 1 are drawn, and their results go to effect.indices[1] and [2].
		for(int i=0;i<2;i++){
			if(slots[i]!=null)
				effect.indices[1+i]=slots[i].handleEvent(renderer);
		}
		for(int i=0;i<3;i++){
			if(renderer.hasArgLocation(i+3)&&matrix[i][4]>0)
				renderer.setArgArray(i+3,matrix[i]);
		}
		// Rows 3-6 are uploaded whenever the location exists, without checking their markers.
		if(renderer.hasMatLocation(3)){
			for(int i=3;i<7;i++)
				renderer.setMatrixRow(3,i-3,
						matrix[i][0],matrix[i][1],matrix[i][2],matrix[i][3]);
		}
	}
}
