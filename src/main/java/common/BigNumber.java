/*
 * Wraps a mutable double for the script value of type 9 and converts other numeric script values
 * into it. The static helpers read type 7, type 2 or type 9 operands as doubles. applyOper changes
 * the left ScriptObj in place: arithmetic turns it into type 9, and a comparison turns it into a
 * boolean. Because value is changed in place, every ScriptObj that shares one BigNumber sees each
 * update.
 */
package common;

import engine.EngineException;

public final class BigNumber{
	public double value;
	
	public BigNumber(){
	}
	
	/**
	 * Numeric types are read directly. Any other type is taken as a string and parsed, so a
	 * non-numeric string throws NumberFormatException.
	 */
	public BigNumber(ScriptObj so){
		switch(so.type()){
		case 7: this.value=so.getDec(); return;
		case 2: this.value=so.getNum(); return;
		case 9: this.value=so.getBig().value; return;
		}
		this.value=Double.parseDouble(so.getStr());
	}
	
	/**
	 * Clamps to the float range before narrowing, so 1e300 becomes Float.MAX_VALUE rather than
	 * infinity.
	 */
	public float toFloat(){
		return (float)(value>0?Math.min(Float.MAX_VALUE,value)
					:Math.max(-Float.MAX_VALUE,value));
	}
	
	public int toInt(){
		return (int)(value>0?Math.min(Integer.MAX_VALUE,value)
				:Math.max(Integer.MIN_VALUE,value));
	}
	
	public static double toDouble(ScriptObj so){
		switch(so.type()){
		case 7: return so.getDec();
		case 2: return so.getNum();
		case 9: return so.getBig().value;
		default:
			throw new EngineException("Invalid operation: bigger and "
                +so.typeOf());
		}
	}
	
	/**
	 * Converts so itself to type 9 through setBig, so a number 5 becomes a bigger holding 5.0, and
	 * returns the BigNumber it now holds.
	 */
	public static BigNumber toBigNumber(ScriptObj so){
		switch(so.type()){
		case 7: return so.setBig(so.getDec());
		case 2: return so.setBig(so.getNum());
		case 9: return so.getBig();
		default:
			throw new EngineException("Invalid operation: bigger and "
                +so.typeOf());
		}
	}
	
	public static void applyOper(ScriptObj so,ScriptObj proc,int symbol){
		// proc is read first, so a non-numeric right operand throws before so is touched.
		// Arithmetic returns early after switching so to type 9; only comparisons reach the second
		// switch.
		double num=toDouble(proc);
		switch(symbol){
		case ScriptObj.O_ADD: toBigNumber(so).value+=num; return;
		case ScriptObj.O_SUB: toBigNumber(so).value-=num; return;
		case ScriptObj.O_MULT: toBigNumber(so).value*=num; return;
		case ScriptObj.O_DIVI: toBigNumber(so).value/=num; return;
		case ScriptObj.O_MOD: toBigNumber(so).value%=num; return;
		}
		double self=toDouble(so);
		switch(symbol){
		case ScriptObj.O_EQ: so.setBol(self==num);break;
		case ScriptObj.O_NOE: so.setBol(self!=num);break;
		// O_LT is true when self is greater, matching the ">" that operString gives for it; the
		// other comparisons pair up the same way.
		case ScriptObj.O_LT: so.setBol(self>num);break;
		case ScriptObj.O_GT: so.setBol(self<num);break;
		case ScriptObj.O_LE: so.setBol(self>=num);break;
		case ScriptObj.O_GE: so.setBol(self<=num);break;
		default:
			String tname="bigger "+ScriptObj.operString(symbol)+" "+proc.typeOf();
            throw new EngineException("Invalid operation: "+tname);
		}
	}
	
	public boolean equals(Object oth){
		BigNumber bn=(BigNumber)oth;
		return this.value==bn.value;
	}
	
	public int hashCode(){
		// Zero maps to 0 so that 0.0 and -0.0, which equals treats as equal, share a hash. Doubles
		// that are equal under == give the same float bits.
		return value==0?0:Float.floatToIntBits((float)value);
	}
	
	public String toString(){
		return Double.toString(value);
	}
}
