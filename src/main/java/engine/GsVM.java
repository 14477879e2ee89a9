/*
 * A stack-based bytecode interpreter for script functions that are loaded from cached
 * ScriptResource objects into Function records keyed by name. Each VM runs one function's 16-bit
 * instructions against a value stack, a variable array and a fixed array of Frames. Script calls
 * push a frame, and native calls run inline through callNative, which falls back to the
 * ScriptBridge context. VMs form parent/child trees, are queued on their context's state machine
 * and advanced once per tick by update, after beginFrame has reset the per-tick counters. invoke
 * instead borrows one of the static pooled VMs and runs a function to completion at once.
 */
package engine;

import adapter.Platform2;
import common.BigNumber;
import common.Log2;
import common.MemoryBuffer;
import common.ScriptBridge;
import common.ScriptObj;
import common.ScriptResource;
import common.ScriptStack;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

public final class GsVM implements Platform2.Callback2 {

    /**
     * Set by update to the VM being stepped; buildErrorTrace reads it, and invoke swaps it briefly
     * while building a trace.
     */
    public static GsVM currentVm;
    /**
     * Pre-incremented by every constructor to give vmId; the static block sets it back to zero
     * after building the pool, so VMs created later are numbered again from 1.
     */
    public static int vmCounter;
    /**
     * True only for the six VMs in vmPool; it changes which argument array callFunction uses,
     * which VM spawn treats as the source, and how canRun decides.
     */
    public boolean pooled;
    public boolean suspended;
    /**
     * execute steps only while this is zero; suspend, destroy and some natives raise it, and
     * update and resume lower it by one per call.
     */
    public int pauseCount;
    /**
     * Bytes reported to GsMMC.applyMemory in initialize and given back by destroy.
     */
    public int reservedMemory;
    /**
     * Functions currently entered, outermost first, kept in step with frames so buildErrorTrace
     * can print the chain.
     */
    public ObjVector callStack = new ObjVector();
    /**
     * Child VMs owned by the running calls, with frameMarker separating one call level from the
     * next; when a call returns, every VM after the last marker is destroyed.
     */
    public ObjVector pendingVms = new ObjVector();
    /**
     * A single reused result object returned by callNative; callers copy it with set before the
     * next native call overwrites it.
     */
    public ScriptObj nativeResult = new ScriptObj();
    public ScriptBridge context;
    public Function currentFunction;
    public GsVM parent;
    /**
     * Compared with priorityCounts in spawn to choose between running a new child at once and
     * inserting it normally.
     */
    public int priority;
    /**
     * Set by startCall; update does nothing until then.
     */
    public boolean started;
    /**
     * Cleared once by destroy, which returns early on later calls.
     */
    public boolean alive;
    public int vmId = ++GsVM.vmCounter;
    /**
     * Saved caller states, one per nested script call; the length is fixed in initialize, and a
     * deeper call raises "Function stack overflow".
     */
    public Frame[] frames;
    public int frameDepth;
    /**
     * Shared by all frames of this VM; a frame addresses its variables as varBase plus the
     * operand, and pushFrame moves varBase past the caller's locals.
     */
    public ScriptObj[] variables;
    public int varBase;
    /**
     * Operand stack; stackTop is the index of the next free slot, so the top value is
     * valueStack[stackTop - 1].
     */
    public ScriptObj[] valueStack;
    public int stackTop;
    /**
     * These four arrays copy the arrays of currentFunction; enterFunction, pushFrame and popFrame
     * must refresh them together whenever the function changes.
     */
    public String[] stringConsts;
    public float[] floatConsts;
    public int[] intConsts;
    public short[] code;
    public int pc;
    /**
     * Function records by name; children and borrowed pooled VMs hold this same map, so
     * defineFunctions, removeScript and loadScript affect all of them.
     */
    public HashMap functions;
    /**
     * Variables addressed by base operand -1 in resolveAccess, assign and assignOp; shared with
     * children in the same way as functions.
     */
    public HashMap locals;
    /**
     * VMs spawned with this VM as source; suspend, resume and destroy recurse into them.
     */
    public ObjVector children;
    public String scriptName;

    /**
     * Sort keys for beginFrame, which combines them as (sortHigh << 16) | sortLow; for example
     * sortHigh 2 and sortLow 5 give 131077, while the -1 that update stores in sortHigh gives
     * -65536 | 5 = -65531.
     */
    public int sortHigh;
    public int sortLow;

    /**
     * Set by a native call and consumed by the next spawn, which then sets it back to zero.
     */
    public static int pendingPriority;
    /**
     * One-shot sizes for the next VM built by GsVM(GsVM); that constructor clears them after using
     * them.
     */
    public static int initialCallDepth;
    public static int initialStackSize;
    public static int initialVariableCount;

    /**
     * Loaded ScriptResource objects shared by every VM and registered with GsMMC; defineFunctions,
     * loadScript and removeScript look scripts up here.
     */
    public static MemoryBuffer scriptCache;
    public static HashMap globals;
    /**
     * VMs borrowed by invoke at index ++vmIndex; because vmIndex starts at 1, the first invocation
     * uses slot 2.
     */
    public static GsVM[] vmPool;
    /**
     * One nine-slot argument array per pool index; callFunction takes slot vmIndex for pooled VMs
     * and slot 0 otherwise, so nested invocations do not share native arguments.
     */
    public static ScriptObj[][] nativeArgPool;
    /**
     * invoke copies its result into the slot of its depth, so a returned object stays valid until
     * another invocation at the same depth reuses it.
     */
    public static ScriptObj[] returnSlots;
    public static int vmIndex;
    /**
     * Sentinel object pushed onto pendingVms to mark where a call level begins.
     */
    public static Object frameMarker;
    /**
     * Counts update calls in the current tick and supplies each VM's sortLow; beginFrame resets
     * it.
     */
    public static int callCounter;
    public static StringBuffer nameBuffer;
    /**
     * VMs registered through a native call; canRun treats the last element as the one holding
     * focus, and beginFrame moves the chosen VM there.
     */
    public static ObjVector activeVms;
    /**
     * Highest priority that has run this tick, per state-machine index; update raises it and
     * beginFrame zeroes it.
     */
    public static int[] priorityCounts;
    /**
     * Slot 1 counts instructions executed in the current tick, and slot 0 keeps the previous
     * tick's total for getLastStepCount.
     */
    public static int[] stepCounts;
    /**
     * Refreshed each tick from the global "Debug"; when false, command 26 skips the code after it.
     */
    public static boolean debugMode;

    static {
        scriptCache = new MemoryBuffer("script", 2 * 1024 * 1024, 5 * 1024 * 1024);
        GsMMC.appendBuffer(scriptCache);
        globals = new core.HashMap(128);
        vmPool = new GsVM[6];
        nativeArgPool = new ScriptObj[6][];
        returnSlots = new ScriptObj[9];
        // Each pool slot gets a VM, a nine-entry native argument array and a return slot; only the
        // first six of the nine returnSlots are filled here.
        for (int i = 0; i < vmPool.length; i++) {
            vmPool[i] = new GsVM(null, 16, 32, 128);
            vmPool[i].pooled = true;
            ScriptObj[] args = new ScriptObj[9];
            for (int j = 0; j < 9; j++) {
                args[j] = new ScriptObj();
            }
            nativeArgPool[i] = args;
            returnSlots[i] = new ScriptObj();
        }
        vmIndex = 1;
        frameMarker = new Object();
        callCounter = 0;
        // Runs after the pool constructors have raised the counter to six, so those VMs keep ids 1
        // to 6.
        vmCounter = 0;
        nameBuffer = new StringBuffer();
        activeVms = new ObjVector();
        priorityCounts = new int[8];
        stepCounts = new int[2];
        debugMode = true;
    }

    /**
     * The maps must exist before initialize, because only GsVM(GsVM) replaces them with a parent's
     * maps.
     */
    public GsVM(ScriptBridge context, int callDepth, int stackSize, int varCount) {
        this.functions = new core.HashMap(256);
        this.locals = new core.HashMap(128);
        this.children = new ObjVector();
        this.initialize(context, callDepth, stackSize, varCount);
    }

    /**
     * Returns null when the name is absent; callers such as setVarIn use that to decide between
     * inserting and updating.
     */
    public static ScriptObj lookupVar(HashMap map, String name) {
        ScriptObj value = (ScriptObj) map.get(name);
        return value;
    }

    /**
     * Builds a VM and loads a script into it; with autoStart it is also queued and begins at
     * Main_0.
     */
    public static GsVM create(ScriptBridge context, int callDepth, int stackSize, int varCount, String scriptClass, boolean autoStart) {
        GsVM vm = new GsVM(context, callDepth, stackSize, varCount);
        vm.loadScript(scriptClass, autoStart);
        return vm;
    }

    public static void releaseBuffers() {
        scriptCache.freeAll();
    }

    public static int getLastStepCount() {
        return stepCounts[0];
    }

    /**
     * Returns a short marker while the global "Editor" is true, "Initialize error" when no VM is
     * current, and otherwise one line per entered function, with the source line from
     * Platform2.lookup for the innermost one and the current pc at the end.
     */
    public static String buildErrorTrace() {
        StringBuffer sb;
        if (GsVM.getVar("Editor") != null && GsVM.getVar("Editor").checkBol()) {
            sb = new StringBuffer();
            sb.append("Editor error");
            return sb.toString();
        }
        if (currentVm == null) {
            return "Initialize error";
        }
        sb = new StringBuffer();
        sb.append("Script function stack\r\n");
        sb.append("\tfrom ");
        sb.append(currentVm.scriptName);
        sb.append("\r\n");
        ObjVector stack = currentVm.callStack;
        for (int i = 0; i < stack.size(); ++i) {
            Function stfun = (Function) stack.get(i);
            sb.append("\tcall ");
            sb.append(stfun.funcName);
            sb.append(" (");
            sb.append(stfun.scriptName);
            sb.append(")\r\n");
            if (i == stack.size() - 1) {
                String line = Platform2.lookup(stfun.scriptName, stfun.funcName, currentVm.pc);
                if (line != null) {
                    sb.append("\t");
                    sb.append(line);
                    sb.append("\r\n");
                }
            }
        }
        sb.append("vm index:");
        sb.append(currentVm.pc);
        return sb.toString();
    }

    public static int getCallCounter() {
        return callCounter;
    }

    /**
     * Clears every global variable and active registration and resets the pool depth; VMs already
     * queued elsewhere are untouched.
     */
    public static void reset() {
        vmIndex = 1;
        currentVm = null;
        nameBuffer.setLength(0);
        globals.clear();
        activeVms.clear();
    }

    public static void setVar(String name, ScriptObj value) {
        GsVM.setVarIn(globals, name, value);
    }

    /**
     * Only script functions in the shared map count; built-in natives answer false.
     */
    public boolean hasFunction(String name) {
        if (name == null) {
            return false;
        }
        return functions.get(name) != null;
    }

    /**
     * Adds the functions of another script to the shared map without clearing it; a name that is
     * already defined throws before that function is added, leaving the earlier ones in place.
     */
    public void defineFunctions(String scriptClass) {
        ScriptResource script = (ScriptResource) scriptCache.get(scriptClass);
        if (script == null) {
            script = ScriptResource.load(scriptClass);
            scriptCache.put(script);
        }
        for (int i = 0; i < script.names.length; ++i) {
            String name = script.names[i];
            Function stfun = (Function) functions.get(name);
            if (stfun != null) {
                throw new EngineException("Already define function " + stfun.funcName);
            }
            stfun = new Function(scriptClass, name, script.nameGroups[i], script.floatGroups[i], script.intGroups[i], script.shortGroups[i]);
            functions.put(name, stfun);
        }
    }

    /**
     * Linear scan of all Function records for one whose owning script matches.
     */
    public boolean hasScriptFunction(String scriptClass) {
        HashMap.Iterator itr = functions.values();
        while (itr.hasNext()) {
            Function stfun = (Function) itr.next();
            if (stfun.scriptName.equals(scriptClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return vmId;
    }

    /**
     * Follows parent links up to the VM that has none.
     */
    public GsVM getRoot() {
        GsVM vm = this;
        while (true) {
            if (vm.parent != null) {
                vm = vm.parent;
                continue;
            }
            break;
        }
        return vm;
    }

    /**
     * Runs a function synchronously on a borrowed pooled VM that shares this VM's maps, context,
     * name and priority, and returns the value left on top of its stack.
     */
    public ScriptObj invoke(String functionName, ScriptObj[] args) {
        // Pre-increment: the first invocation takes slot 2, and each nested invocation takes the
        // next slot.
        GsVM vm = vmPool[++vmIndex];
        vm.parent = this;
        vm.context = context;
        vm.scriptName = scriptName;
        vm.functions = functions;
        vm.locals = locals;
        vm.priority = priority;
        try {
            vm.enterFunction(functionName);
            vm.pushArgs(getArgCount(functionName), args);
            vm.callStack.appendLast(vm.currentFunction);
            vm.pendingVms.appendLast(GsVM.frameMarker);
            // A pause cannot hold an invocation across frames, so it is dropped at once.
            while (!vm.execute()) {
                --vm.pauseCount;
            }
            // Unwinds the entry made above, then destroys every VM the call left after its marker.
            vm.callStack.removeLast();
            while (true) {
                Object run = vm.pendingVms.removeLast();
                if (run == GsVM.frameMarker) {
                    break;
                }
                ((GsVM) run).destroy();
            }
        } catch (Exception ex) {
            // The trace is built with the borrowed VM as current so that it shows the failing call
            // chain, and then the previous current VM is put back.
            GsVM old = currentVm;
            currentVm = vm;
            EngineException pe = new EngineException(old != null ? buildErrorTrace() : "Initialize error");
            currentVm = old;
            // Releases the borrowed VM's shared references and the pool slot before rethrowing, so
            // the slot can be reused.
            vm.callStack.clear();
            vm.pendingVms.clear();
            ex.printStackTrace(System.out);
            vm.parent = null;
            vm.context = null;
            vm.scriptName = null;
            vm.functions = null;
            vm.locals = null;
            --vmIndex;
            throw pe;
        }
        // A top-level return ends execution without popping, so the last value pushed becomes the
        // result; an empty stack yields a cleared slot.
        if (vm.stackTop > 0) {
            GsVM.returnSlots[vmIndex].set(vm.valueStack[vm.stackTop - 1]);
        } else {
            GsVM.returnSlots[vmIndex].clear();
        }
        ScriptObj result = GsVM.returnSlots[vmIndex];
        vm.parent = null;
        vm.context = null;
        vm.scriptName = null;
        vm.functions = null;
        vm.locals = null;
        --vmIndex;
        return result;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isPooled() {
        return pooled;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Runs instructions until the VM pauses or the function ends.
     * Each instruction holds the command in its low 5 bits and the operand in the rest.
     */
    public final boolean execute() {
        while (true) {
            // Stops when a pause is raised or pc passes the end of the code; the method returns
            // true only in the second case.
            if (pauseCount == 0 && pc < code.length) {
                ++stepCounts[1];
                int instruction = code[pc++];
                int command = instruction & 0x1f;
                // Masking with 0xffff undoes the sign extension of the short; for example code
                // value 0x8046 gives command 0x46 & 0x1f = 6 and operand 32838 >> 5 = 1026.
                int operand = ((0xffff & instruction) >> 5);
                int operandPc = operand;
                // Operands carry a bias of 1024, so 1026 means variable 2 and 1023 means -1; jump
                // commands use the unbiased operandPc as an absolute target.
                int intValue = operandPc - 1024;
                if (Platform2.enabled) {
                    // pc - 1 is the address of the instruction about to run, because pc was
                    // already advanced.
                    Platform2.register(this, currentFunction.scriptName, currentFunction.funcName, pc - 1, command);
                }
                switch (command) {
                    case 6: { // push an element or member value
                        ScriptObj context = resolveAccess(intValue, false);
                        valueStack[stackTop++].set(context);
                        break;
                    }
                    case 21: { // push a reference to an element or member
                        ScriptObj context = resolveAccess(intValue, true);
                        valueStack[stackTop++].setRef(context);
                        break;
                    }
                    case 23: { // append the popped value to an array variable
                        ScriptObj obj = variables[varBase + intValue];
                        ObjVector ary = obj.getAry();
                        if (ary == null) {
                            ary = new ObjVector();
                            obj.setAry(ary);
                        }
                        --stackTop;
                        ScriptObj element = new ScriptObj(valueStack[stackTop]);
                        ary.append(element);
                        break;
                    }
                    case 7: { // assign the popped value to a variable, through its reference
                        ScriptObj va = variables[varBase + intValue];
                        --stackTop;
                        // A variable that holds a reference (type 6) is written through to its
                        // target, unless the incoming value is itself a reference, which replaces
                        // it.
                        if ((va.type() == 6) && valueStack[stackTop].type() != 6) {
                            va = va.getRef();
                        }
                        va.set(valueStack[stackTop]);
                        break;
                    }
                    case 22: { // store the popped value in a variable
                        --stackTop;
                        variables[varBase + intValue].set(valueStack[stackTop]);
                        break;
                    }
                    case 1: { // push boolean constant
                        valueStack[stackTop].setBol(intValue != 0);
                        ++stackTop;
                        break;
                    }
                    case 2: { // push small integer constant
                        int num = intValue;
                        valueStack[stackTop].setNum(num);
                        ++stackTop;
                        break;
                    }
                    case 3: { // push integer constant
                        valueStack[stackTop].setNum(intConsts[intValue]);
                        ++stackTop;
                        break;
                    }
                    case 4: { // push string constant
                        valueStack[stackTop].setStr(stringConsts[intValue]);
                        ++stackTop;
                        break;
                    }
                    case 27: { // push float constant
                        valueStack[stackTop].setDec(floatConsts[intValue]);
                        ++stackTop;
                        break;
                    }
                    case 28: { // put the popped key and value into a map variable
                        ScriptObj obj = variables[varBase + intValue];
                        HashMap map = obj.getMap();
                        if (map == null) {
                            map = new HashMap();
                            obj.setMap(map);
                        }
                        ScriptObj value = valueStack[stackTop - 1];
                        stackTop -= 2;
                        ScriptObj key = valueStack[stackTop];
                        // Key and value are copied, so later writes to these stack slots do not
                        // alter the map.
                        map.put(new ScriptObj(key), new ScriptObj(value));
                        break;
                    }
                    case 5: { // push variable value
                        ScriptObj context = variables[varBase + intValue];
                        // getRef follows a stored reference, so the pushed value is the target's
                        // contents.
                        valueStack[stackTop].set(context.getRef());
                        ++stackTop;
                        break;
                    }
                    case 20: { // push variable reference
                        ScriptObj context = variables[varBase + intValue];
                        valueStack[stackTop].setRef(context);
                        ++stackTop;
                        break;
                    }
                    case 19: { // binary operation on the two top values
                        int top = stackTop;
                        stackTop = top - 1;
                        // The result replaces the left operand in place, and the right operand's
                        // slot is dropped.
                        valueStack[top - 2].oper_two(valueStack[top - 1], intValue);
                        break;
                    }
                    // Discards the top value.
                    case 9: {
                        --stackTop;
                        break;
                    }
                    // Stores into an element path; see assign for the stack layout.
                    case 8: {
                        assign(intValue);
                        break;
                    }
                    // Applies an operator to an element path; see assignOp.
                    case 12: {
                        assignOp(intValue);
                        break;
                    }
                    case 11: { // compound operation on a variable
                        // The operator code sits on top and the right operand below it; both are
                        // popped.
                        stackTop -= 2;
                        ScriptObj obj = variables[varBase + intValue];
                        obj = obj.getRef();
                        int operator = valueStack[stackTop + 1].getNum();
                        obj.oper_two(valueStack[stackTop], operator);
                        break;
                    }
                    case 18: { // unary operation on the top value
                        ScriptObj val = valueStack[stackTop - 1];
                        int operator = intValue;
                        val.oper_one(operator);
                        break;
                    }
                    // Pushes a cleared value.
                    case 10: {
                        valueStack[stackTop].clear();
                        ++stackTop;
                        break;
                    }
                    case 13: { // call a function
                        --stackTop;
                        // The popped count is how far the callee's varBase moves past the
                        // caller's, which pushFrame applies.
                        int local = valueStack[stackTop].getNum();
                        String fname = stringConsts[intValue];
                        int argCount = getArgCount(fname);
                        String indexedName = matchCallName(fname, argCount);
                        // For an indirect call the name slot has been removed from the stack, so
                        // one argument fewer is passed.
                        if (indexedName != null) {
                            --argCount;
                            fname = indexedName;
                        }
                        // A null result means a native already ran and pushed its value, so no
                        // frame is opened.
                        Function stmethod = callFunction(fname, argCount);
                        if (stmethod != null) {
                            callStack.appendLast(stmethod);
                            pushFrame(local, stmethod, argCount);
                            pendingVms.appendLast(GsVM.frameMarker);
                        }
                        break;
                    }
                    case 14: { // return from a function
                        // A return from the outermost function moves pc to the end, so execute
                        // stops and reports completion.
                        if (frameDepth < 1) {
                            pc = code.length;
                            break;
                        }
                        // Frame, call chain and the VMs owned by the call level are unwound
                        // together.
                        callStack.removeLast();
                        popFrame();
                        while (true) {
                            Object run = pendingVms.removeLast();
                            if (run == GsVM.frameMarker) {
                                break;
                            }
                            ((GsVM) run).destroy();
                        }
                        break;
                    }
                    case 15: {
                        // Pops the condition and jumps when it is false.
                        --stackTop;
                        if (!valueStack[stackTop].checkBol()) {
                            pc = operandPc;
                        }
                        break;
                    }
                    // Jumps when false but keeps the value, so it remains the expression result
                    // when the jump is taken.
                    case 25: {
                        if (!valueStack[stackTop - 1].checkBol()) {
                            pc = operandPc;
                        }
                        break;
                    }
                    // Jumps when true and keeps the value on the stack.
                    case 24: {
                        if (valueStack[stackTop - 1].checkBol()) {
                            pc = operandPc;
                        }
                        break;
                    }
                    // Unconditional jump.
                    case 16: {
                        pc = operandPc;
                        break;
                    }
                    case 17: { // switch case comparison
                        // On a match both the case value and the switch subject are popped;
                        // otherwise only the case value is popped, leaving the subject for the
                        // next comparison.
                        if (valueStack[stackTop - 1].equals(valueStack[stackTop - 2])) {
                            stackTop -= 2;
                            pc = operandPc;
                        } else {
                            --stackTop;
                        }
                        break;
                    }
                    case 26: { // skip debug-only code unless debugging
                        if (!debugMode) {
                            // A relative skip: the operand counts the instructions to jump over.
                            pc += intValue;
                        }
                        break;
                    }
                    default:
                        throw new EngineException("Invalid command " + command);
                }
                continue;
            }
            return pc >= code.length;
        }
    }

    /**
     * Children are resumed first; pauseCount drops by only one, so a longer pause set by a native
     * stays in force.
     */
    public void resume() {
        for (int i = 0; i < children.size(); ++i) {
            GsVM vm = (GsVM) children.get(i);
            vm.resume();
        }
        suspended = false;
        if (pauseCount > 0) {
            --pauseCount;
        }
    }

    /**
     * Children are destroyed front first; each child's destroy removes it from this list, so the
     * loop shrinks to empty.
     */
    public void destroy() {
        if (!alive) {
            return;
        }
        while (children.size() > 0) {
            GsVM vm = (GsVM) children.get(0);
            vm.destroy();
        }
        if (parent != null) {
            parent.pendingVms.remove(this);
            parent.children.remove(this);
        }
        activeVms.remove(this);
        alive = false;
        // Raising the pause makes any later execute call return without stepping.
        ++pauseCount;
        GsMMC.freeMemory(reservedMemory);
    }

    /**
     * args may be null when count is zero, as in the Main_0 start from loadScript.
     */
    public final void pushArgs(int count, ScriptObj[] args) {
        for (int i = 0; i < count; ++i) {
            valueStack[stackTop].set(args[i]);
            ++stackTop;
        }
    }

    public void suspend() {
        for (int i = 0; i < children.size(); ++i) {
            GsVM vm = (GsVM) children.get(i);
            vm.suspend();
        }
        suspended = true;
        ++pauseCount;
    }

    /**
     * Newest registrations first; returns the function name of the first whose state machine is
     * active and that is not suspended, or null.
     */
    public String getCurrentFunctionName() {
        for (int i = activeVms.size() - 1; i >= 0; --i) {
            GsVM vm = (GsVM) activeVms.get(i);
            if (vm.getContext().getStateMachine().isActive() && !vm.suspended) {
                return vm.currentFunction.funcName;
            }
        }
        return null;
    }

    /**
     * Returns true only for a destroyed VM; for a running one it records sort keys and priority,
     * steps until a pause or the end, and destroys itself on completion.
     */
    public boolean update() {
        if (!alive) {
            return true;
        }
        if (!started || suspended) {
            sortLow = -1;
            sortHigh = -1;
            return false;
        }
        sortLow = callCounter++;
        sortHigh = -1;
        int idx = context.getStateMachine().getIndex();
        if (priority > GsVM.priorityCounts[idx]) {
            GsVM.priorityCounts[idx] = priority;
        }
        RenderState.setVm(this);
        currentVm = this;
        if (execute()) {
            destroy();
        }
        // A pause set during this step lasts that many updates in total: with pauseCount set to 3,
        // this call leaves 2, the next two updates do nothing, and the fourth runs again.
        if (pauseCount > 0) {
            --pauseCount;
        }
        return false;
    }

    public void setSortHigh(int high) {
        sortHigh = high;
    }

    public static void removeVar(String name) {
        GsVM.removeFromMap(globals, name);
    }

    public static void removeFromMap(HashMap map, String name) {
        map.del(name);
    }

    public static ScriptObj getOrCreateVar(HashMap map, String name) {
        ScriptObj value = (ScriptObj) map.get(name);
        if (value == null) {
            value = new ScriptObj();
            map.put(name, value);
        }
        return value;
    }

    /**
     * A new name stores a copy of value; an existing one is overwritten in place, so other holders
     * of that object see the change.
     */
    public static void setVarIn(HashMap map, String name, ScriptObj value) {
        ScriptObj old = GsVM.lookupVar(map, name);
        if (old == null) {
            ScriptObj cloned = new ScriptObj(value);
            map.put(name, cloned);
        } else {
            old.set(value);
        }
    }

    public static ScriptObj getVar(String name) {
        return GsVM.lookupVar(globals, name);
    }

    public String getScriptName() {
        return scriptName;
    }

    /**
     * Per-tick setup: moves the runnable active VM with the largest combined sort key to the end
     * of activeVms, clears priorityCounts, rolls the step counter, reloads debugMode and restarts
     * callCounter.
     */
    public static void beginFrame() {
        int idx;
        int priority;
        int N = activeVms.size() - 1;
        int prioritySt = -1;
        int priorityMax = -1;
        for (int i = 0; i <= N; ++i) {
            GsVM vm = (GsVM) activeVms.get(i);
            if (vm.suspended) continue;
            if (!vm.getContext().getStateMachine().isActive()) continue;
            int high = vm.sortHigh << 16;
            priority = high | vm.sortLow;
            // Equal keys do not skip, so among ties the later VM in the list wins.
            if (priority < priorityMax) continue;
            prioritySt = i;
            priorityMax = priority;
        }
        if (prioritySt >= 0 && prioritySt != N) {
            activeVms.swap(prioritySt, N);
        }
        for (idx = 0; idx < priorityCounts.length; ++idx) {
            priorityCounts[idx] = 0;
        }
        stepCounts[0] = stepCounts[1];
        stepCounts[1] = 0;
        ScriptObj debug = GsVM.getVar("Debug");
        if (debug != null) {
            GsVM.debugMode = debug.getBol();
        } else {
            GsVM.debugMode = false;
        }
        callCounter = 0;
    }

    /**
     * Ignored unless pc is 0, so a VM that has already begun is not restarted; enterFunction
     * clears the stack, which is why arguments are pushed after it.
     */
    public final void startCall(String functionName, ScriptObj[] args) {
        if (pc != 0) {
            return;
        }
        enterFunction(functionName);
        pushArgs(getArgCount(functionName), args);
        callStack.appendLast(currentFunction);
        pendingVms.appendLast(GsVM.frameMarker);
        started = true;
    }

    public ScriptBridge getContext() {
        return context;
    }

    /**
     * Stack layout, from the top down: the count, then the index values, then, for a negative
     * base, the variable name counted as one of them; for example a global name with one index,
     * under count 2, reads the name at stackTop - 3 and then one index. stackTop falls to
     * readOffset, so every operand is popped.
     */
    public final ScriptObj resolveAccess(int baseIndex, boolean setMode) {
        int argCount = valueStack[stackTop - 1].getNum();
        int readOffset = stackTop - (argCount + 1);
        stackTop = readOffset;
        ScriptObj obj;
        if (baseIndex >= 0) {
            obj = variables[varBase + baseIndex].getRef();
        } else {
            // Base -1 selects this VM's locals and any other negative base selects globals; a
            // missing name is created empty.
            obj = GsVM.getOrCreateVar(baseIndex == -1 ? locals : globals, valueStack[readOffset].getStr()).getRef();
            if (argCount == 1) {
                return obj;
            }
            ++readOffset;
            --argCount;
        }
        obj = setMode ? resolveWrite(obj, readOffset, argCount) : resolveRead(obj, readOffset, argCount);
        return obj;
    }

    /**
     * Same layout as resolveAccess, with the value to store on top and the count under it; missing
     * map keys on the path are created.
     */
    public final void assign(int baseIndex) {
        ScriptObj value = valueStack[stackTop - 1];
        int argCount = valueStack[stackTop - 2].getNum();
        int readOffset = stackTop - (argCount + 2);
        stackTop = readOffset;
        ScriptObj obj;
        if (baseIndex >= 0) {
            obj = variables[varBase + baseIndex].getRef();
        } else {
            obj = GsVM.getOrCreateVar(baseIndex == -1 ? locals : globals, valueStack[readOffset].getStr()).getRef();
            if (argCount == 1) {
                obj.set(value);
                return;
            }
            ++readOffset;
            --argCount;
        }
        obj = resolveWrite(obj, readOffset, argCount);
        obj.set(value);
    }

    /**
     * Layout: the operator code on top, then the operand, then the count, then the path; the
     * operator is applied to the resolved element in place.
     */
    public final void assignOp(int baseIndex) {
        int method = valueStack[stackTop - 1].getNum();
        ScriptObj value = valueStack[stackTop - 2];
        int argCount = valueStack[stackTop - 3].getNum();
        int readOffset = stackTop - (argCount + 3);
        stackTop = readOffset;
        ScriptObj obj;
        if (baseIndex >= 0) {
            obj = variables[varBase + baseIndex].getRef();
        } else {
            obj = GsVM.getOrCreateVar(baseIndex == -1 ? locals : globals, valueStack[readOffset].getStr()).getRef();
            if (argCount == 1) {
                obj.oper_two(value, method);
                return;
            }
            ++readOffset;
            --argCount;
        }
        obj = resolveWrite(obj, readOffset, argCount);
        obj.oper_two(value, method);
    }

    /**
     * Returns null when a map key is missing or an array index is at or past the size; map values
     * (type 8) use getMVal and arrays (type 5) use getAry, and any other type throws.
     */
    public final ScriptObj resolveRead(ScriptObj base, int readOffset, int elementCount) {
        ScriptObj obj = base;
        for (int i = 0; i < elementCount; ++i) {
            ScriptObj index = valueStack[readOffset + i];
            switch (obj.type()) {
                case 8:
                    obj = obj.getMVal(index);
                    if (obj == null) {
                        return null;
                    }
                    break;
                case 5:
                    ObjVector ary = obj.getAry();
                    int intIndex = index.getNum();
                    if (ary.size() <= intIndex) {
                        return null;
                    }
                    obj = (ScriptObj) ary.get(intIndex);
                    break;
                default:
                    System.err.println(String.format("sobj:%s", base));
                    String message = String.format("Unable to access %s(%d):%s(%d)", index, index.type(), obj, obj.type());
                    throw new EngineException(message);
            }
        }
        return obj.getRef();
    }

    /**
     * Like resolveRead, but a missing map key gets a new empty entry and array elements come from
     * getAVal.
     */
    public final ScriptObj resolveWrite(ScriptObj base, int readOffset, int elementCount) {
        ScriptObj obj = base;
        for (int i = 0; i < elementCount; ++i) {
            ScriptObj index = valueStack[readOffset + i];
            switch (obj.type()) {
                case 8: {
                    ScriptObj next = obj.getMVal(index);
                    if (next == null) {
                        next = obj.setMVal(index, new ScriptObj());
                    }
                    obj = next;
                    break;
                }
                case 5:
                    obj = obj.getAVal(index.getNum());
                    break;
                default:
                    System.err.println(String.format("sobj:%s", base));
                    String message = String.format("Unable to access %s(%d):%s(%d)", index, index.type(), obj, obj.type());
                    throw new EngineException(message);
            }
        }
        return obj.getRef();
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Resets the frame depth, variable window, stack and pc for a fresh top-level run; an unknown
     * name throws.
     */
    public final void enterFunction(String functionName) {
        Function stfun = (Function) functions.get(functionName);
        if (stfun == null) {
            throw new EngineException("Invalid function " + functionName);
        }
        currentFunction = stfun;
        varBase = 0;
        stringConsts = stfun.stringConsts;
        floatConsts = stfun.floatConsts;
        intConsts = stfun.intConsts;
        code = stfun.code;
        frameDepth = 0;
        stackTop = 0;
        pc = 0;
    }

    /**
     * For indirect calls the real function name is taken from the stack and the
     * remaining arguments are shifted down over it.
     */
    public final String matchCallName(String functionName, int nameLength) {
        switch (functionName.hashCode()) {
            case -1442983379:
            case -1442983378:
            case -1442983377:
            case -1442983376:
            case -1442983375:
            case -1442983374:
            case -1442983373: {
                break;
            }
            case -1442983381:
            case -1442983380: {
                break;
            }
            default: {
                return null;
            }
        }
        // The target name sits below the other arguments, and the target must take exactly one
        // fewer argument.
        String dynamicName = valueStack[stackTop - nameLength].getStr();
        int dynamicCount = getArgCount(dynamicName);
        if (dynamicCount != nameLength - 1) {
            throw new EngineException("Don't call function " + dynamicName);
        }
        // Shifts each argument down one slot over the name; for three slots [name, a, b] the
        // result is [a, b], once the stale copy at the old top is dropped by the decrement.
        while (nameLength > 0) {
            valueStack[stackTop - nameLength].set(valueStack[stackTop - nameLength + 1]);
            --nameLength;
        }
        --stackTop;
        return dynamicName;
    }

    /** The argument count is the last character of the function name. */
    public final int getArgCount(String functionName) {
        // Subtracts '0' from the last character, so "Main_0" gives 0; a name that does not end in
        // a digit gives a value outside 0 to 9.
        return functionName.charAt(functionName.length() - 1) - 48;
    }

    public final void pushFrame(int local, Function method, int argCount) {
        try {
            // The saved pc already points past the call, and the result slot is the first
            // argument's slot, where popFrame leaves the return value.
            frames[frameDepth].save(currentFunction, pc, varBase, stackTop - argCount);
            ++frameDepth;
        } catch (IndexOutOfBoundsException ex) {
            throw new EngineException("Function stack overflow");
        }
        currentFunction = method;
        varBase += local;
        stringConsts = method.stringConsts;
        floatConsts = method.floatConsts;
        intConsts = method.intConsts;
        code = method.code;
        pc = 0;
    }

    public final void popFrame() {
        // If the callee left more than one value above the result slot, its top value is copied
        // down; for example with resultSlot 4 and stackTop 7, slot 4 gets slot 6 and stackTop
        // becomes 5.
        Frame frame = frames[--frameDepth];
        currentFunction = frame.function;
        varBase = frame.scopeBase;
        pc = frame.returnPc;
        int resultSlot = frame.resultSlot;
        int expectedTop = resultSlot + 1;
        int currentTop = stackTop;
        if (currentTop != expectedTop) {
            valueStack[resultSlot].set(valueStack[currentTop - 1]);
        }
        stackTop = expectedTop;
        stringConsts = currentFunction.stringConsts;
        floatConsts = currentFunction.floatConsts;
        intConsts = currentFunction.intConsts;
        code = currentFunction.code;
    }

    /** Returns the script function, or runs the native one and returns null. */
    public final Function callFunction(String functionName, int argCount) {
        int idx;
        Function stmethod = (Function) functions.get(functionName);
        if (stmethod != null) {
            return stmethod;
        }
        // The arguments are popped and copied, and the native result goes into the first
        // argument's slot; with two arguments and stackTop 10, slots 8 and 9 are read, the result
        // lands in 8, and stackTop ends at 9.
        int index = pooled ? vmIndex : 0;
        ScriptObj[] args = nativeArgPool[index];
        stackTop -= argCount;
        for (idx = 0; idx < argCount; ++idx) {
            args[idx].set(valueStack[stackTop + idx]);
        }
        ScriptObj result = callNative(functionName, args);
        valueStack[stackTop].set(result);
        ++stackTop;
        return null;
    }

    /**
     * The callee name is args[0] plus '_' plus one less than the digit that ends patternName, so
     * "Foo" with a name ending in 3 gives "Foo_2", and the remaining arguments move down one slot.
     * A root spawn hangs the child on the root VM; otherwise it hangs on the parent, or, for a
     * pooled parent, on the VM that borrowed it.
     */
    public final GsVM spawn(GsVM parent, String patternName, ScriptObj[] args, boolean root) {
        GsVM src;
        GsVM next;
        if (root) {
            src = getRoot();
        } else {
            src = parent.pooled ? parent.parent : parent;
        }
        next = new GsVM(src);
        int argCount = getArgCount(patternName) - 1;
        nameBuffer.append(args[0].getStr()).append('_').append(argCount);
        String functionName = nameBuffer.toString();
        nameBuffer.setLength(0);
        for (int i = 0; i < argCount; ++i) {
            args[i].set(args[i + 1]);
        }
        src.children.append(next);
        next.startCall(functionName, args);
        // A child started from a pooled VM begins paused, so the immediate execute below does
        // nothing and only the pause is taken back.
        if (parent.pooled) {
            ++next.pauseCount;
        }
        int explicitPriority = GsVM.pendingPriority;
        if (explicitPriority <= 0) {
            next.priority = src.priority;
        } else {
            next.priority = explicitPriority;
            GsVM.pendingPriority = 0;
        }
        ScriptStack ssr = next.getContext().getStateMachine();
        // When a higher priority has already run this tick, the child is queued and stepped at
        // once; otherwise it is inserted to run through the normal update order.
        if (next.priority < priorityCounts[ssr.getIndex()]) {
            ssr.queueVm(next);
            next.execute();
            --next.pauseCount;
        } else {
            ssr.insertVm(next);
        }
        return next;
    }

    /** Built-in functions, dispatched by the hash code of their name. */
    public final ScriptObj callNative(String functionName, ScriptObj[] args) {
        // Each case matches the Java hash code of a built-in name and returns either nativeResult
        // or null; any other name is passed to the context.
        switch (functionName.hashCode()) {
            case -2060038241: {
                // Removes this VM from the active list.
                activeVms.remove(this);
                return null;
            }
            case -448178345: {
                nativeResult.set(args[0].remove(args[1]));
                return nativeResult;
            }
            case 1434120217: {
                nativeResult.setStr(getCurrentFunctionName());
                return nativeResult;
            }
            case -1773536609: {
                if (args[0].type() == 5) {
                    args[0].getAry().clear();
                } else {
                    args[0].getMap().clear();
                }
                return null;
            }
            case -28462027:
            case -28462026:
            case -28462025:
            case -28462024:
            case -28462023:
            case -28462022:
            case -28462021:
            case -28462020:
            case -28462019: {
                // Spawns a child on the root VM and returns its id.
                nativeResult.setNum(spawn(this, functionName, args, true).vmId);
                return nativeResult;
            }
            case 2004637079: {
                removeScript(args[0].getStr());
                return null;
            }
            case 1593011047: {
                if (args[0].type() == 5) {
                    nativeResult.setNum(args[0].getAry().indexOf(args[1]));
                } else {
                    nativeResult.set((ScriptObj) args[0].getMap().get(args[1]));
                }
                return nativeResult;
            }
            case 1264181185: {
                nativeResult.setBol(hasFunction(args[0].getStr()));
                return nativeResult;
            }
            case 1397383784: {
                nativeResult.setDec(Toolkit.toFloat(args[0]));
                return nativeResult;
            }
            case -342935076: {
                nativeResult.setStr(scriptName);
                return nativeResult;
            }
            case -611829181: {
                nativeResult.setStr(args[0].typeOf());
                return nativeResult;
            }
            case 1237835885: {
                nativeResult.set(args[0].append(args[1]));
                return nativeResult;
            }
            case 74111469: {
                nativeResult.setMap(new HashMap());
                return nativeResult;
            }
            case -791767488:
            case -791767487:
            case -791767486:
            case -791767485:
            case -791767484:
            case -791767483:
            case -791767482:
            case -791767481:
            case -791767480: {
                GsVM next = spawn(this, functionName, args, false);
                // Recorded in this VM's pendingVms, so the child is destroyed when the calling
                // frame returns.
                pendingVms.appendLast(next);
                nativeResult.setNum(next.vmId);
                return nativeResult;
            }
            case 1252859530:
                // Sets the pause to the given count of updates; see update.
                pauseCount = args[0].getNum();
                return null;
            case 1538270043: {
                nativeResult.setObj(this);
                return nativeResult;
            }
            case 73596374: {
                Log2.log(args[0].toString());
                return null;
            }
            case 1252859529: {
                // Pauses for the rest of the current update.
                pauseCount = 1;
                return null;
            }
            case 464674174: {
                getContext().getStateMachine().stopVm(args[0].getNum());
                return null;
            }
            case 930210730: {
                nativeResult.setAry(new ObjVector());
                return nativeResult;
            }
            case 86957174: {
                nativeResult.setNum(Toolkit.toInt(args[0]));
                return nativeResult;
            }
            case -1579197247: {
                nativeResult.setBig(new BigNumber(args[0]).value);
                return nativeResult;
            }
            case -240364744: {
                // Adds this VM to the active list once, making it the focus candidate in canRun.
                if (activeVms.indexOf(this) < 0) {
                    activeVms.appendLast(this);
                }
                return null;
            }
            case 606431309: {
                nativeResult.set(args[0].insert(args[1].getNum(), args[2]));
                return nativeResult;
            }
            case -1161610552:
            case -1161610551:
            case -1161610550:
            case -1161610549:
            case -1161610548:
            case -1161610547:
            case -1161610546:
            case -1161610545:
            case -1161610544: {
                nativeResult.setNum(spawn(this, functionName, args, false).vmId);
                return nativeResult;
            }
            case -526561474: {
                nativeResult.setStr(args[0].toString());
                return nativeResult;
            }
            case -526561473: {
                nativeResult.setStr(Toolkit.toString(args[0], args[1].getNum()));
                return nativeResult;
            }
            case -1323136907: {
                nativeResult.setNum(priority);
                return nativeResult;
            }
            case -1316897676: {
                nativeResult.setBol(activeVms.indexOf(this) >= 0);
                return nativeResult;
            }
            case 205528677: {
                defineFunctions(args[0].getStr());
                return null;
            }
            case -979743746: {
                nativeResult.setBol(canRun());
                return nativeResult;
            }
            case 168237323: {
                // Sizes for the next child VM, raised to at least 16 frames, 32 stack slots and 64
                // variables, plus an explicit priority for that child.
                initialCallDepth = Math.max(args[0].getNum(), 16);
                initialStackSize = Math.max(args[1].getNum(), 32);
                initialVariableCount = Math.max(args[2].getNum(), 64);
                pendingPriority = args[3].getNum();
                return null;
            }
            case 168237322: {
                initialCallDepth = Math.max(args[0].getNum(), 16);
                initialStackSize = Math.max(args[1].getNum(), 32);
                initialVariableCount = Math.max(args[2].getNum(), 64);
                return null;
            }
            case 2001045816: {
                nativeResult.setNum(args[0].length());
                return nativeResult;
            }
            default: {
                return context.callNative(this, functionName, args);
            }
        }
    }

    /**
     * Sizes are raised to at least 16 frames, 32 stack slots and 64 variables, and every slot is
     * pre-filled so the interpreter only calls set on existing objects. The reserve for 64
     * variables is 2048 + 96 * 28 = 4736.
     */
    public final void initialize(ScriptBridge context, int callDepth, int stackSize, int varCount) {
        this.context = context;
        alive = true;
        frames = new Frame[Math.max(callDepth, 16)];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = new Frame();
        }
        variables = new ScriptObj[Math.max(varCount, 64)];
        for (int i = 0; i < variables.length; ++i) {
            variables[i] = new ScriptObj();
        }
        valueStack = new ScriptObj[Math.max(stackSize, 32)];
        for (int i = 0; i < valueStack.length; ++i) {
            valueStack[i] = new ScriptObj();
        }
        reservedMemory = 2048 + (variables.length + 32) * 28;
        GsMMC.applyMemory(reservedMemory);
    }

    /**
     * Shares the parent's function and local maps, and uses the one-shot sizes once when all three
     * are positive.
     */
    public GsVM(GsVM parent) {
        functions = parent.functions;
        locals = parent.locals;
        children = new ObjVector();
        if (initialCallDepth >= 1 && initialStackSize >= 1 && initialVariableCount >= 1) {
            initialize(parent.context, initialCallDepth, initialStackSize, initialVariableCount);
            initialCallDepth = 0;
            initialStackSize = 0;
            initialVariableCount = 0;
        } else {
            initialize(parent.context, 16, 32, 64);
        }
        this.parent = parent;
        scriptName = parent.scriptName;
    }

    /**
     * Clearing the maps also empties them for every VM that shares them; with autoStart the VM
     * gets priority 50, is queued and begins at "Main_0" with no arguments.
     */
    public final void loadScript(String scriptClass, boolean autoStart) {
        functions.clear();
        locals.clear();
        ScriptResource script = (ScriptResource) scriptCache.get(scriptClass);
        if (script == null) {
            script = ScriptResource.load(scriptClass);
            scriptCache.put(script);
        }
        for (int i = 0; i < script.names.length; ++i) {
            String name = script.names[i];
            Function function = new Function(scriptClass, name, script.nameGroups[i], script.floatGroups[i], script.intGroups[i], script.shortGroups[i]);
            functions.put(name, function);
        }
        scriptName = scriptClass;
        if (!autoStart) {
            return;
        }
        priority = 50;
        context.getStateMachine().insertVm(this);
        startCall("Main_0", null);
    }

    /**
     * A pooled VM defers to the VM being updated. Otherwise it may run when no refresh is in
     * progress and its state machine is active, and when the focus VM (last in activeVms) is
     * missing, is itself, is inactive or suspended, or is one of its ancestors.
     */
    public boolean canRun() {
        if (pooled) {
            return RenderState.getVm().canRun();
        }
        if (ScriptStack.isRefreshing()) {
            return false;
        }
        if (!getContext().getStateMachine().isActive()) {
            return false;
        }
        if (activeVms.size() == 0) {
            return true;
        }
        GsVM vm = (GsVM) activeVms.getLast();
        if (vm == this) {
            return true;
        }
        if (!vm.getContext().getStateMachine().isActive()) {
            return true;
        }
        if (vm.suspended) {
            return true;
        }
        GsVM p = parent;
        while (p != null) {
            if (p == vm) {
                return true;
            }
            p = p.parent;
        }
        return false;
    }

    /**
     * Does nothing unless the script is cached; names are collected before deletion so the map is
     * not changed during iteration.
     */
    public void removeScript(String scriptClass) {
        int i;
        ScriptResource script = (ScriptResource) scriptCache.get(scriptClass);
        if (script == null) {
            return;
        }
        HashMap.Iterator itr = functions.values();
        Function stfun;
        ObjVector v = new ObjVector();
        while (itr.hasNext()) {
            stfun = (Function) itr.next();
            if (stfun.scriptName == null || !stfun.scriptName.equals(scriptClass)) continue;
            v.append(stfun.funcName);
        }
        for (i = 0; i < v.size(); ++i) {
            functions.del(v.get(i));
        }
    }

    /**
     * Caller state saved by pushFrame and restored by popFrame.
     */
    public final class Frame {
        public Function function;
        public int returnPc;
        public int scopeBase;
        public int resultSlot;

        public Frame() {
        }

        public void save(Function stfun, int pc, int varBase, int resultSlot) {
            function = stfun;
            returnPc = pc;
            scopeBase = varBase;
            this.resultSlot = resultSlot;
        }
    }

    /**
     * One compiled function: its owning script, name, constant pools and instruction words.
     */
    public final class Function {

        public String scriptName;
        public String funcName;
        public String[] stringConsts;
        public float[] floatConsts;
        public int[] intConsts;
        public short[] code;

        public Function(String scriptName, String funcName, String[] stringConstsIn, float[] floatConstsIn, int[] intConstsIn, short[] codeIn) {
            this.scriptName = scriptName;
            this.funcName = funcName;
            stringConsts = stringConstsIn;
            floatConsts = floatConstsIn;
            intConsts = intConstsIn;
            code = codeIn;
        }
    }
}
