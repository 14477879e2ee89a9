/*
 * Represents one dynamically typed script value. The type code decides whether num, decValue or
 * value carries the data, and the setters switch the code and drop data the old type used.
 * oper_one and oper_two run arithmetic, comparison and logic in place, overwriting the left
 * operand with the result and passing type 9 operands to BigNumber. Arrays and maps hold ScriptObj
 * elements: copy duplicates them deeply, while set and the copying constructor share the
 * container.
 */
package common;

import core.HashMap;
import core.ObjVector;
import engine.EngineException;

public final class ScriptObj{
	public int type;//0null 1bol 2num 3str 4obj 5ary 6ref 7dec 8map 9big
	/**
	 * setStr, setAry, setMap, setObj, setBig and setRef reset this to 0 when they change type.
	 */
	public int num;//True=1 False=0
	public Object value;
	/**
	 * Read for type 7, and also by getNum for any type other than 2 and 9.
	 */
	public float decValue;
	public ScriptObj(boolean z){
		this.setBol(z);
		count++;
	}
	public ScriptObj(int i){
		this.setNum(i);
		count++;
	}
	public ScriptObj(String s){
		this.setStr(s);
		count++;
	}
	public ScriptObj(ObjVector os){
		this.setAry(os);
		count++;
	}
	public ScriptObj(HashMap hs){
		this.setMap(hs);
		count++;
	}
	public ScriptObj(float f){
		this.setDec(f);
		count++;
	}
	public ScriptObj(double d){
		this.setBig(d);
		count++;
	}
	public ScriptObj(){
		count++;
	}
	public ScriptObj(ScriptObj so){
		this.set(so);
		count++;
	}
	/**
	 * Raised by every constructor.
	 */
	public static int count;
	public void clear(){
		type=0;
		num=0;
		value=null;
	}
	public void set(ScriptObj so){
		// A null argument makes this value null. A type 9 source gets its own BigNumber, because
		// BigNumber.applyOper mutates in place and a shared one would change both values; strings,
		// arrays, maps and objects are shared by reference.
		if(so==null){
			this.clear();
			return;
		}
		switch(so.type){
		case 9: this.setBig(((BigNumber)so.value).value);break;
		default:
			this.decValue=so.decValue;
			this.num=so.num;
			this.type=so.type;
			this.value=so.value;
		}
	}
	public void setBol(boolean z){
		if(type!=1){type=1;value=null;}num=(z?1:0);
	}
	public void setNum(int i){
		if(type!=2){type=2;value=null;}num=i;
	}
	public void setDec(float d){
		if(type!=7){type=7;value=null;}this.decValue=d;
	}
	/**
	 * An existing BigNumber is reused and mutated. It is returned so that BigNumber.toBigNumber
	 * can apply arithmetic to it directly.
	 */
	public BigNumber setBig(double d){
		if(type!=9){this.type=9;this.value=new BigNumber();this.num=0;}
		((BigNumber)this.value).value=d;
		return (BigNumber)this.value;
	}
	public void setStr(String s){
		// A null argument turns the value into type 0 instead of storing a null string; setAry,
		// setMap and setObj do the same.
		if(s==null){
			this.clear();
			return;
		}
		if(type!=3){type=3;num=0;}
		this.value=s;
	}
	public void setAry(ObjVector os){
		if(os==null){
			this.clear();
			return;
		}
		if(type!=5){type=5;num=0;};
		this.value=os;
	}
	public void setMap(HashMap hs){
		if(hs==null){
			this.clear();
			return;
		}
		if(type!=8){type=8;num=0;}
		this.value=hs;
	}
	public void setObj(Object o){
		if(o==null){
			this.clear();
			return;
		}
		if(type!=4){type=4;num=0;}
		this.value=o;
	}
	public void setRef(ScriptObj so){
		// Follows reference chains to the first non-reference, so a reference never points at
		// another reference. If a refers to b and b.setRef(a) is called, the chain resolves to b
		// itself and the call throws instead of forming a loop.
		ScriptObj rf=so;while(rf.type==6)rf=(ScriptObj)rf.value;
		if(rf==this)throw new EngineException("Self refer error");
		this.type=6;num=0;
		this.value=rf;
	}
	public boolean getBol(){
		// Only a true boolean gives true; every other type gives false.
		return this.type==1&&this.num!=0;
	}
	public int getNum(){
		// Type 9 is clamped to the int range. Any other type truncates decValue, so 2.9 gives 2.
		if(this.type==2)return num;
		else if(this.type==9)return ((BigNumber)this.value).toInt();
		return (int)decValue;
	}
	public float getDec(){
		if(this.type==7)return this.decValue;
		else if(this.type==9)return ((BigNumber)this.value).toFloat();
		// Types other than 7 and 9 return num widened to float, so true gives 1.0.
		return this.num;
	}
	public BigNumber getBig(){
		return (BigNumber)this.value;
	}
	public Object getObj(){
		return this.value;
	}
	public String getStr(){
		return (String)this.value;
	}
	public ObjVector getAry(){
		// Reading a non-array as an array replaces its content with a new empty ObjVector, so
		// getAry on a string discards the string.
		if(this.type!=5){this.type=5;this.value=new ObjVector();this.num=0;}
		return (ObjVector)this.value;
	}
	public HashMap getMap(){
		return (HashMap)this.value;
	}
	public ScriptObj getRef(){
		return this.type==6?(ScriptObj)this.value:this;
	}
	public int type(){
		return this.type;
	}
	public ScriptObj copy(){
		switch(this.type){
		case 5:return this.copyAry();
		case 8:return this.copyMap();
		default:
			return new ScriptObj(this);
		}
	}
	public ScriptObj append(ScriptObj so){
		if(this.type!=5){this.type=5;this.num=0;this.value=new ObjVector();}
		((ObjVector)this.value).append(new ScriptObj(so));
		return so;
	}
	public ScriptObj insert(int idx,ScriptObj so){
		if(this.type!=5){this.type=5;this.num=0;this.value=new ObjVector();}
		((ObjVector)this.value).insert(idx,new ScriptObj(so));
		return so;
	}
	public ScriptObj remove(ScriptObj idx){
		if(this.type==5){
			ObjVector ary=(ObjVector)this.value;
			// A number index removes by position. Any other index removes the first equal element.
			return (ScriptObj)(idx.type==2?ary.remove(idx.num):ary.remove(idx));
		}
		// A map deletes by key through HashMap.del. Values of any other type are left unchanged
		// and give null.
		if(this.type==8){
			HashMap map=(HashMap)this.value;
			return (ScriptObj)map.del(idx);
		}
		return null;
	}
	public ScriptObj getAVal(int idx){
		if(this.type!=5){this.type=5;this.num=0;this.value=new ObjVector();}
		ObjVector ary=(ObjVector)this.value;
		// Growing pads with new type 0 elements up to idx. With size 3 and idx 5, three are
		// appended, giving size 6; a request that would exceed 9999 elements throws before any are
		// added.
		if(idx+1-ary.size()>0){
			if(ary.size()+(idx+1-ary.size())>9999)throw new EngineException("Oversize index "+(idx+1-ary.size()));
			for(int i=idx+1-ary.size();i>0;i--)ary.append(new ScriptObj());
		}
		return (ScriptObj)ary.get(idx);
	}
	public ScriptObj getMVal(ScriptObj key){
		// Unlike setMVal, this gives null for a non-map instead of converting it.
		if(this.type!=8)return null;
		HashMap map=(HashMap)this.value;
		return (ScriptObj)map.get(key);
	}
	public ScriptObj setMVal(ScriptObj key,ScriptObj val){
		if(this.type!=8){this.type=8;this.num=0;this.value=new HashMap();}
		HashMap map=(HashMap)this.value;
		// The key is copied because equals and hashCode read its mutable fields, so a later change
		// to the caller's key would strand the entry. The value is stored as given.
		map.put(new ScriptObj(key),val);
		return val;
	}
	public String typeOf(){
		switch(this.type){
		case 0: return "null";
		case 1: return "boolean";
		case 2: return "number";
		case 3: return "string";
		case 4: return "object";
		case 5: return "array";
		case 6: return "refer";
		case 7: return "decimal";
		case 8: return "map";
		case 9: return "bigger";
		}
		// Unknown codes are reported as "object".
		return "object";
	}
	public boolean checkBol(){
		// Null counts as false, and any type other than boolean or null throws.
		if(this.type==1)return this.num!=0;
		if(this.type==0)return false;
		throw new EngineException("Condition not boolean");
	}
	public int length(){
		switch(this.type){
		case 3: return ((String)this.value).length();
		case 5: return ((ObjVector)this.value).size();
		case 8: return ((HashMap)this.value).size();
		// A number reports Toolkit.intLength of num, and types without a length return -1.
		case 2: return Toolkit.intLength(this.num);
		}
		return -1;
	}
	public void oper_one(final int flag){
		// Negation flips the sign in place for type 9, 2 and 7 values.
		if(flag==O_NEG){
			if(this.type==9){
				BigNumber num=(BigNumber)this.value;
				num.value=-num.value;
				return;
			}
			if(this.type==2){
				this.num=-this.num;
				return;
			}
			if(this.type==7){
				this.decValue=-this.decValue;
				return;
			}
		}
		if(flag==O_NOT&&this.type==1){
			this.num=this.num==0?1:0;
			return;
		}
		// Not applied to null yields true.
		if(flag==O_NOT&&this.type==0){
			this.num=1;
			this.type=1;
			return;
		}
		throw new EngineException("Invalid operation: "+this.typeOf()+" "+ScriptObj.operString(flag));
	}
	public void oper_two(ScriptObj oth,final int flag){
		// Two booleans handle only these four flags. Other flags fall through to the later checks,
		// where + concatenates, so true + false gives "truefalse".
		if(this.type==1&&oth.type==1){
			if(flag==O_EQ){this.num=(this.num==oth.num?1:0);return;}
			if(flag==O_NOE){this.num=(this.num!=oth.num?1:0);return;}
			if(flag==O_OR){this.num=(this.num!=0||oth.num!=0?1:0);return;}
			if(flag==O_AND){this.num=(this.num!=0&&oth.num!=0?1:0);return;}
		}
		if(this.type==7&&(oth.type==2||oth.type==7)){
			// An int right operand is widened to float, so arithmetic stays type 7, while a
			// comparison turns this value into a boolean.
			float num=(oth.type==2?oth.num:oth.decValue);
			switch(flag){
			case O_ADD: this.decValue+=num; return;
			case O_SUB: this.type=7;this.decValue-=num; return;
			case O_MULT: this.type=7;this.decValue*=num; return;
			case O_DIVI: this.type=7;this.decValue/=num; return;
			case O_MOD: this.type=7;this.decValue%=num; return;
			case O_EQ: this.type=1;this.num=(this.decValue==num?1:0); return;
			case O_NOE: this.type=1;this.num=(this.decValue!=num?1:0); return;
			// O_LT tests left greater than right and O_GT left less, matching operString; LE and
			// GE follow the same pattern.
			case O_LT: this.type=1;this.num=(this.decValue>num?1:0); return;
			case O_GT: this.type=1;this.num=(this.decValue<num?1:0); return;
			case O_LE: this.type=1;this.num=(this.decValue>=num?1:0); return;
			case O_GE: this.type=1;this.num=(this.decValue<=num?1:0); return;
			}
		}
		if(this.type==2&&oth.type==7){
			switch(flag){
			// An int left operand with a decimal right operand makes the result type 7, so 3 + 0.5
			// gives 3.5.
			case O_ADD: this.type=7;this.decValue=(this.num+oth.decValue); return;
			case O_SUB: this.type=7;this.decValue=(this.num-oth.decValue); return;
			case O_MULT: this.type=7;this.decValue=(this.num*oth.decValue); return;
			case O_DIVI: this.type=7;this.decValue=(this.num/oth.decValue); return;
			case O_MOD: this.type=7;this.decValue=(this.num%oth.decValue); return;
			case O_EQ: this.type=1;this.num=(this.num==oth.decValue?1:0); return;
			case O_NOE: this.type=1;this.num=(this.num!=oth.decValue?1:0); return;
			case O_LT: this.type=1;this.num=(this.num>oth.decValue?1:0); return;
			case O_GT: this.type=1;this.num=(this.num<oth.decValue?1:0); return;
			case O_LE: this.type=1;this.num=(this.num>=oth.decValue?1:0); return;
			case O_GE: this.type=1;this.num=(this.num<=oth.decValue?1:0); return;
			}
		}
		if(this.type==2&&oth.type==2){
			switch(flag){
			// Java int rules apply: overflow wraps, division or modulo by zero throws
			// ArithmeticException, and 7 / 2 gives 3.
			case O_ADD: this.num+=oth.num; return;
			case O_SUB: this.num-=oth.num; return;
			case O_MULT: this.num*=oth.num; return;
			case O_DIVI: this.num/=oth.num; return;
			case O_MOD: this.num%=oth.num; return;
			case O_BAND: this.num&=oth.num; return;
			case O_BOR: this.num|=oth.num; return;
			case O_LSH: this.num<<=oth.num; return;
			case O_RSH: this.num>>=oth.num; return;
			case O_EQ: this.type=1;this.num=(this.num==oth.num?1:0); return;
			case O_NOE: this.type=1;this.num=(this.num!=oth.num?1:0); return;
			case O_LT: this.type=1;this.num=(this.num>oth.num?1:0); return;
			case O_GT: this.type=1;this.num=(this.num<oth.num?1:0); return;
			case O_LE: this.type=1;this.num=(this.num>=oth.num?1:0); return;
			case O_GE: this.type=1;this.num=(this.num<=oth.num?1:0); return;
			}
		}
		// Reached when either side is type 9 and no earlier branch matched, including a decimal or
		// number with a bigger. BigNumber.applyOper throws for a non-numeric partner.
		if(this.type==9||oth.type==9){
			BigNumber.applyOper(this,oth,flag);
			return;
		}
		// Values of differing types are unequal, so 1 == "1" is false; two nulls are equal, and
		// otherwise the stored objects' equals decides.
		if(flag==O_EQ||flag==O_NOE){
			boolean eq;
			if(this.type!=oth.type) eq=false;
			else{
				if(this.type==0) eq=true;
				else eq=this.value.equals(oth.value);
			}
			if(flag==O_NOE)eq=!eq;
			this.type=1;
			this.num=(eq?1:0);
			return;
		}
		if(flag==O_ADD){//字符串连接
			// The + fallback renders both sides with toString, so "a" + 2 gives "a2" and null
			// renders as "jsnull".
			this.setStr(this.toString()+oth.toString());
			return;
		}
		throw new EngineException("Invalid operation: "+this.typeOf()+" "+ScriptObj.operString(flag)+" "+oth.typeOf());
	}
	public static String operString(int flag){
		switch(flag){
		case O_ADD: return "+";
		case O_SUB: return "-";
		case O_MULT: return "*";
		case O_DIVI: return "/";
		case O_MOD: return "%";
		case O_EQ: return "==";
		case O_NOE: return "!=";
		case O_LT: return ">";
		case O_GT: return "<";
		case O_LE: return ">=";
		case O_GE: return "<=";
		case O_OR: return "||";
		case O_AND: return "&&";
		case O_NEG: return "-";
		case O_NOT: return "!";
		case O_BOR: return "|";
		case O_BAND: return "&";
		case O_LSH: return "<<";
		case O_RSH: return ">>";
		}
		// An unknown code is returned as its decimal text.
		return String.valueOf(flag);
	}
	public boolean equals(Object oth){
		ScriptObj so=(ScriptObj)oth;
		// Values of different types never compare equal, even true and 1, though they hash alike.
		// Type 7 uses ==, so 0.0 equals -0.0.
		if(this.type!=so.type)return false;
		switch(this.type){
		case 0: return true;
		case 1: case 2: return this.num==so.num;
		case 7: return this.decValue==so.decValue;
		}
		return this.value.equals(so.value);
	}
	public int hashCode(){
		switch(this.type){
		case 0: return 0;
		case 1: case 2: return this.num;
		// Zero maps to 0 so that 0.0 and -0.0, which equals treats as equal, share one hash.
		case 7: return this.decValue==0?0:Float.floatToIntBits(this.decValue);
		}
		return this.value.hashCode();
	}
	public String toString(){
		switch(this.type){
		case 0:
			return "jsnull";
		case 1:
			return(this.num==0?"false":"true");
		case 2:
			return String.valueOf(this.num);
		case 7:
			return String.valueOf(this.decValue);
		case 5:
			// Arrays and maps print their elements recursively through each element's toString.
			return arrayToString();
		case 8:
			return mapToString();
		}
		return this.value.toString();
	}
	public final String arrayToString(){
		StringBuffer sb=new StringBuffer("[");
		ObjVector ary=(ObjVector)this.value;
		int len=ary.size();
		for(int i=0;i<len;i++){
			sb.append(ary.get(i).toString());
			if(i<len-1)sb.append(',');
		}
		return sb.append(']').toString();
	}
	public final String mapToString(){
		StringBuffer sb=new StringBuffer("{");
		HashMap map=(HashMap)this.value;
		HashMap.Iterator itr = map.keys();
		while(itr.hasNext()){
			Object key=itr.next();
			Object val=map.get(key);
			// Entries whose value is null are left out of the text.
			if(val!=null)sb.append(key).append(":").append(val.toString());
			if(itr.hasNext())sb.append(',');
		}
		return sb.append('}').toString();
	}
	public final ScriptObj copyAry(){
		ObjVector ar=new ObjVector();
		ObjVector ary=this.getAry();
		for(int i=0;i<ary.size();i++)
			ar.append(((ScriptObj)ary.get(i)).copy());
		return new ScriptObj(ar);
	}
	public final ScriptObj copyMap(){
		HashMap mp=new HashMap();
		HashMap map=this.getMap();
		HashMap.Iterator itr = map.keys();
		while(itr.hasNext()){
			ScriptObj key=(ScriptObj)itr.next();
			key=key.copy();
			// The value is looked up with the copied key, which finds the entry because a copy
			// equals and hashes like the original.
			ScriptObj val=(ScriptObj)map.get(key);
			val=val.copy();
			mp.put(key,val);
		}
		return new ScriptObj(mp);
	}

	/**
	 * Operator codes shared by oper_one, oper_two, operString and BigNumber.applyOper.
	 */
	public static final int O_ADD=0x0b;
	public static final int O_SUB=0x0c;
	public static final int O_MULT=0x0d;
	public static final int O_DIVI=0x0e;
	public static final int O_MOD=0x10;
	public static final int O_EQ=0x04;
	public static final int O_NOE=0x07;
	public static final int O_LT=0x02;
	public static final int O_GT=0x03;
	public static final int O_LE=0x06;
	public static final int O_GE=0x05;
	public static final int O_OR=0x08;
	public static final int O_AND=0x09;
	public static final int O_NEG=0x0f;
	public static final int O_NOT=0x0a;
	public static final int O_BOR=0x11;
	public static final int O_BAND=0x12;
	public static final int O_LSH=0x13;
	public static final int O_RSH=0x14;
}
