/*
 * Connects a script VM to host services: one HTTP session, one websocket session, file storage,
 * CSV tables, random numbers, word filtering, binary encoding and a quicksort driven by a script
 * comparator. invokeFunction turns the call name into its hash code and tries three stages in
 * order. First come fixed answers and ActionManager routing when FuncitonManager has no group.
 * Next is a shared switch. Last, when a group exists, come the group's action, result and state
 * calls and a doActionSync fallback. Instance state is the current HTTP and socket sessions, a
 * shared vector guarded by nestingDepth, and reusable comparison, decode and encode buffers.
 */
package game;

import adapter.AdaIO;

import common.Extend;
import common.Record;
import common.ScriptObj;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

import engine.GsVM;

import extend.Ext_Json;

import game.extension.BlackWordFilter;
import game.extension.ChatTextParser;
import game.extension.CsvScriptTable;
import game.extension.NumericHelper;
import game.extension.SystemInfo;
import game.extension.VersionListParser;
import game.platform.ActionManager;
import game.platform.FuncitonManager;
import game.platform.GameLoginToken;
import game.platform.IFunction;
import game.socket.ByteStreamReader;
import game.socket.ByteStreamWriter;
import game.socket.DesBase64Codec;
import game.socket.SocketClient;
import game.socket.SocketTransport;
import game.socket.WebSocketServer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 通用扩展类
 */
public class ZExtend implements Extend{
	
	/**
	 * At most one HTTP session is held; starting a new one closes the previous one first.
	 */
	private SocketClient httpRequest;
	/**
	 * Read once in the constructor; destroy and restart close the websocket only when this is
	 * true.
	 */
	private boolean sessionEnabled=false;
	private WebSocketServer socketSession;
	/**
	 * Two-slot array refilled by compareWithScript for every comparison, so no array is allocated
	 * per comparison.
	 */
	private ScriptObj[] argBuffer;
	/**
	 * Backs the non-fresh mode of the value-to-array and key-to-array calls, so repeated
	 * conversions reuse one vector.
	 */
	private ObjVector sharedVector;
	/**
	 * The start calls require 0 and raise it to 1, and the end calls require at least 1 and lower
	 * it, which forces start/end pairing on sharedVector.
	 */
	private int nestingDepth;
	/**
	 * Reused by readBinaryObject for every decode instead of allocating a new reader.
	 */
	private ByteStreamReader decodeBuffer;
	private ByteStreamWriter encodeBuffer;
	
	public ZExtend(){
		sessionEnabled = SystemInfo.isSessionEnabled();
		argBuffer = new ScriptObj[2];
		sharedVector = new ObjVector(1024);
		nestingDepth = 0;
		decodeBuffer=new ByteStreamReader(128*1024);
		encodeBuffer=new ByteStreamWriter(32*1024);
	}
	
	/**
	 * 脚本对象转数组
	 */
	private static Object[] scriptObjToArray(ScriptObj arg){
		// Any argument whose type() is not 5 yields null rather than an array; otherwise each
		// element's toString() is taken.
		if(arg.type() != 5) return null;
		ObjVector ary = arg.getAry();
		Object[] ret = new Object[ary.size()];
		for(int i=0; i<ary.size(); i++)
			ret[i] = ((ScriptObj) ary.get(i)).toString();
		return ret;
	}

	/**
	 * 数组转脚本对象
	 */
	private static ScriptObj arrayToScriptObj(Object[] data){
		ObjVector ary = new ObjVector();
		// Each element is cast to String, so the input must hold only strings.
		for(int i=0; i<data.length; i++)
			ary.append(new ScriptObj((String)data[i]));
		return new ScriptObj(ary);
	}
	
	/**
	 * 对象转脚本对象
	 */
	public static ScriptObj toScriptObj(Object data){
		ScriptObj ret = new ScriptObj();
		// Checks run in this order: null clears, then Boolean, Integer, Float, Double and String[]
		// get their own setters. Anything else is cast to String, so other types such as Long
		// throw ClassCastException.
		if(data == null)
			ret.clear();
		else if(data instanceof Boolean)
			ret.setBol((Boolean)data);
		else if(data instanceof Integer)
			ret.setNum((Integer)data);
		else if(data instanceof Float)
			ret.setDec((Float)data);
		else if(data instanceof Double){
			ret.setBig((Double)data);
		}else if(data instanceof String[])
			ret.set(arrayToScriptObj((String[])data));
		else
			ret.setStr((String)data);
		return ret;
	}
	
	/**
	 * 启动一个http请求会话
	 */
	private void startHttpRequest(String url, int method, int timeout, int responseTimeout){
		// Replaces any open session so that only one request is live at a time.
		if(httpRequest != null)
			closeHttpRequest();
		httpRequest = new SocketClient(url, method, timeout, responseTimeout);
	}
	
	private void closeHttpRequest(){
		if(httpRequest != null){
			httpRequest.close();
			httpRequest = null;
		}
	}
	
	private int getHttpStatus(){
		if(httpRequest != null)
			return httpRequest.getState();
		// -1 tells the script that no request is open.
		return -1;
	}
	
	private boolean sendHttpBody(ScriptObj obj){
		// With no open request the send is reported as successful.
		if(httpRequest == null)
			return true;
		// The script object is serialised to JSON text before sending.
		return httpRequest.send(Ext_Json.objToString(obj));
	}
	
	private void readHttpResponse(ScriptObj ret){
		// Four outcomes: no session gives "", no data yet gives null, "{}" or unparsable JSON
		// gives "", and otherwise the parsed object.
		if(httpRequest == null) {
			ret.setStr("");
			return;
		}
		String data = httpRequest.receive();
		if(data==null){
			ret.set(null);
			return;
		}
		if(data.equals("{}")) {
			ret.setStr("");
			return;
		}
		ScriptObj parsed = null;
		try {
			parsed = Ext_Json.parseJSONString(data.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.out);
		}
		if(parsed == null) {
			ret.setStr("");
			return;
		}
		ret.set(parsed);
	}
	
	private void startSocket(String url, String protocol){
		// As with HTTP, a new websocket session always closes the old one first.
		if(socketSession != null)
			closeSocket();
		socketSession = new WebSocketServer(url, protocol);
	}
	
	private void closeSocket(){
		if(socketSession != null){
			socketSession.close();
			socketSession = null;
		}
	}
	
	private int getSocketStatus(){
		// -1 means no websocket session exists, matching getHttpStatus.
		if(socketSession == null)
			return -1;
		return socketSession.getState();
	}
	
	private String readSocketMessage(){
		if(socketSession == null)
			return null;
		return socketSession.getMessage();
	}
	
	/**
	 * 方法调用
	 */
	@Override
	public boolean invokeFunction(GsVM vm, String name, Object objs, Object out) {
		//获取调用参数
		ScriptObj[] args = (ScriptObj[]) objs;
		ScriptObj ret = (ScriptObj) out;
		// script functions are dispatched by the hash code of their name
		int hashCode = name.hashCode();
		
		String tmp;
		// Fetched once per call; whether it is null decides both the first stage and the last
		// stage.
		IFunction functionGroup = FuncitonManager.get();
		if(functionGroup == null){
			// Stage one runs only without a function group. It returns fixed values, the stored
			// unique id, or ActionManager routing for the action, result and state calls.
			switch(hashCode){
			case -1257113030:
				ret.setNum(1);
				return true;	
			case -849777381:
				ret.setStr("");
				return true;	
			case 472058909:
				ret.setStr("00000000-0000-0000-0000-000000000000");
				return true;	
			case 491580797:
				// getOrCreateUniqueId returns the same stored id on later calls, or "" if the
				// record store fails.
				ret.setStr(getOrCreateUniqueId());
				return true;	
			case 1958493066:
				ret.setStr("00-00-00-00-00-00");
				return true;	
			case -65120089:
				ActionManager.doAction(args[0].getStr(), scriptObjToArray(args[1]));
				return true;
			case -542156326:
				Object[] actionResult = ActionManager.getResult();
				if(actionResult != null)
					ret.set(arrayToScriptObj(actionResult));
				else
					ret.set(null);
				return true;	
			case -1626702538:
				ret.setNum(ActionManager.getState());
				return true;		
			case 2104323444:
				ret.setNum(256);
				return true;
			case 44414001:
				ret.setNum(999);
				return true;
			}
		}
		// Stage two: calls handled the same way whether or not a function group exists.
		switch (hashCode) {
		case -2124248795:
			ret.setNum(GameLoginToken.getState());
			return true;
		case 375104363:
			GameLoginToken.requestToken(args[0].getStr());
			return true;
		case -1851145297:
			ret.set(arrayToScriptObj(GameLoginToken.getResult()));
			return true;
		case 85111063:
			InputStream re;
			try {
				String rawname=args[0].getStr();
				re = AdaIO.getFileContent(rawname);
				byte[] filedata;
				try {
					// The whole file is read with one read of available() bytes. The version list
					// is converted to JSON text and then parsed into a script object. Any
					// exception makes the result null.
					filedata=new byte[re.available()];
					re.read(filedata);
				} finally {
					re.close();
				}
				//解析数据
				VersionListParser vp=new VersionListParser();
				String json=vp.parseVersionListToJson(filedata);
				ScriptObj ret2=null;
				try {
					ret2=Ext_Json.parseJSONString(json.getBytes("UTF-8"), "UTF-8");
				} catch (UnsupportedEncodingException e3) {
					e3.printStackTrace(System.out);
				}
				ret.set(ret2);
			} catch (Exception e1) {
				e1.printStackTrace(System.err);
				ret.set(null);
			}
			return true;
		case 1730610209:
			String saveName=args[0].getStr();
			String saveData=args[1].getStr();
			try {
				// The script string is stored as UTF-8 bytes; ret is false only if writing throws.
				byte[] filedata=saveData.getBytes("UTF-8");
				AdaIO.setFileContent(saveName, filedata);
				ret.setBol(true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				ret.setBol(false);
			}
			return true;
		case -703292104:
			try {
				String filename=args[0].getStr();
				// Saves the last downloaded payload to the named file; when no data has arrived
				// the result is false and nothing is written.
				byte[] data=SocketTransport.getData();
				if(data==null){
					ret.setBol(false);
				}else{
					AdaIO.setFileContent(filename, data);
					ret.setBol(true);
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				ret.setBol(false);
			}
			return true;
		case 583347698:
			boolean booleans = false;
			try {
				// Unpacks the downloaded payload with the name from args[0]; any exception leaves
				// the result false.
				booleans = Toolkit.parseZIP(SocketTransport.getData(), args[0].getStr());
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			ret.setBol(booleans);
			return true;
		case -967483635:
			tmp=args[0].getStr();
			// A missing file or a read or parse failure both leave ret cleared, so the script
			// cannot tell them apart.
			if(AdaIO.fileIsExist(tmp)){
				try {
					InputStream rt=AdaIO.getFileContent(tmp);
					try {
						byte[] data=new byte[rt.available()];
						rt.read(data);
						ret.set((Toolkit.parseJSON(data)));
					} finally {
						rt.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ret.clear();
				}
			}else{
				ret.clear();
			}
			return true;
		case -1216180599:
			tmp=args[0].getStr();
			if(AdaIO.fileIsExist(tmp)){
				try {
					InputStream rt=AdaIO.getFileContent(tmp);
					try {
						byte[] data=new byte[rt.available()];
						rt.read(data);
						// Same read path as the JSON case, but the bytes are returned as UTF-8
						// text.
						ret.setStr(new String(data, 0, data.length,"UTF-8"));
					} finally {
						rt.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ret.clear();
				}
			}else{
				ret.clear();
			}
			return true;
		case 1912964922:
			ret.setBol(AdaIO.fileIsExist(args[0].getStr()));
			return true;
		case -1559490391:
			tmp=args[0].getStr();
			if(tmp==null)ret.clear();
			else ret.set(ChatTextParser.parseChatText(tmp));
			return true;
		case 106006099:
			// Returns the first code point, so an empty string throws
			// StringIndexOutOfBoundsException.
			ret.setNum(args[0].getStr().codePointAt(0));
			return true;
		case 94639391:
			// Formats the number as a character, e.g. 65 gives "A".
			ret.setStr(String.format("%c", args[0].getNum()));
			return true;
		case -492110109:
			// Hexadecimal without prefix, e.g. 255 gives "ff".
			ret.setStr(String.format("%x", args[0].getNum()));
			return true;
		case -622382837: //start http request
			// The third and fourth arguments are multiplied by 1000 before reaching SocketClient,
			// e.g. 5 becomes 5000.
			startHttpRequest(args[0].getStr() ,args[1].getNum(),args[2].getNum() * 1000, args[3].getNum() * 1000);
			return true;
		case -1986620138: //send http body
			ret.setBol(sendHttpBody(args[0]));
			return true;
		case 1702809959: //close http request
			closeHttpRequest();
			return true;
		case -1374247522: //get http status
			ret.setNum(getHttpStatus());
			return true;
		case -402955486: //read http response
			readHttpResponse(ret);
			return true;
		case -212469117: //get blackword masked string
			ret.setStr(BlackWordFilter.maskBlackWords(args[0].getStr()));
			return true;
		case -880732783: //is string contain blackword
			ret.setBol(BlackWordFilter.containsBlackWord(args[0].getStr()));
			return true;
		case -1145343916: //load all blackword
			BlackWordFilter.loadAll();
			return true;
		case -834077524:
			ret.setStr(SystemInfo.getDeviceId());
			return true;
		case -1242912794:
			String deviceType=args[0].getStr();
			ret.set(SystemInfo.getDeviceInfo(deviceType));
			return true;
		case -1160673384: //random
			// Three calls share one NumericHelper instance, so the seed set below affects all of
			// them.
			ret.setDec(NumericHelper.getInstance().nextFloat());
			return true;
		case -1160673383: //random
			ret.setNum(NumericHelper.getInstance().nextInt(args[0].getNum()));
			return true;
		case -1160673382: //random
			ret.setNum(NumericHelper.getInstance().nextInt(args[0].getNum(), args[1].getNum()));
			return true;
		case -494238498: //set random seed
			NumericHelper.getInstance().setSeed(args[0].getNum());
			return true;
		case 1337204329: //get random seed
			ret.setNum(NumericHelper.getInstance().getSeed());
			return true;
		case 1536059893://open URL
			String url=args[0].getStr();
			String fields=args[1].getStr();
			if(url!=null){
				if(fields!=null){
					// Query fields are joined with "?" if the URL has none yet, otherwise with
					// "&", e.g. "page" plus "k=1" gives "page?k=1", and "page?a=2" gives
					// "page?a=2&k=1". A null URL opens nothing.
					if(url.lastIndexOf("?")==-1){
						url += "?"+fields;
					}else {
						url += "&"+fields;
					}
				}
				SystemInfo.openUrl(url);
			}
			return true;
		case 1102532303:
			String source=args[0].getStr();
			ret.setStr(DesBase64Codec.addTimestamp(source));
			return true;
		case 1435107528://start websocket service
			startSocket(args[0].getStr(), args[1].getStr());
			return true;
		case -1176816696://query websocket service status
			ret.setNum(getSocketStatus());
			return true;
		case 868413996://read web socket message
			ret.setStr(readSocketMessage());
			return true;
		case 1984459652:
			SocketClient.setKey(args[0].getStr());
			return true;
		case -1504350047:
			ScriptObj gcProtect = args[0];
			return true;
		case 1719759897:
			System.out.println("GetPointer:" + args[0].getRef());
			return true;
		case -540668115:
			String macs = null;
			try {
				// Reads the entry named by args[0] from the downloaded payload; on failure ret
				// receives a null string.
				macs = SystemInfo.readEntry(SocketTransport.getData(), args[0].getStr());
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			ret.setStr(macs);
			return true;
		case -1913762828:
			// The ScriptObj argument itself is used as the map key.
			ret.setBol(args[0].getMap().containsKey(args[1]));
			return true;
		case 92503906:
		{
			HashMap xvMap=args[0].getMap();
			boolean mode=args[1].getBol();
			ObjVector xv;
			// With mode true a fresh vector is returned and no pairing is needed. With mode false
			// sharedVector is returned, and the matching end call must follow before any other
			// shared conversion, or the next start throws.
			if(mode)xv=new ObjVector();
			else {
				if(nestingDepth!=0)throw new RuntimeException("Illegal state for startValueToArray:"+nestingDepth);
				nestingDepth++;
				xv=sharedVector;
			}
			// Clearing first matters for sharedVector, which may still hold earlier contents.
			xv.clear();
			HashMap.Iterator it2=xvMap.values();
			while (it2.hasNext()){
				xv.append(it2.next());
			}
			ret.setAry(xv);
		}
		return true;
		case -1366787047:
			// The end call clears sharedVector, so an array returned in shared mode is emptied
			// once the script ends the pairing.
			if(nestingDepth<1)throw new RuntimeException("invalid state for endValueToArray:"+nestingDepth);
			nestingDepth--;
			sharedVector.clear();
			return true;
		case -2060290380:
		{
			HashMap xopKeyArray=args[0].getMap();
			boolean mode=args[1].getBol();
			ObjVector xopR;
			if(mode)xopR=new ObjVector();
			else {
				// Key variant of the value-to-array call; it follows the same mode and nesting
				// rules and shares the same vector and depth counter.
				if(nestingDepth!=0)throw new RuntimeException("Illegal state for startKeyToArray:"+nestingDepth);
				nestingDepth++;
				xopR=sharedVector;
			}
			xopR.clear();
			HashMap.Iterator it3=xopKeyArray.keys();
			while (it3.hasNext()){
				xopR.append(it3.next());
			}
			ret.setAry(xopR);
		}
			return true;
		case 177294763:
			if(nestingDepth<1)throw new RuntimeException("invalid state for endKeyToArray:"+nestingDepth);
			nestingDepth--;
			sharedVector.clear();
			return true;
		case 181943838:
		{
			ObjVector sortItems=args[0].getAry();
			String sortFunctionName=args[1].getStr();
			// Sorts in place with the calling VM running the comparator; an empty array passes
			// rightIndex -1 and does nothing.
			quickSortArray(sortItems, 0, sortItems.size()-1, vm, sortFunctionName);
		}
			return true;
		case 181943839:
		{
			ObjVector sortItems=args[0].getAry();
			// Same sort, but the comparator runs in the VM object passed as args[1].
			GsVM sortVm=(GsVM)args[1].getObj();
			String sortFunctionName=args[2].getStr();
			quickSortArray(sortItems, 0, sortItems.size()-1, sortVm, sortFunctionName);
		}
			return true;
		case -2070492177:
			// Each of these cases calls CsvScriptTable.load by file name and then reads one view
			// of the table.
			ret.set(CsvScriptTable.load(args[0].getStr()).toScriptArray());
			return true;
		case -2063108814:
			ret.set(CsvScriptTable.load(args[0].getStr()).toScriptMap());
			return true;
		case -1092380183: //read csv as array with id
			ret.set(CsvScriptTable.load(args[0].getStr()).toScriptArrayWithId());
			return true;
		case -1819362684:
		{
			String csvName=args[0].getStr();
			int keyNum=args[1].getNum();
			ret.set(CsvScriptTable.load(csvName).getScriptByKey(keyNum));
		}
			return true;
		case -356677161:
		{
			String csvName=args[0].getStr();
			int keyNum=args[1].getNum();
			ret.set(CsvScriptTable.load(csvName).getScript(keyNum));
		}
			return true;
		case 599892767:
			ret.setNum(CsvScriptTable.load(args[0].getStr()).size());
			return true;
		case 188594332:
			String ff=args[0].getStr();
			// Hands the table object to the script; the following cases take that object back in
			// args[0] and cast it to CsvScriptTable.
			ret.setObj(CsvScriptTable.load(ff));
			return true;
		case -87264239:
			ret.setNum(((CsvScriptTable)args[0].getObj()).size());
			return true;
		case -544663328:
			ret.set(((CsvScriptTable)args[0].getObj()).getScript(args[1].getNum()));
			return true;
		case 1121220557:
			ret.set(((CsvScriptTable)args[0].getObj()).getScriptByKey(args[1].getNum()));
			return true;
		case -1861107403:
			ret.setNum(((CsvScriptTable)args[0].getObj()).getIndexByKey(args[1].getNum()));
			return true;
		case -556010660:
			ret.set(((CsvScriptTable)args[0].getObj()).toScriptArray());
			return true;
		case 311504154:
			ret.set(((CsvScriptTable)args[0].getObj()).toScriptMap());
			return true;
		case 283047889:
			ret.set(((CsvScriptTable)args[0].getObj()).toScriptArrayWithId());
			return true;
		case 1288590582:
			ret.setNum(SocketTransport.getLoadedSize());
			return true;
		case 860937255:
			ret.setNum(SocketTransport.getTotalSize());
			return true;
		case -1181677964:
			ret.setNum(SocketTransport.getState());
			return true;
		case 2075267072:
			String xmlstr=null;
			try {
				byte[] xmldata=SocketTransport.getData();
				// Returns the downloaded payload as UTF-8 text, or null when no data has arrived.
				if(xmldata!=null) xmlstr = new String(xmldata, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace(System.out);
			}
			ret.setStr(xmlstr);
			return true;
		case 1058396277:
			String string=args[0].getStr();
			String aesKey=args[1].getStr();
			boolean safeUrl=args[2].getBol();
			// Starts a transfer whose progress, state and data are read by the size, state and
			// data cases above.
			SocketTransport.request(string, aesKey, safeUrl);
			return true;
		case -1812552559:
			ScriptObj arrayObj=args[0];
			ret.setStr(encodeBinaryBase64(arrayObj));
			return true;
		case -713906488:
			ret.set(readBinaryObject());
			return true;
		}
		
		// Stage three: reached only for names not handled earlier. The action, result and state
		// calls go to the group, and any other name goes to doActionSync.
		if(functionGroup != null){
			switch (hashCode) {
			case -1626702538:
				ret.setNum(functionGroup.getState());
				return true;
				
			case -542156326:
				Object[] actionResult = functionGroup.getResult();
				if(actionResult != null)
					ret.set(arrayToScriptObj(actionResult));
				else
					ret.set(null);
				return true;
			case -65120089:
					functionGroup.doAction(args[0].getStr(), scriptObjToArray(args[1]));
					return true;
			default:
				try{
					// args[0] is read inside the try, so a call with no arguments or a throwing
					// action is caught and ends in false.
					Object data=functionGroup.doActionSync(name, scriptObjToArray(args[0]));
					ret.set(toScriptObj(data));
					return true;
				}catch(Exception e){}
			}
		}
		// false tells the VM that no handler matched the name.
		return false;
	}

	/**
	 * compareWithScript(x, y) returning true means x belongs before y. The loop keeps working on
	 * [leftBase, rightIndex] until that range has fewer than two items.
	 */
	private void quickSortArray(ObjVector items, int leftBase, int rightIndex, GsVM vm, String sortFunctionName){
		int left,right;
		Object tmp,pivot;
		while(leftBase < rightIndex){
			left = leftBase;
			right = rightIndex;
			// After this swap, the first item does not belong after the last; with two items the
			// range is now sorted.
			if(compareWithScript(vm, sortFunctionName, items.get(rightIndex), items.get(leftBase))){
				tmp = items.get(leftBase);
				items.set(leftBase, items.get(rightIndex));
				items.set(rightIndex, tmp);
			}
			if((right-left) == 1)
				break;
			// Puts the median of first, middle and last into the middle slot. With three items,
			// e.g. [3,1,2], two swaps give [2,1,3] and then [1,2,3], and the loop stops.
			if(compareWithScript(vm, sortFunctionName, items.get((left+right)/2), items.get(left))){
				tmp = items.get((left+right)/2);
				items.set((left+right)/2, items.get(left));
				items.set(left, tmp);
			}else if(compareWithScript(vm, sortFunctionName, items.get(right), items.get((left+right)/2))){
				tmp = items.get((left+right)/2);
				items.set((left+right)/2, items.get(right));
				items.set(right, tmp);
			}
			if((right-left) == 2)
				break;
			// The pivot is parked at right-1 so the scans below cannot move it; the last slot
			// already does not belong before the pivot.
			pivot = items.get((left+right)/2);
			tmp = items.get((left+right)/2);
			items.set((left+right)/2, items.get(right-1));
			items.set(right-1, tmp);
			right--;
			// the pivot now sits at rightIndex-1; scan inwards from both ends
			while(true){
				while(left<rightIndex-1 && compareWithScript(vm, sortFunctionName, items.get(++left), pivot));
				while(right>leftBase && compareWithScript(vm, sortFunctionName, pivot, items.get(--right)));
				// Once the scans cross, the pivot is swapped into slot left, its final place. The
				// smaller side is sorted by recursion and the larger side by the next loop pass,
				// which limits recursion depth.
				if(right < left){
					tmp = items.get(left);
					items.set(left, items.get(rightIndex-1));
					items.set(rightIndex-1, tmp);
					if(left-leftBase < rightIndex-left){
						quickSortArray(items, leftBase, left-1, vm, sortFunctionName);
						leftBase = left+1;
					}else{
						quickSortArray(items, left+1, rightIndex, vm, sortFunctionName);
						rightIndex = left-1;
					}
					break;
				}else{
					// Both scans stopped on items that are on the wrong side, so the two are
					// exchanged and scanning resumes.
					tmp = items.get(left);
					items.set(left, items.get(right));
					items.set(right, tmp);
				}
			}
		}
	}
	
	private boolean compareWithScript(GsVM vm, String functionName, Object a, Object b){
		//调用脚本比较函数进行两个数据的比较
		argBuffer[0] = (ScriptObj)a;
		argBuffer[1] = (ScriptObj)b;
		return vm.invoke(functionName, argBuffer).getBol();
	}

	private static final String KEY_UNIQUE_ID = "id";
	private static final String RECORD_UNIQUE_ID = "unqueid";

	private String getOrCreateUniqueId(){
		String uniqueId;
		// The script's own Record selection and data are put back afterwards.
		String selected = Record.fileName;
		HashMap selectedData = Record.data;
		Record.data = new HashMap();
		try {
			// The first call creates a random UUID and saves it under "id"; later calls load it.
			// Any exception gives "".
			if (!Record.select(RECORD_UNIQUE_ID)) {
				uniqueId = UUID.randomUUID().toString();
				Record.set(KEY_UNIQUE_ID, new ScriptObj(uniqueId));
				Record.save();
			} else {
				Record.load();
				uniqueId = Record.get(KEY_UNIQUE_ID).getStr();
			}
			return uniqueId;
		} catch (Exception e) {
		} finally {
			Record.fileName = selected;
			Record.data = selectedData;
		}
		return "";
	}
	/**
	 * 销毁
	 */
	@Override
	public void destroy() {
		System.out.println("卸载游戏环境");
		// The HTTP session is always closed, but the websocket is closed only when sessionEnabled
		// is true.
		if(httpRequest != null){
			httpRequest.close();
			httpRequest = null;
		}
		if(sessionEnabled) {
			if(socketSession != null) {
				socketSession.close();
				socketSession = null;
			}
		}
	}
	
	/**
	 * 重置
	 */
	@Override
	public void restart() {
		System.out.println("重置游戏环境");
		// Unlike destroy, restart leaves any HTTP session open and also frees every loaded CSV
		// table.
		if(sessionEnabled) {
			if(socketSession != null) {
				socketSession.close();
				socketSession = null;
			}
		}
		CsvScriptTable.freeAll();
	}
    		
    private ScriptObj readBinaryObject() {
		try {
			// Decodes the last downloaded payload into a new script object. If no data exists,
			// data.length throws, and the catch returns null like any other decode failure.
			byte[] data = SocketTransport.getData();
			decodeBuffer.setData(data, 0, data.length);
			ScriptObj dataObj = new ScriptObj();
			decodeBuffer.read(dataObj);
			return dataObj;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
    	return null;
	}

	private String encodeBinaryBase64(ScriptObj arrayObj) {
		try {
			// The object is written to encodeBuffer and exactly size() bytes are copied out before
			// Base64 encoding; any exception returns null.
			encodeBuffer.write(arrayObj);
			byte[] body=new byte[encodeBuffer.size()];
			encodeBuffer.copyTo(body, 0);
			return Toolkit.base64encode(body, false);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}
}
