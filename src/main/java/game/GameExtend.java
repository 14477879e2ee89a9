/*
 * Answers some script calls itself, through DES and Platform._this, while FuncitonManager.get()
 * returns null, and hands every other call to ZExtend.invokeFunction. Its cases use the same hash
 * codes as ZExtend's action, result and state cases, so with no function group those three calls
 * go to Platform instead of ActionManager.
 */
package game;

import common.ScriptObj;

import core.ObjVector;

import encrytion.DES;

import engine.GsVM;

import game.platform.FuncitonManager;

import platform.Platform;
import platform.datatracking.LogUtil;

public class GameExtend extends ZExtend {
	private static final String TAG = "SdkInvoker";
	@Override
	public boolean invokeFunction(GsVM vm, String name, Object objs, Object out) {
		ScriptObj[] args = (ScriptObj[]) objs;
		ScriptObj ret = (ScriptObj) out;
		// script functions are dispatched by the hash code of their name
		int hashCode = name.hashCode();
		// When a function group exists, none of these cases apply and every call goes straight to
		// ZExtend.
		if(FuncitonManager.get() == null){
			switch (hashCode) {
			case -571663376: //des decrypt
				ret.setStr(DES.decryptDES(args[0].getStr(), args[1].getStr()));
				return true;
			case 568745496: //des encrypt
				ret.setStr(DES.encryptDES(args[0].getStr(), args[1].getStr()));
				return true;
			case -205956049:
				ret.setNum(Platform._this.AndroidGetVideoData());
				return true;
			case 1878335171:
				Platform._this.doAction("playGC", new Object[]{args[0].getStr()});
				return true;
			case 1748943368:
				ret.setNum(Platform._this.SdkGetRSize());			
				return true;
			case -65120089:
				String action = args[0].getStr();
				// parseGameScriptObj returns null unless args[1].type() is 5, so doAction can
				// receive a null argument array.
				Object[] actionArgs = parseGameScriptObj(args[1]);
				Platform._this.doAction(action, actionArgs);	
				return true;
			case -542156326:
				// A null platform result becomes a null script value, and the outcome is logged
				// under the SdkInvoker tag.
				Object[] actionResult = Platform._this.getResult();
				if (actionResult != null) {
					ret.set(parseRetScriptObj(actionResult));
				} else {
					ret.set(null); 
				}
				LogUtil.info(TAG, ret.toString());
				return true;
			case -1626702538:
				ret.setNum(Platform._this.getState());
				return true;
			case -2059439812:
				// Reported as handled without writing anything to ret.
				return true;
			}
		}
		return super.invokeFunction(vm, name, objs,out);
	}

	/**
	 * Each element is cast to String, so any non-String entry throws ClassCastException.
	 */
	private static ScriptObj parseRetScriptObj(Object[] data) {
		ObjVector ary = new ObjVector();
		for (int i = 0; i < data.length; i++) {
			ary.append(new ScriptObj((String) data[i]));
		}
		return new ScriptObj(ary);
	}

	private static Object[] parseGameScriptObj(ScriptObj obj) {
		if (obj.type() != 5)
			return null;
		ObjVector ary = obj.getAry();
		Object[] ret = new Object[ary.size()];
		for (int i = 0; i < ary.size(); i++) {
			ret[i] = ((ScriptObj) ary.get(i)).toString();
		}
		return ret;
	}
}
