/*
 * Serves as the native side of a script VM. callNative receives each built-in call by name and
 * switches on the name's hash code to reach rendering, audio, file, HTTP, record, random, text and
 * math helpers. Names it does not know go to the extension, then to the platform host, and it
 * throws EngineException when neither takes them. Values go back through one shared returnValue
 * object, and many coordinate calls convert between UI units and screen pixels using GsManager's
 * scale and offset. Page changes requested by scripts are only recorded in actionType and
 * actionName; they take effect on the next update() call, which also replays the remembered
 * background music when it stops. Reusable buffers (matrices, vectors and script arrays) are
 * shared across calls, so a result that points into one stays valid only until the next call that
 * uses the same buffer.
 */
package common;

import adapter.AdaHTTP;
import adapter.AdaHost;
import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import engine.EngineException;
import engine.Feedback;
import engine.FrameTimer;
import engine.GroupNames;
import engine.BitmapFont;
import engine.DataTable;
import engine.GsImage;
import engine.GsManager;
import engine.GsVM;
import engine.Music;
import engine.ObjectNames;
import engine.RenderState;
import engine.TextureSlots;

import extend.Ext_Json;

import math.Camera;
import math.Light;
import math.Terrain;

import java.util.Calendar;
import java.util.Date;

/**
 * Bridges the script state machine to the graphics and platform subsystems.
 */
public final class ScriptBridge {
    // 当前运行的脚本虚拟机。
    public GsVM vm;

    // 待处理的页面动作（1 替换、2 打开、3 返回），在 update() 中执行。
    public int actionType;
    /**
     * Page name used by actions 1 and 2. Action 3 ignores it, and update() leaves it unchanged
     * after running an action, so it keeps the last requested name.
     */
    public String actionName;

    // 由脚本设置的地形表达式，evalExpression() 据此载入。
    public String expression;

    // 各种复用缓冲区：减少脚本执行时的内存分配。
    public ScriptComparator comparator = new ScriptComparator();
    /**
     * Two-slot argument array that ScriptComparator refills on every comparison. It holds only the
     * pair for the comparison in progress, and the same array is passed to the script function
     * each time.
     */
    public ScriptObj[] compareArgs = new ScriptObj[2];

    // 统一返回值对象：有返回值的分支都写入这一个对象。
    public ScriptObj returnValue = new ScriptObj();

    /**
     * Shared output array for the map-keys and map-values calls when the script does not ask for a
     * fresh vector. Each such call clears it first, so a keys result and a values result cannot
     * both be held in this buffer at once.
     */
    public ObjVector sharedVector = new ObjVector();
    /**
     * Holds the points of the most recent queryPoints call. Each query clears it at the start, so
     * a script that keeps the returned array sees it change on the next query.
     */
    public ObjVector pointVector = new ObjVector();

    /**
     * Scratch vector for matrix scale, translation and rotation reads and for sampleTile. Its
     * contents only mean something until the next call that writes it.
     */
    public Vector3 tempVec = new Vector3();

    /**
     * Reused Camera that the camera-apply cases configure, either from a Composite or from a name,
     * and then export into a script object.
     */
    public Camera pathTracer = new Camera();

    /**
     * Scratch matrix that getTransform returns. Every call overwrites it, so a caller that keeps
     * the returned Matrix4 will see it change on the next getTransform.
     */
    public Matrix4 tempMatrix = new Matrix4();

    /**
     * Four-element script array filled from viewportValues and handed back through returnValue.
     */
    public ScriptObj rectValue = new ScriptObj();
    /**
     * Receives the four values that RenderState.setSortKeyCopy writes, before they are copied into
     * rectValue.
     */
    public float[] viewportValues = new float[4];
    /**
     * Scratch matrix for sampleTile. It first holds the inverse tile projection and then a backup
     * of the live projection.
     */
    public Matrix4 viewMatrix = new Matrix4();
    /**
     * Six floats, the size fillFrameUvs passes to GsImage.getFrameUvs. The result array gets one
     * entry per element.
     */
    public float[] matrixBuffer = new float[6];
    /**
     * Script array that fillFrameUvs populates lazily and then rewrites on every call.
     */
    public ScriptObj matrixResult = new ScriptObj();

    public GsManager gsManager;
    /**
     * Page stack that update() drives. Many cases check whether it is active before they touch
     * input slots or sound effects.
     */
    public ScriptStack stateMachine;

    // 当前的背景音乐 ID。
    public int frameHandle;

    /**
     * Seeding frameHandle with the track that is already playing means update() has nothing to
     * replay until a script plays or stops music.
     */
    public ScriptBridge(GsManager manager, ScriptStack stateMachine) {
        this.gsManager = manager;
        this.stateMachine = stateMachine;
        this.frameHandle = Music.getCurrentId();
    }

    /**
     * Destroys a VM that is still alive before creating the replacement. The parameters pass
     * unchanged to GsVM.create, together with this bridge and a true flag.
     */
    public final void startVm(String script, int param2, int param3, int param4) {
        GsVM current = this.vm;
        if (current != null && current.isAlive()) {
            this.vm.destroy();
        }
        // The field is replaced even when the previous VM had already stopped, so getVm always
        // reports the newest VM.
        this.vm = GsVM.create(this, param2, param3, param4, script, true);
    }

    public GsManager getManager() {
        return this.gsManager;
    }

    /**
     * Returns whatever the platform reports for the name. The callNative case that uses it turns a
     * null result into a cleared script value instead of a string.
     */
    public final String resolveName(String name) {
        return gsManager.readPlatformString(name);
    }

    public final GsVM getVm() {
        return vm;
    }

    public final void pauseVm() {
        if (vm.isSuspended()) {
            vm.resume();
        }
    }

    /**
     * Destroys only a VM that is still alive. The vm field must already have been set by startVm,
     * or the call on it fails.
     */
    public final void stopVm() {
        if (vm.isAlive()) {
            vm.destroy();
        }
    }

    public final void resumeVm() {
        if (!vm.isSuspended()) {
            vm.suspend();
        }
    }

    /**
     * Runs once per frame from outside the script. It first restores background music, then
     * applies at most one pending page action that callNative recorded.
     */
    public void update() {
        // 如果设置了背景音乐而它已不再播放，则重新播放。
        if (frameHandle != 0 && Music.getCurrentId() != frameHandle && !ScriptStack.isRefreshing() && stateMachine.isActive()) {
            // Replays only when frameHandle is nonzero, a different id is current, no refresh is
            // in progress and the state machine is active. All four must hold.
            Music.playBgm(frameHandle);
        }

        // Only one action runs per update. A second request in the same frame overwrites
        // actionType and actionName, so the last one wins. A value other than 1, 2 or 3 changes no
        // page but is still cleared below.
        switch (actionType) {
            case 1:
                stateMachine.replacePage(actionName);
                break;
            case 2:
                stateMachine.openPage(actionName);
                break;
            case 3:
                stateMachine.popPage();
        }

        // After any action, the active button is released and the texture slots are reset, so no
        // button stays active and no slot data survives the page change.
        if (actionType != 0) {
            actionType = 0;
            drawable.Button2.releaseActive();
            TextureSlots.resetSlots();
        }
    }

    /**
     * Puts a backslash before each listed metacharacter, so a separator of a.b becomes a\.b and
     * String.split treats the dot literally instead of as any character.
     */
    public final String escapeRegex(String text) {
        // 脚本的 split 按字面量分隔，因此先转义正则元字符。
        return text.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\*\\?\\^])", "\\\\$1");
    }

    /**
     * Calls Terrain.load with the script-set expression every time it is invoked. applyScale
     * checks for a null expression first; the other callers in callNative do not.
     */
    public final Terrain evalExpression() {
        return Terrain.load(expression);
    }

    /**
     * Picks one of four matrices by the hash code of type and copies it into tempMatrix. An
     * unmatched type throws EngineException. The same tempMatrix object is returned on every call.
     */
    public final Matrix4 getTransform(String type) {
        // 按类型名的哈希码匹配。
        switch (type.hashCode()) {
            // This case returns the inverse of the current projection. The inverse is computed in
            // place on the copy, so the live projection matrix is left untouched.
            case -1046408901:
                tempMatrix.fromMatrix(RenderState.currentProjection());
                tempMatrix.invert();
                return tempMatrix;
            case 70083214:
                tempMatrix.fromMatrix(RenderState.currentModelView());
                return tempMatrix;
            // Converts the projection from screen pixels to UI units. The matrix is scaled by
            // 1/scale in x and y, and its translation has the screen offset removed and is then
            // divided by scale. With offset 10, scale 2 and m03 30, m03 becomes (30 - 10) * 0.5 =
            // 10.
            case 266395238: {
                tempMatrix.fromMatrix(RenderState.currentProjection());
                float scaleX = 1.0F / GsManager.getScale();
                float scaleY = 1.0F / GsManager.getScale();
                tempMatrix.scale(scaleX, scaleY, 1.0F);
                tempMatrix.m03 -= GsManager.getOffsetX();
                tempMatrix.m13 -= GsManager.getOffsetY();
                Matrix4 matrix = tempMatrix;
                matrix.m03 *= scaleX;
                matrix.m13 *= scaleY;
                return matrix;
            }
            case 266395239:
                tempMatrix.fromMatrix(RenderState.currentView());
                return tempMatrix;
            default:
                throw new EngineException("Invalid transform type " + type);
        }
    }

    public final boolean hasResource(String name) {
        return gsManager.hasFile(name);
    }

    public ScriptStack getStateMachine() {
        return this.stateMachine;
    }

    public final boolean vmHasFunction(String name) {
        return vm.hasFunction(name);
    }

    /**
     * Calls a script function by name on the current VM. ScriptComparator relies on this to run
     * sort comparisons.
     */
    public final ScriptObj invokeVm(String name, ScriptObj[] objs) {
        return vm.invoke(name, objs);
    }

    /**
     * Runs the built-in script function {@code name}, chosen by its hash code.
     * Unknown names go to the extension and then to the platform host.
     */
    public ScriptObj callNative(GsVM vm, String name, ScriptObj[] args) {
        // Each case reads args by position. A case that produces a value writes it into the shared
        // returnValue and returns that object, so the caller must read or copy it before the next
        // native call. A case with no result returns null.
        switch (name.hashCode()) {
            case -2126254274: {
                RenderState.setDrawMode(args[0].getNum());
                return null;
            }
            case -2090648763: {
                // Takes substring from start for length characters: "hello" with 1 and 3 gives
                // "ell". Bounds outside the string throw StringIndexOutOfBoundsException.
                returnValue.setStr(args[0].getStr().substring(args[1].getNum(), args[1].getNum() + args[2].getNum()));
                return returnValue;
            }
            case -2078359409: {
                returnValue.setStr(Toolkit.decodeURL(args[0].getStr()));
                return returnValue;
            }
            case -2055969700: {
                returnValue.setObj(new drawable.Animation2(args[0].getStr(), args[1].getNum()));
                return returnValue;
            }
            case -2055444833: {
                RenderState.exitBillboard();
                return null;
            }
            case -2055247305: {
                Toolkit.setRandom(args[0].getNum());
                return null;
            }
            case -2055247304: {
                Toolkit.setRandom(args[0].getNum(), args[1].getNum());
                return null;
            }
            case -2018908424: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                // The glyph call takes the loaded image and the ImageRef's smooth, scale and layer
                // fields. This form draws at 0,0; the next one reads the position from args 2 and
                // 3.
                RenderState.drawGlyphs(imageRef.loadImage(), args[1].getStr(), args[1].getNum(), imageRef.smooth, imageRef.scale, imageRef.layer, 0.0F, 0.0F,
                        args[2].getNum());
                return null;
            }
            case -2018908422: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                RenderState.drawGlyphs(imageRef.loadImage(), args[1].getStr(), args[1].getNum(), imageRef.smooth, imageRef.scale, imageRef.layer, args[2].getDec(),
                        args[3].getDec(), args[4].getNum());
                return null;
            }
            case -2011758052: {
                gsManager.setHttpRequestFromFile(args[0].getStr(), args[1].getStr());
                return null;
            }
            case -2011652200: {
                // The UI point is first converted to screen pixels (x * scale + offsetX, y * scale
                // + offsetY) before Toolkit maps it. The three results are written into the array
                // that args[3] references. With scale 2 and offset 10, UI x 5 becomes screen x 20.
                writeVector(Toolkit.UIToWorld(args[0].getDec() * GsManager.getScale() + GsManager.getOffsetX(),
                        args[1].getDec() * GsManager.getScale() + GsManager.getOffsetY(), args[2].getDec()), args[3].getRef());
                return null;
            }
            case -2008538382: {
                // The shorter ReplaceRule forms pass -1 for both index arguments, and the longer
                // forms take them from the script. args[2] is wrapped in a new ScriptObj before it
                // is handed over.
                returnValue.setObj(new ReplaceRule(args[0].getStr(), -1, args[1].getStr(), -1, new ScriptObj(args[2]), args[3].getStr(), null));
                return returnValue;
            }
            case -2008538381: {
                // A script value of type 0 counts as absent and becomes a null list. Any other
                // type is read as an array.
                ObjVector list = args[4].type() != 0 ? args[4].getAry() : null;
                returnValue.setObj(new ReplaceRule(args[0].getStr(), -1, args[1].getStr(), -1, new ScriptObj(args[2]), args[3].getStr(), list));
                return returnValue;
            }
            case -2008538380: {
                returnValue.setObj(new ReplaceRule(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(),
                        new ScriptObj(args[4]), args[5].getStr(), null));
                return returnValue;
            }
            case -2008538379: {
                ObjVector list = args[6].type() != 0 ? args[6].getAry() : null;
                returnValue.setObj(new ReplaceRule(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(),
                        new ScriptObj(args[4]), args[5].getStr(), list));
                return returnValue;
            }
            case -2001811379: {
                // The separator is escaped first, so the string splits on the literal text.
                // String.split also drops trailing empty strings, so "a,b,," with "," yields two
                // items.
                String[] split = args[0].getStr().split(escapeRegex(args[1].getStr()));
                ObjVector vector = new ObjVector(split.length + 1);
                for (int i = 0; i < split.length; i++) {
                    vector.append(new ScriptObj(split[i]));
                }
                returnValue.setAry(vector);
                return returnValue;
            }
            case -1999996531: {
                ((drawable.ParticleDrawable) args[0].getObj()).kill();
                return null;
            }
            case -1990370973: {
                AdaHTTP.httpNotify(args[0].getStr());
                return null;
            }
            case -1975392870: {
                RenderState.popMatrix();
                return returnValue;
            }
            case -1966667478: {
                returnValue.setDec(Toolkit.getRandomFloat());
                return returnValue;
            }
            case -1966667477: {
                returnValue.setNum(Toolkit.getRandomInt(args[0].getNum()));
                return returnValue;
            }
            case -1966667476: {
                returnValue.setNum(Toolkit.getRandomInt(args[0].getNum(), args[1].getNum()));
                return returnValue;
            }
            case -1934672952: {
                drawable.Button2 button = (drawable.Button2) args[0].getObj();
                // updateState receives whether the VM can run, and its result is what the script
                // gets back. The button is then drawn at 0,0 without mirroring. The next case does
                // the same at a script-given position, reading the state before it draws.
                returnValue.setNum(button.updateState(vm.canRun()));
                button.draw(0.0F, 0.0F, false);
                return returnValue;
            }
            case -1934672950: {
                drawable.Button2 button = (drawable.Button2) args[0].getObj();
                int state = button.updateState(vm.canRun());
                button.draw(args[1].getDec(), args[2].getDec(), false);
                returnValue.setNum(state);
                return returnValue;
            }
            case -1934187245: {
                // The third argument is a reference whose array receives the intersection output.
                // The boolean result comes straight from Toolkit.intersect.
                returnValue.setBol(Toolkit.intersect(args[0].getAry(), args[1].getAry(), args[2].getRef().getAry()));
                return returnValue;
            }
            case -1927375779: {
                // Batch sort keys sit at odd hundreds: batch 3 gives (3 * 2 + 1) * 100 = 700, and
                // with a sub-index of 5 the next case gives 705. Object passes use even hundreds
                // (n * 200), so the two kinds stay apart while sub-indexes stay below 100.
                vm.setSortHigh((args[0].getNum() * 2 + 1) * 100);
                RenderState.switchBatch(args[0].getNum(), 0);
                return null;
            }
            case -1927375778: {
                vm.setSortHigh((args[0].getNum() * 2 + 1) * 100 + args[1].getNum());
                RenderState.switchBatch(args[0].getNum(), args[1].getNum());
                return null;
            }
            case -1921341406: {
                stateMachine.collapse();
                return null;
            }
            case -1920549941: {
                // Same rule shapes as the earlier ReplaceRule cases, but without a replacement
                // value or its string, so both are passed as null.
                returnValue.setObj(new ReplaceRule(args[0].getStr(), -1, args[1].getStr(), -1, null, null, null));
                return returnValue;
            }
            case -1920549940: {
                ObjVector list = args[2].type() != 0 ? args[2].getAry() : null;
                returnValue.setObj(new ReplaceRule(args[0].getStr(), -1, args[1].getStr(), -1, null, null, list));
                return returnValue;
            }
            case -1920549939: {
                returnValue.setObj(new ReplaceRule(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), null, null,
                        null));
                return returnValue;
            }
            case -1920549938: {
                ObjVector list = args[4].type() != 0 ? args[4].getAry() : null;
                returnValue.setObj(new ReplaceRule(args[0].getStr(), args[1].getNum(), args[2].getStr(), args[3].getNum(), null, null,
                        list));
                return returnValue;
            }
            case -1905666138: {
                // Stores the id in frameHandle so update() can replay it after it stops.
                Music.playBgm(args[0].getNum());
                frameHandle = args[0].getNum();
                return null;
            }
            case -1881671485: {
                Actor actor = (Actor) args[0].getObj();
                // Measures with the actor's current handle. The next case measures a handle given
                // by the script instead.
                returnValue.setDec(actor.measureWidth(actor.handle));
                return returnValue;
            }
            case -1881671484: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setDec(actor.measureWidth(args[1].getNum()));
                return returnValue;
            }
            case -1881657070: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setDec(actor.measureHeight(actor.handle));
                return returnValue;
            }
            case -1881657069: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setDec(actor.measureHeight(args[1].getNum()));
                return returnValue;
            }
            case -1870761775: {
                RenderState.setClipEnabled(true);
                return null;
            }
            case -1849078587: {
                Vector3 position = ((drawable.ModuleDrawable) args[0].getObj()).computePosition();
                // args[1] must be an array with at least three entries; they receive x, y and z of
                // the computed position.
                args[1].getAVal(0).setDec(position.x);
                args[1].getAVal(1).setDec(position.y);
                args[1].getAVal(2).setDec(position.z);
                return null;
            }
            case -1846236208: {
                drawable.Button2.releaseActive();
                return null;
            }
            case -1840651903: {
                RenderState.translateView(args[0].getDec(), args[1].getDec(), 0.0F);
                return null;
            }
            case -1840651902: {
                RenderState.translateView(args[0].getDec(), args[1].getDec(), args[2].getDec());
                return null;
            }
            case -1835329031: {
                returnValue.setNum(DataTable.getRecordIndex(args[0].getNum(), args[1].getNum()));
                return returnValue;
            }
            case -1824645678: {
                RenderState.setBillboardAxis(false);
                return null;
            }
            case -1794594775: {
                RenderState.drawPolygon(args[0].getAry(), true);
                return null;
            }
            case -1759097887: {
                RenderState.drawLine(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), true);
                return null;
            }
            case -1753784462: {
                RenderState.setMirrored(false);
                return null;
            }
            case -1746358411: {
                // Converts the slot's screen x back to UI units as (screenX - offsetX) / scale,
                // rounded. With screen 50, offset 10 and scale 2, the script gets 20.
                returnValue.setNum(Math.round((TextureSlots.getSlotX0() - GsManager.getOffsetX()) / GsManager.getScale()));
                return returnValue;
            }
            case -1746358410: {
                returnValue.setNum(Math.round((TextureSlots.getSlotX(args[0].getNum()) - GsManager.getOffsetX()) / GsManager.getScale()));
                return returnValue;
            }
            case -1746357450: {
                returnValue.setNum(Math.round((TextureSlots.getSlotY0() - GsManager.getOffsetY()) / GsManager.getScale()));
                return returnValue;
            }
            case -1746357449: {
                returnValue.setNum(Math.round((TextureSlots.getSlotY(args[0].getNum()) - GsManager.getOffsetY()) / GsManager.getScale()));
                return returnValue;
            }
            case -1745179558: {
                // The int is narrowed to a char, so 65 yields "A" and values above 65535 keep only
                // their low 16 bits.
                returnValue.setStr(String.valueOf((char) args[0].getNum()));
                return returnValue;
            }
            case -1740089501: {
                ((drawable.Button2) args[0].getObj()).setAnimation((drawable.Animation2) args[1].getObj());
                return null;
            }
            case -1738638031: {
                // Returns the UTF-16 code of the first character. An empty string throws
                // StringIndexOutOfBoundsException.
                returnValue.setNum(args[0].getStr().charAt(0));
                return returnValue;
            }
            case -1721120299: {
                // Joins the string form of every array element with no separator, so [1, "a", 2]
                // becomes "1a2".
                StringBuffer items = new StringBuffer();
                ObjVector vector = args[0].getAry();
                for (int i = 0; i < vector.size(); i++) {
                    items.append(vector.get(i));
                }
                returnValue.setStr(items.toString());
                return returnValue;
            }
            case -1706595569: {
                gsManager.getPlatform().setProperty(args[0].getStr(), args[1].getStr());
                return null;
            }
            case -1700757820: {
                Actor actor = (Actor) args[0].getObj();
                // Type 4 is a single object, which is wrapped in a one-element rule list. Type 0
                // clears the rules with null. Any other type is read as an array of rules.
                if (args[1].type() != 4) {
                    actor.setRules(args[1].type() == 0 ? null : args[1].getAry());
                } else {
                    ScriptObj item = new ScriptObj();
                    item.setObj(args[1].getObj());
                    ObjVector items = new ObjVector();
                    items.append(item);
                    actor.setRules(items);
                }
                return null;
            }
            case -1694960650: {
                RenderState.setResetFlag(false);
                return null;
            }
            case -1682924252: {
                returnValue.setNum(gsManager.getConnectionStatus());
                return returnValue;
            }
            case -1667149593: {
                returnValue.setNum(TextureSlots.releaseSlot());
                return returnValue;
            }
            case -1627343441: {
                returnValue.setNum(ScriptStack.dispatch(args[0].getStr(), args[1], args[2].getBol(), stateMachine));
                return returnValue;
            }
            case -1597173095:
            case -44271616: {
                // Two hash cases share this body. A null platform name yields a cleared script
                // value rather than a string.
                String platformName = gsManager.getPlatform().getPlatformName();
                if (platformName == null) {
                    returnValue.clear();
                } else {
                    returnValue.setStr(platformName);
                }
                return returnValue;
            }
            case -1590243855: {
                Log2.log(args[0].getStr());
                return null;
            }
            case -1583035850: {
                if (RenderState.isEnabled()) {
                    // applyScale runs only while RenderState is enabled, and it does nothing
                    // itself when no expression has been set.
                    applyScale(args[0].getDec());
                }
                return null;
            }
            case -1571300202: {
                returnValue.setDec(evalExpression().getHeight(args[0].getDec(), args[1].getDec()));
                return returnValue;
            }
            case -1560965523: {
                // Object passes use even hundreds: pass 3 gives 600, and with a sub-index of 4 the
                // three-argument form gives 604.
                vm.setSortHigh(args[0].getNum() * 200);
                RenderState.emitObjectPass(args[0].getNum(), 0, null);
                return null;
            }
            case -1560965522: {
                vm.setSortHigh(args[0].getNum() * 200);
                RenderState.emitObjectPass(args[0].getNum(), 0, args[1]);
                return null;
            }
            case -1560965521: {
                vm.setSortHigh(args[0].getNum() * 200 + args[1].getNum());
                RenderState.emitObjectPass(args[0].getNum(), args[1].getNum(), args[2]);
                return null;
            }
            case -1545521604: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setBol(actor.update());
                return returnValue;
            }
            case -1538362817: {
                RenderState.endFrameBatch();
                return null;
            }
            case -1508212279: {
                Actor actor = (Actor) args[0].getObj();
                // The actor must really be a ModuleDrawable; any other Actor makes the cast throw
                // ClassCastException.
                returnValue.setStr(((drawable.ModuleDrawable) actor).getModuleTable().getEffectName());
                return returnValue;
            }
            case -1478424481: {
                returnValue.setObj(new drawable.Composite(args[0].getStr(), args[1].getNum(), true));
                return returnValue;
            }
            case -1478424480: {
                returnValue.setObj(new drawable.Composite(args[0].getStr(), args[1].getNum(), args[2].getBol()));
                return returnValue;
            }
            case -1393276954: {
                returnValue.setObj(new ObjQueue());
                return returnValue;
            }
            case -1393179633: {
                String platformName = gsManager.getPlatform().getPlatformName();
                if (platformName == null) {
                    returnValue.clear();
                } else {
                    // Newlines become the two characters /n, which the notification case turns
                    // back into newlines. Only a non-null result also releases the active button
                    // and resets the texture slots.
                    String escaped = platformName.replaceAll("\n", "/n");
                    returnValue.setStr(escaped);
                    drawable.Button2.releaseActive();
                    TextureSlots.resetSlots();
                }
                return returnValue;
            }
            case -1378018408: {
                writeVector(Toolkit.uiToWorld(args[0].getDec() * GsManager.getScale() + GsManager.getOffsetX(),
                        args[1].getDec() * GsManager.getScale() + GsManager.getOffsetY(), args[2].getDec()), args[3].getRef());
                return null;
            }
            case -1364170889: {
                returnValue.setDec((float) Math.ceil(args[0].getDec()));
                return returnValue;
            }
            case -1353679759: {
                RenderState.setClipEnabled(false);
                return null;
            }
            case -1350729770: {
                ((Actor) args[0].getObj()).setRunning(args[1].getBol());
                return null;
            }
            case -1347213753: {
                ((Matrix4) args[0].getObj()).getScale(tempVec);
                writeVector(tempVec, args[1].getRef());
                return null;
            }
            case -1343506286: {
                ((drawable.ModuleDrawable) args[0].getObj()).addScript(args[1]);
                return null;
            }
            case -1320569657: {
                Record.del(args[0].getStr());
                return null;
            }
            case -1253090986: {
                returnValue.set(args[0].copy());
                return returnValue;
            }
            case -1233137423: {
                returnValue.setNum(gsManager.getTimingUpdate());
                return returnValue;
            }
            case -1233136462: {
                returnValue.setNum(gsManager.getTimingDraw());
                return returnValue;
            }
            case -1233135501: {
                returnValue.setNum(gsManager.getTimingNetwork());
                return returnValue;
            }
            case -1223786435: {
                String str = resolveName(args[0].getStr());
                if (str != null) {
                    returnValue.setStr(str);
                } else {
                    returnValue.clear();
                }
                return returnValue;
            }
            case -1220648455: {
                gsManager.setRenderEnabled(args[0].getBol());
                return null;
            }
            case -1182290512: {
                RenderState.setClipRange(args[0].getDec(), args[1].getDec());
                RenderState.setClipRangeY(args[2].getDec(), args[3].getDec());
                return null;
            }
            case -1163155950: {
                gsManager.resetState();
                return null;
            }
            case -1163155946: {
                String assetPath = args[0].getStr();
                String basePath = args[1].getStr();
                args[2].getStr();
                args[3].getStr();
                AdaIO.initialize(null, assetPath, basePath);
                gsManager.resetState();
                return null;
            }
            case -1142564935: {
                AdaIO.deleteFile(args[0].getStr());
                return null;
            }
            case -1135134037: {
                // The short forms pass a new ScriptObj(0) and 0 where the longer forms take a
                // value and a number from the script.
                returnValue.setObj(new drawable.TextArea(args[0].getStr(), new ScriptObj(0), 0, args[1].getNum(), args[2].getNum(),
                        args[3].getNum()));
                return returnValue;
            }
            case -1135134035: {
                returnValue.setObj(new drawable.TextArea(args[0].getStr(), args[1], args[2].getNum(), args[3].getNum(),
                        args[4].getNum(), args[5].getNum()));
                return returnValue;
            }
            case -1135134034: {
                returnValue.setObj(new drawable.TextArea(args[0].getStr(), args[1].getStr(), new ScriptObj(0), 0, args[2].getNum(),
                        args[3].getNum(), args[4].getNum(), args[5].getNum(), args[6].getNum()));
                return returnValue;
            }
            case -1135134032: {
                returnValue.setObj(new drawable.TextArea(args[0].getStr(), args[1].getStr(), args[2], args[3].getNum(),
                        args[4].getNum(), args[5].getNum(), args[6].getNum(), args[7].getNum(), args[8].getNum()));
                return returnValue;
            }
            case -1134532119: {
                ((ObjQueue) args[0].getObj()).appendFirst(new ScriptObj(args[1]));
                returnValue.set(args[1]);
                return returnValue;
            }
            case -1129166098: {
                drawable.Button2 button2 = (drawable.Button2) args[0].getObj();
                returnValue.setObj(button2.getAnimation());
                return returnValue;
            }
            case -1108900062: {
                GsImage.chooseFormat(args[0].getStr());
                AdaIO.setImageFormat(args[0].getStr());
                return null;
            }
            case -1102673619: {
                AdaIO.loadOutline();
                return null;
            }
            case -1091333471: {
                returnValue.setBol(Toolkit.parseFILE(gsManager.getHttpContent(), args[0].getStr()));
                return returnValue;
            }
            case -1071332756: {
                // Removes from the tail. The cast requires every element to be a ScriptObj, which
                // is what the append cases store.
                returnValue.set((ScriptObj) ((ObjQueue) args[0].getObj()).removeLast());
                return returnValue;
            }
            case -1053291089: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setBol(actor.flagged);
                return returnValue;
            }
            case -1004558794: {
                gsManager.getPlatform().setFlag(args[0].getStr(), args[1].getBol());
                return null;
            }
            case -1000652972: {
                RenderState.translateView(args[0].getDec(), args[1].getDec(), 0.0F);
                return null;
            }
            case -996236111: {
                // Only stores the text. A Terrain is built from it by evalExpression at each later
                // query.
                expression = args[0].getStr();
                return null;
            }
            case -991651026: {
                // The TXT, ZIP, FILE and JSON parse cases all read the last HTTP response body
                // from gsManager, so a new request replaces what they see.
                returnValue.setStr(Toolkit.parseTXT(gsManager.getHttpContent()));
                return returnValue;
            }
            case -986560608: {
                returnValue.setBol(Toolkit.parseZIP(gsManager.getHttpContent(), args[0].getStr()));
                return returnValue;
            }
            case -967483636: {
                returnValue.set(Toolkit.parseJSON(gsManager.getHttpContent()));
                return returnValue;
            }
            case -964105898: {
                returnValue.setNum(stateMachine.getIndex());
                return returnValue;
            }
            case -950088683: {
                returnValue.setObj(new drawable.ParticleDrawable(args[0].getStr()));
                return returnValue;
            }
            case -937950537: {
                returnValue.setStr(Toolkit.encodeURL(args[0].getStr()));
                return returnValue;
            }
            case -933553187: {
                // Both timeouts are multiplied by 1000, so a script value of 5 is passed as 5000.
                gsManager.connect(args[0].getStr(), args[1].getNum(), args[2].getNum() * 1000, args[3].getNum() * 1000);
                return null;
            }
            case -927566816: {
                RenderState.emitBlur(args[0].getStr());
                return null;
            }
            case -907729948: {
                returnValue.setNum(((ObjQueue) args[0].getObj()).size());
                return returnValue;
            }
            case -903520643: {
                ((Actor) args[0].getObj()).setPosition(args[1].getNum() * 100);
                return null;
            }
            case -897212306: {
                RenderState.emitObjectPass(ObjectNames.idOf(args[0].getStr()), args[1].getNum(), null);
                return null;
            }
            case -894746414: {
                returnValue.setDec((float) Math.sqrt(args[0].getDec()));
                return returnValue;
            }
            case -886136368: {
                RenderState.scaleView(args[0].getDec(), args[1].getDec(), 1.0F);
                return null;
            }
            case -868971760: {
                gsManager.readResponse(returnValue);
                return returnValue;
            }
            case -863633313: {
                returnValue.setBol(Record.save());
                return returnValue;
            }
            case -831972148: {
                RenderState.setColorScale(args[0].getNum(), args[1].getNum(), args[2].getNum());
                return null;
            }
            case -817699452: {
                returnValue.setBol(ScriptStack.isRefreshing());
                return returnValue;
            }
            case -816500179: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setNum(actor.getHandle());
                return returnValue;
            }
            case -807672899: {
                // String.indexOf returns -1 when the text is not found and treats a negative start
                // as 0.
                returnValue.setNum(args[0].getStr().indexOf(args[1].getStr(), args[2].getNum()));
                return returnValue;
            }
            case -804281613: {
                returnValue.setNum(Toolkit.getRunTime());
                return returnValue;
            }
            case -788613009: {
                try {
                    // Base64-decodes the text and reads the bytes as UTF-8. Any exception leaves a
                    // cleared value instead of a string.
                    returnValue.setStr(new String(Toolkit.base64decode(args[0].getStr()), "UTF-8"));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            }
            case -785566502: {
                drawable.Button2.setDefaultAnimation(args[0].getStr(), args[1].getNum());
                return null;
            }
            case -766026562: {
                returnValue.setDec((float) Math.floor(args[0].getDec()));
                return returnValue;
            }
            case -764115704: {
                ((drawable.Button2) args[0].getObj()).setDown(!args[1].getBol());
                return null;
            }
            case -754597138: {
                RenderState.pushNamedPass(null);
                return null;
            }
            case -754597137: {
                RenderState.pushNamedPass(args[0].getStr());
                return null;
            }
            case -730189122: {
                returnValue.set(Ext_Json.parse(args[0].getStr()));
                return returnValue;
            }
            case -719616053: {
                common.StringTable.loadTable(args[0].getStr());
                return null;
            }
            case -693133939: {
                // Page changes are deferred. This case records a replace (1); other cases record
                // an open (2) or a pop (3), and update() carries them out on its next run.
                actionName = args[0].getStr();
                actionType = 1;
                return null;
            }
            case -692565051: {
                // atan2 takes y first and then x: the arguments (1, 1) give 45 degrees and (1, 0)
                // gives 90.
                returnValue.setDec((float) Math.toDegrees(Math.atan2(args[0].getDec(), args[1].getDec())));
                return returnValue;
            }
            case -663360961: {
                returnValue.set(DataTable.loadItem(args[0].getNum(), args[1].getNum(), args[2].getBol()));
                return returnValue;
            }
            case -663360960: {
                returnValue.set(DataTable.loadItem(args[0].getNum(), args[1].getNum(), args[2].getAry(), args[3].getBol()));
                return returnValue;
            }
            case -627392192: {
                returnValue.setBol(RenderState.isResetFlag());
                return returnValue;
            }
            case -603194355: {
                // queryPoints leaves its result in returnValue, which is why the shared object is
                // returned here even though the helper returns nothing.
                queryPoints(0, (Actor) args[0].getObj(), -1, -1);
                return returnValue;
            }
            case -603194353: {
                queryPoints(0, (Actor) args[0].getObj(), args[1].getNum(), args[2].getNum());
                return returnValue;
            }
            case -597710097: {
                // Passes true to applyToRenderable. A later group of cases repeats these three
                // forms with false.
                pathTracer.applyToRenderable((drawable.Composite) args[0].getObj(), true);
                // A fresh ScriptObj receives the camera data. The reference form writes into the
                // caller's object instead and returns null.
                returnValue.set(pathTracer.toScript(new ScriptObj()));
                return returnValue;
            }
            case -597710096: {
                pathTracer.applyToRenderable((drawable.Composite) args[0].getObj(), true);
                pathTracer.toScript(args[1].getRef());
                return null;
            }
            case -597710095: {
                // Type 3 is taken as a name string. Anything else must be a Composite, whose label
                // is used as the name.
                String target = args[0].type() == 3 ? args[0].getStr() : ((drawable.Composite) args[0].getObj()).label;
                pathTracer.applyByName(target, args[1].getNum(), args[2].getNum(), true);
                returnValue.set(pathTracer.toScript(new ScriptObj()));
                return returnValue;
            }
            case -591774235: {
                ((Actor) args[0].getObj()).setSpeed(args[1].getNum());
                return null;
            }
            case -566007786: {
                Vector3 vector3 = Toolkit.partToUI(args[0].getDec(), args[1].getDec());
                // Toolkit returns screen pixels. Subtracting the offset and dividing by scale
                // converts them back to UI units before they are written into args[2]'s array.
                vector3.x = (vector3.x - GsManager.getOffsetX()) / GsManager.getScale();
                vector3.y = (vector3.y - GsManager.getOffsetY()) / GsManager.getScale();
                writeVector(vector3, args[2].getRef());
                return null;
            }
            case -546811362: {
                ((Actor) args[0].getObj()).setActive(args[1].getBol());
                return null;
            }
            case -463879139: {
                returnValue.setBol(evalExpression().isInside(args[0].getDec(), args[1].getDec()));
                return returnValue;
            }
            case -455417496: {
                returnValue.setStr(args[0].getStr().replace(args[1].getStr(), args[2].getStr()));
                return returnValue;
            }
            case -453520786: {
                writeVector(((Matrix4) args[0].getObj()).getTranslation(tempVec), args[1].getRef());
                return null;
            }
            case -381918848: {
                RenderState.drawLine(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), false);
                return null;
            }
            case -371987545: {
                ((Matrix4) args[0].getObj()).getRotation(tempVec);
                // getRotation fills tempVec in radians, which are converted in place to degrees
                // before being written out.
                toDegrees(tempVec);
                writeVector(tempVec, args[1].getRef());
                return null;
            }
            case -371755118: {
                RenderState.popColor();
                return null;
            }
            case -371755117: {
                RenderState.pushScaledColor(args[0].getNum(), -1.0F);
                return null;
            }
            case -371755115: {
                // A negative first component is clamped to 0, and -1.0F is passed as the last
                // argument.
                RenderState.pushColor(Math.max(0, args[0].getNum()), args[1].getNum(), args[2].getNum(), -1.0F);
                return null;
            }
            case -358740872: {
                // The Y flip is applied only when the view is not already mirrored, so repeated
                // calls do not flip it back.
                if (!RenderState.mirrored) {
                    RenderState.scaleView(1.0F, -1.0F, 1.0F);
                }
                RenderState.setMirrored(true);
                return null;
            }
            case -352744685: {
                // Reports the stack size minus one, so a single page gives 0.
                returnValue.setNum(ScriptStack.getStackSize() - 1);
                return returnValue;
            }
            case -327193223: {
                returnValue.setNum(stateMachine.getLoopCount());
                return returnValue;
            }
            case -318620366: {
                gsManager.setSnapshotPath(args[0].getStr());
                return null;
            }
            case -317972871: {
                ((drawable.ModuleDrawable) args[0].getObj())
                        .reset(args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getDec());
                return null;
            }
            case -299064051: {
                // The four-argument form places both points at z = 0.
                RenderState.drawTriangle(args[0].getDec(), args[1].getDec(), 0.0F, args[2].getDec(), args[3].getDec(), 0.0F);
                return null;
            }
            case -299064049: {
                RenderState.drawTriangle(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getDec(),
                        args[5].getDec());
                return null;
            }
            case -277064392: {
                RenderState.endCurrentPass();
                return null;
            }
            case -264712125: {
                AdaIO.loadVersion();
                return null;
            }
            case -247726135: {
                returnValue.setNum(DataTable.getCount(args[0].getNum()));
                return returnValue;
            }
            case -211015951: {
                Music.setSfxVolume(args[0].getNum());
                return null;
            }
            case -210896415: {
                gsManager.checkOs();
                return null;
            }
            case -186568267: {
                ((drawable.TextArea) args[0].getObj()).setup(args[1], args[2].getStr(), null);
                return null;
            }
            case -186568266: {
                ((drawable.TextArea) args[0].getObj()).setup(args[1], args[2].getStr(), args[3].getStr());
                return null;
            }
            case -185436287: {
                returnValue.setObj(new drawable.Button2(args[0].getStr(), args[1].getNum()));
                return returnValue;
            }
            case -185436286: {
                returnValue.setObj(new drawable.Button2(args[0].getNum(), args[1].getNum(), args[2].getNum()));
                return returnValue;
            }
            case -139670538: {
                writeVector(Toolkit.UIToPart(args[0].getDec() * GsManager.getScale() + GsManager.getOffsetX(),
                        args[1].getDec() * GsManager.getScale() + GsManager.getOffsetY()), args[2].getRef());
                return null;
            }
            case -136516174: {
                returnValue.setObj(new drawable.ImageRef(args[0].getStr(), args[1].getNum()));
                return returnValue;
            }
            case -116586916: {
                RenderState.multiplyModelView((Matrix4) args[0].getObj());
                return null;
            }
            case -73412604: {
                RenderState.drawText(args[0].getStr(), args[0].getNum(), 0.0F, 0.0F, args[1].getNum());
                return null;
            }
            case -73412602: {
                RenderState.drawText(args[0].getStr(), args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getNum());
                return null;
            }
            case -73287852: {
                returnValue.setObj(new ReplaceRule(args[0].getStr(), new ScriptObj(args[1]), args[2].getStr(), args[3].getStr()));
                return returnValue;
            }
            case -61787980: {
                queryPoints(1, (Actor) args[0].getObj(), -1, -1);
                return returnValue;
            }
            case -61787978: {
                queryPoints(1, (Actor) args[0].getObj(), args[1].getNum(), args[2].getNum());
                return returnValue;
            }
            case -41466732: {
                RenderState.setTextStyle(args[0].getNum(), args[1].getNum(), 0, args[2].getBol(), 2);
                return null;
            }
            case -41466731: {
                RenderState.setTextStyle(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getBol(), 3);
                return null;
            }
            case -40305075: {
                RenderState.rotateView(args[0].getDec(), 0.0F, 0.0F, 1.0F);
                return null;
            }
            case -40305072: {
                RenderState.rotateView(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
                return null;
            }
            case 1437106: {
                // The terrain query fills Terrain's point list, and exportPoints writes it into
                // args[2]'s reference. The script gets the number that exportPoints returns.
                evalExpression().traceRay(args[0].getDec(), args[1].getDec(), TextureSlots.getSlotX0(), TextureSlots.getSlotY0());
                returnValue.setNum(Terrain.exportPoints(args[2].getRef()));
                return returnValue;
            }
            case 1437109: {
                evalExpression().probeHeight(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getBol());
                returnValue.setNum(Terrain.exportPoints(args[5].getRef()));
                return returnValue;
            }
            case 4208094: {
                // Pushes both the pass index and a sprite pass. The short form passes zero for
                // position and offsets and -1 for the last two values.
                RenderState.pushPassIndex(args[0].getNum(), 0);
                RenderState.pushSpritePassIndex(args[0].getNum(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;
            }
            case 4208097: {
                RenderState.pushPassIndex(args[0].getNum(), 0);
                RenderState.pushSpritePassIndex(args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getNum(), 0, 0, -1, -1);
                return null;
            }
            case 38055557: {
                returnValue.setBol(gsManager.sendRequest(args[0].getNum(), args[1]));
                return returnValue;
            }
            case 70773923: {
                RenderState.popDepth();
                return null;
            }
            // syncBatchOffset is called before each actor draw in these cases. update runs after
            // draw, and its result is returned.
            case 81078048: {
                RenderState.syncBatchOffset();
                Actor actor = (Actor) args[0].getObj();
                actor.draw(0.0F, 0.0F, 0.0F);
                returnValue.setBol(actor.update());
                return returnValue;
            }
            case 81078050: {
                RenderState.syncBatchOffset();
                Actor actor = (Actor) args[0].getObj();
                actor.draw(args[1].getDec(), args[2].getDec(), 0.0F);
                returnValue.setBol(actor.update());
                return returnValue;
            }
            case 81078051: {
                RenderState.syncBatchOffset();
                Actor actor = (Actor) args[0].getObj();
                actor.draw(args[1].getDec(), args[2].getDec(), args[3].getDec());
                returnValue.setBol(actor.update());
                return returnValue;
            }
            case 94848889: {
                // The trig cases take degrees: 30 is converted to radians first, so sin gives 0.5
                // and cos of 60 gives 0.5.
                returnValue.setDec((float) Math.cos(Math.toRadians(args[0].getDec())));
                return returnValue;
            }
            case 97649242: {
                returnValue.setNum(gsManager.getFrameInterval());
                return returnValue;
            }
            case 103696816: {
                returnValue.setStr(Toolkit.md5(args[0].getStr()));
                return returnValue;
            }
            case 106858507: {
                returnValue.setDec((float) Math.pow(args[0].getDec(), args[1].getDec()));
                return returnValue;
            }
            case 109441674: {
                returnValue.setDec((float) Math.sin(Math.toRadians(args[0].getDec())));
                return returnValue;
            }
            case 110126867: {
                returnValue.setDec((float) Math.tan(Math.toRadians(args[0].getDec())));
                return returnValue;
            }
            case 123695619: {
                RenderState.emitEndLayer();
                return null;
            }
            case 123695623: {
                RenderState.drawRect(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
                return null;
            }
            case 142479327: {
                Record.set(args[0].getStr(), args[1]);
                return null;
            }
            case 153060575: {
                returnValue.setBol(Record.select(args[0].getStr()));
                return returnValue;
            }
            case 157235680: {
                gsManager.setHttpRequest(args[0].getStr(), false);
                return null;
            }
            case 186000466: {
                Toolkit.saveRandom(args[0].getNum());
                return null;
            }
            case 188061737: {
                ObjVector sort = args[0].getAry();
                // mergeSort covers the whole array with the shared comparator, which calls the
                // named script function for each pair. A sort started from inside that function
                // resets funcName for the outer sort as well.
                sort.mergeSort(0, sort.size(), comparator.setFuncName(args[1].getStr()));
                return null;
            }
            case 207089077: {
                returnValue.setNum(Toolkit.getSysTime());
                return returnValue;
            }
            case 209417399: {
                BitmapFont.configure(args[0].getNum(), args[1].getStr(), args[2].getNum(), args[3].getDec());
                return null;
            }
            case 212506436: {
                RenderState.setTextStyle(args[0].getNum(), args[1].getNum(), 0, false, 0);
                return null;
            }
            case 212506437: {
                RenderState.setTextStyle(args[0].getNum(), args[1].getNum(), args[2].getNum(), false, 1);
                return null;
            }
            case 233290482: {
                RenderState.setTextSize(0);
                return null;
            }
            case 233290483: {
                RenderState.setTextSize(args[0].getNum());
                return null;
            }
            case 260900758: {
                drawable.TextArea textArea = (drawable.TextArea) args[0].getObj();
                returnValue.setNum(textArea.getExtent());
                return returnValue;
            }
            case 263664210: {
                AdaIO.clearDirectory(args[0].getStr());
                return null;
            }
            case 271926859: {
                Actor actor = (Actor) args[0].getObj();
                // Reverses the times-100 storage: a stored 250 reads back as 2, because the
                // product is truncated by the int cast.
                returnValue.setNum((int) (actor.getPosition() * 0.01F));
                return returnValue;
            }
            case 282739296: {
                HashMap map = args[0].getMap();
                // true gives a fresh vector the script may keep. false reuses sharedVector, which
                // the next keys or values call clears.
                ObjVector values = args[1].getBol() ? new ObjVector() : sharedVector;
                values.clear();
                HashMap.Iterator valueIterator = map.values();
                while (valueIterator.hasNext()) {
                    values.append(valueIterator.next());
                }
                returnValue.setAry(values);
                return returnValue;
            }
            case 346469694: {
                returnValue.set((ScriptObj) ((ObjQueue) args[0].getObj()).removeFirst());
                return returnValue;
            }
            case 351795863: {
                try {
                    returnValue.setStr(new String(Toolkit.base64encode(args[0].getStr().getBytes("UTF-8"), false)));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            }
            case 357096402: {
                returnValue.set(Record.get(args[0].getStr()));
                return returnValue;
            }
            case 359690967: {
                returnValue.setNum(gsManager.getHttpContentSize());
                return returnValue;
            }
            case 376774597: {
                RenderState.drawSpriteRect(((drawable.ImageRef) args[0].getObj()).loadImage(), args[1].getDec(), args[2].getDec(), args[3].getDec(),
                        args[4].getDec(), args[5].getNum());
                return null;
            }
            case 378902920: {
                RenderState.drawPolygon(args[0].getAry(), false);
                return null;
            }
            case 398655557: {
                // While the state machine is inactive, the default slot state reads as 0.
                if (getStateMachine().isActive()) {
                    returnValue.setNum(TextureSlots.getDefaultState());
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            }
            case 426410232: {
                gsManager.getPlatform().release();
                return null;
            }
            case 435400011: {
                // The UI-to-screen conversion truncates with an int cast rather than rounding, so
                // 20.7 becomes 20.
                int x = (int) (args[0].getNum() * GsManager.getScale() + GsManager.getOffsetX());
                int y = (int) (args[1].getNum() * GsManager.getScale() + GsManager.getOffsetY());
                evalExpression().pickAt(x, y);
                returnValue.setNum(Terrain.exportPoints(args[2].getRef()));
                return returnValue;
            }
            case 435400012: {
                Terrain.pickTerrain((int) (args[0].getNum() * GsManager.getScale() + GsManager.getOffsetX()),
                        (int) (args[1].getNum() * GsManager.getScale() + GsManager.getOffsetY()), args[2].getDec());
                returnValue.setNum(Terrain.exportPoints(args[3].getRef()));
                return returnValue;
            }
            case 435400013: {
                evalExpression().slide(args[0].getDec(), args[1].getDec(), args[2].getDec(), args[3].getDec());
                returnValue.setNum(Terrain.exportPoints(args[4].getRef()));
                return returnValue;
            }
            case 484543176: {
                returnValue.setBol(Record.load());
                return returnValue;
            }
            case 500790796: {
                // Uses the font for the current text size. args[0] supplies both the string and a
                // number.
                returnValue.setDec(BitmapFont.getFont(RenderState.getTextSize()).measureText(args[0].getStr(), args[0].getNum(), args[1].getNum()));
                return returnValue;
            }
            case 553317626: {
                actionType = 3;
                return null;
            }
            case 578089085: {
                new drawable.ImageSpace(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(),
                        0);
                return null;
            }
            case 578089086: {
                new drawable.ImageSpace(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(),
                        args[5].getNum());
                return null;
            }
            case 582929851: {
                // Angles arrive in degrees and are converted to radians before the quaternion is
                // built.
                RenderState.rotateViewQuat(new Quaternion().fromAngles((float) Math.toRadians(args[0].getDec()), (float) Math.toRadians(args[1].getDec()),
                        (float) Math.toRadians(args[2].getDec())));
                return null;
            }
            case 620836352: {
                try {
                    // Inverse of the encrypt case further down: base64-decode, apply RC4 with the
                    // UTF-8 key, then read the bytes as UTF-8. RC4 is symmetric, so the same
                    // Toolkit call works in both directions.
                    byte[] bytes1 = Toolkit.rc4Encrypt(Toolkit.base64decode(args[0].getStr()), args[1].getStr().getBytes("UTF-8"));
                    returnValue.setStr(new String(bytes1, "UTF-8"));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            }
            case 631155827: {
                ScriptStack.push(gsManager, args[0].getStr(), args[1].getBol(), args[2].getBol());
                return null;
            }
            case 631358838: {
                ((ObjQueue) args[0].getObj()).clear();
                return null;
            }
            case 672778114: {
                int slotX0 = TextureSlots.getSlotX0();
                int slotY0 = TextureSlots.getSlotY0();
                // Passes the current depth key divided by 100 together with the first slot's
                // screen position. The next case uses a slot chosen by the script.
                returnValue.set(Light.pickLight(RenderState.currentDepthKey() / 100, slotX0, slotY0));
                return returnValue;
            }
            case 672778115: {
                int slotX = TextureSlots.getSlotX(args[0].getNum());
                int slotY = TextureSlots.getSlotY(args[0].getNum());
                returnValue.set(Light.pickLight(RenderState.currentDepthKey() / 100, slotX, slotY));
                return returnValue;
            }
            case 672778116: {
                returnValue.set(sampleTile((RenderQueue) args[0].getObj(), args[1].getNum()));
                return returnValue;
            }
            case 677158632: {
                Toolkit.loadResource(args[0].getStr());
                return null;
            }
            case 681844558: {
                returnValue.setBol(hasResource(args[0].getStr()));
                return returnValue;
            }
            case 715737934: {
                // Slot state is reported only while the VM can run and no button is active,
                // otherwise 0. A pressed button therefore hides raw slot input from the script.
                if (vm.canRun() && drawable.Button2.getActive() == null) {
                    returnValue.setNum(TextureSlots.getDefaultState());
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            }
            case 715737935: {
                if (vm.canRun() && drawable.Button2.getActive() == null) {
                    returnValue.setNum(TextureSlots.getSlotState(args[0].getNum()));
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            }
            case 787344294: {
                returnValue.setNum(gsManager.getHttpReceivedSize());
                return returnValue;
            }
            case 815830021: {
                returnValue.setBol(AdaIO.fileIsExist(args[0].getStr()));
                return returnValue;
            }
            case 846228218: {
                gsManager.setHttpRequest(args[0].getStr(), true);
                return null;
            }
            case 849995957: {
                actionName = args[0].getStr();
                actionType = 2;
                return null;
            }
            case 867433675: {
                Feedback.play(args[0].getNum(), args[1].getNum());
                return null;
            }
            case 881070873: {
                FrameTimer.set(args[0].getNum());
                return null;
            }
            case 927922184: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setNum((int) (actor.getLength() * 0.01F));
                return returnValue;
            }
            case 972112772: {
                RenderState.clearStyle();
                return null;
            }
            case 972112773: {
                // Type 4 is read as a Matrix4, and any other type as a style name.
                if (args[0].type() == 4) {
                    RenderState.currentStyle().setFromMatrix((Matrix4) args[0].getObj());
                } else {
                    RenderState.currentStyle().setName(args[0].getStr());
                }
                return null;
            }
            case 972112774: {
                // Three shapes: a string first argument sets a name and flag, a string second
                // argument loads a slot, and otherwise the second argument is passed whole as a
                // row.
                if (args[0].type() == 3) {
                    RenderState.currentStyle().setNameAndFlag(args[0].getStr(), args[1].getNum());
                } else if (args[1].type() == 3) {
                    RenderState.currentStyle().loadSlot(args[0].getNum(), args[1].getStr());
                } else {
                    RenderState.currentStyle().setRowFromObj(args[0].getNum(), args[1]);
                }
                return null;
            }
            case 972112777: {
                RenderState.currentStyle().setRow(args[0].getNum(), args[1].getDec(), args[2].getDec(), args[3].getDec(), args[4].getDec());
                return null;
            }
            case 978338455: {
                returnValue.setBol(AdaIO.resourceIsExist(args[0].getStr(), true));
                return returnValue;
            }
            case 992586870: {
                Vector3 vector3 = Toolkit.worldToUI(args[0].getDec(), args[1].getDec(), args[2].getDec());
                vector3.x = (vector3.x - GsManager.getOffsetX()) / GsManager.getScale();
                vector3.y = (vector3.y - GsManager.getOffsetY()) / GsManager.getScale();
                writeVector(vector3, args[3].getRef());
                return null;
            }
            case 1002926804: {
                pathTracer.applyToRenderable((drawable.Composite) args[0].getObj(), false);
                returnValue.set(pathTracer.toScript(new ScriptObj()));
                return returnValue;
            }
            case 1002926805: {
                pathTracer.applyToRenderable((drawable.Composite) args[0].getObj(), false);
                pathTracer.toScript(args[1].getRef());
                return null;
            }
            case 1002926806: {
                String target = args[0].type() == 3 ? args[0].getStr() : ((drawable.Composite) args[0].getObj()).label;
                pathTracer.applyByName(target, args[1].getNum(), args[2].getNum(), false);
                returnValue.set(pathTracer.toScript(new ScriptObj()));
                return returnValue;
            }
            case 1017640786: {
                returnValue.setNum(RenderState.currentDepthKey());
                return returnValue;
            }
            case 1052606391: {
                RenderState.syncBatchOffset();
                ((Actor) args[0].getObj()).draw(0.0F, 0.0F, 0.0F);
                return null;
            }
            case 1052606393: {
                RenderState.syncBatchOffset();
                ((Actor) args[0].getObj()).draw(args[1].getDec(), args[2].getDec(), 0.0F);
                return null;
            }
            case 1052606394: {
                RenderState.syncBatchOffset();
                ((Actor) args[0].getObj()).draw(args[1].getDec(), args[2].getDec(), args[3].getDec());
                return null;
            }
            case 1053982825: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                // The short form draws the ImageRef's own count field as the frame; the next form
                // takes the frame from the script.
                RenderState.drawIcon(imageRef.loadImage(), imageRef.count);
                return null;
            }
            case 1053982826: {
                RenderState.drawIcon(((drawable.ImageRef) args[0].getObj()).loadImage(), args[1].getNum());
                return null;
            }
            case 1053982827: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                imageRef.loadImage().drawAt(imageRef.count, args[1].getDec(), args[2].getDec());
                return null;
            }
            case 1053982828: {
                ((drawable.ImageRef) args[0].getObj()).loadImage().drawAt(args[1].getNum(), args[2].getDec(), args[3].getDec());
                return null;
            }
            case 1070025884: {
                if (vm.canRun()) {
                    // firstSetFlag is read only while the VM can run; otherwise 0 is returned.
                    returnValue.setNum(TextureSlots.firstSetFlag());
                } else {
                    returnValue.setNum(0);
                }
                return returnValue;
            }
            case 1070025885: {
                if (vm.canRun()) {
                    returnValue.setBol(TextureSlots.isFlagSet(args[0].getNum()));
                } else {
                    returnValue.setBol(false);
                }
                return returnValue;
            }
            case 1093319302: {
                returnValue.setStr(Ext_Json.toJSONString(args[0], null));
                return returnValue;
            }
            case 1093319303: {
                returnValue.setStr(Ext_Json.toJSONString(args[0], args[1].getStr()));
                return returnValue;
            }
            case 1097650307: {
                ((ObjQueue) args[0].getObj()).appendLast(new ScriptObj(args[1]));
                returnValue.set(args[1]);
                return returnValue;
            }
            case 1101712892: {
                ((Actor) args[0].getObj()).clearSource();
                return null;
            }
            case 1101712894: {
                ((Actor) args[0].getObj()).setSource(args[1].getNum(), args[2]);
                return null;
            }
            case 1129963338: {
                Actor actor = (Actor) args[0].getObj();
                // Requires the actor to be an Animation2; any other Actor makes the cast throw.
                returnValue.setAry(((drawable.Animation2) actor).getFrames());
                return returnValue;
            }
            case 1153326767: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                // fillFrameUvs fills the shared matrixResult, which is then set into returnValue.
                // The next call overwrites matrixResult.
                fillFrameUvs(imageRef.loadImage(), imageRef.count);
                returnValue.set(matrixResult);
                return returnValue;
            }
            case 1158881378: {
                BitmapFont.createFont(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getDec(),
                        args[5].getDec());
                return null;
            }
            case 1176175183: {
                Music.acquire(args[0].getNum(), args[1].getNum());
                return null;
            }
            case 1180984258: {
                try {
                    AdaIO.setFileContent(args[0].getStr(), args[1].getStr().getBytes("UTF-8"));
                } catch (Exception e) {}
                return null;
            }
            case 1218259636: {
                gsManager.openHttp(args[0].getStr());
                return null;
            }
            case 1218276405: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                // Frame coordinates come back from the image and are truncated to int.
                returnValue.setNum((int) imageRef.loadImage().getFrameX(imageRef.count));
                return returnValue;
            }
            case 1218276406: {
                returnValue.setNum((int) ((drawable.ImageRef) args[0].getObj()).loadImage().getFrameX(args[1].getNum()));
                return returnValue;
            }
            case 1218290820: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                returnValue.setNum((int) imageRef.loadImage().getFrameY(imageRef.count));
                return returnValue;
            }
            case 1218290821: {
                returnValue.setNum((int) ((drawable.ImageRef) args[0].getObj()).loadImage().getFrameY(args[1].getNum()));
                return returnValue;
            }
            case 1239390427: {
                returnValue.setNum(stateMachine.getVolume());
                return returnValue;
            }
            case 1260738035: {
                returnValue.setNum(gsManager.getHttpState());
                return returnValue;
            }
            case 1265734566: {
                RenderState.emitBeginLayer();
                return null;
            }
            case 1270916942: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setStr(actor.label);
                return returnValue;
            }
            case 1272979824: {
                RenderState.enterBillboard(args[0].getBol(), args[1].getBol());
                return null;
            }
            case 1276060119: {
                RenderState.pushNamedPassPair(null, args[0].getStr());
                return null;
            }
            case 1276060120: {
                RenderState.pushNamedPassPair(args[0].getStr(), args[1].getStr());
                return null;
            }
            case 1336651773: {
                stateMachine.setOpaque(args[0].getBol());
                return null;
            }
            case 1385468352: {
                // Math.round on a float returns an int, which is stored as a decimal: 2.5 gives
                // 3.0 and -2.5 gives -2.0.
                returnValue.setDec(Math.round(args[0].getDec()));
                return returnValue;
            }
            case 1388460608: {
                returnValue.setNum(setBits(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum()));
                return returnValue;
            }
            case 1391678658: {
                RenderState.pushPassIndex(args[0].getNum(), 0);
                return null;
            }
            case 1391678659: {
                RenderState.pushPassIndex(args[0].getNum(), args[1].getNum());
                return null;
            }
            case 1412580017: {
                RenderState.emitObjectPass(GroupNames.idOf(args[0].getStr()), args[1].getNum(), null);
                return null;
            }
            case 1421467954: {
                HashMap map = args[0].getMap();
                // Makes the same buffer choice as the values case, and both share sharedVector.
                ObjVector keySet = args[1].getBol() ? new ObjVector() : sharedVector;
                keySet.clear();
                HashMap.Iterator keys = map.keys();
                while (keys.hasNext()) {
                    keySet.append(keys.next());
                }
                returnValue.setAry(keySet);
                return returnValue;
            }
            case 1424853332: {
                RenderState.pushSpritePass(args[0].getStr(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;
            }
            case 1424853335: {
                RenderState.pushSpritePass(args[0].getStr(), args[1].getDec(), args[2].getDec(), args[3].getNum(), 0, 0, -1, -1);
                return null;
            }
            case 1424853338: {
                float scale = GsManager.getScale();
                // The sub-rectangle is multiplied by scale but no offset is added, unlike the
                // position conversions elsewhere.
                int x = (int) (args[3].getNum() * scale);
                int y = (int) (args[4].getNum() * scale);
                int w = (int) (args[5].getNum() * scale);
                int h = (int) (args[6].getNum() * scale);
                RenderState.pushSpritePass(args[0].getStr(), args[1].getDec(), args[2].getDec(), 0, x, y, w, h);
                return null;
            }
            case 1428011569: {
                RenderState.setShaderKey(args[0].getStr());
                return null;
            }
            case 1436411180: {
                // Doubles every dollar sign, so a$b becomes a$$b.
                returnValue.setStr(args[0].getStr().replaceAll("\\$", "\\$\\$"));
                return returnValue;
            }
            case 1442756237: {
                Record.remove();
                return null;
            }
            case 1475611892: {
                ((drawable.TextArea) args[0].getObj())
                        .draw(args[1].getNum(), args[2].getNum(), args[3].getDec(), args[4].getDec());
                return null;
            }
            case 1475640296: {
                returnValue.setStr(ScriptStack.getTopName(args[0].getNum()));
                return returnValue;
            }
            case 1532187899: {
                returnValue.setObj(new drawable.ModuleDrawable(args[0].getStr(), -1, false));
                return returnValue;
            }
            case 1532187900: {
                returnValue.setObj(new drawable.ModuleDrawable(args[0].getStr(), args[1].getNum(), false));
                return returnValue;
            }
            case 1532187901: {
                returnValue.setObj(new drawable.ModuleDrawable(args[0].getStr(), args[1].getNum(), args[2].getBol()));
                return returnValue;
            }
            case 1534176955: {
                Toolkit.loadRandom(args[0].getNum());
                return null;
            }
            case 1550934983: {
                RenderState.pushStack(args[0].getNum());
                return null;
            }
            case 1562633074: {
                Music.setBgmVolume(args[0].getNum());
                return null;
            }
            case 1601973143: {
                Music.stopCurrent();
                // Setting frameHandle to 0 stops update() from replaying the track.
                frameHandle = 0;
                return null;
            }
            case 1613773016: {
                try {
                    // Encrypts the UTF-8 text with RC4 under the UTF-8 key and returns it as
                    // base64. Any exception clears the value.
                    byte[] bytes = Toolkit.rc4Encrypt(args[0].getStr().getBytes("UTF-8"), args[1].getStr().getBytes("UTF-8"));
                    returnValue.setStr(Toolkit.base64encode(bytes, false));
                } catch (Exception e) {
                    returnValue.clear();
                }
                return returnValue;
            }
            case 1626490461: {
                if (getStateMachine().isActive()) {
                    // Script coordinates are converted to screen pixels with rounding and pushed
                    // into slot 0 before the slots advance. Nothing happens while the state
                    // machine is inactive.
                    TextureSlots.pushSlot(0, Math.round(args[0].getNum() * GsManager.getScale() + GsManager.getOffsetX()),
                            Math.round(args[1].getNum() * GsManager.getScale() + GsManager.getOffsetY()), args[2].getNum());
                    TextureSlots.advanceSlots();
                }
                return null;
            }
            case 1647024290: {
                Actor actor = (Actor) args[0].getObj();
                actor.setHandle(args[1].getNum());
                // The position is read after setHandle, so it reflects the new handle.
                returnValue.setNum((int) (actor.getPosition() * 0.01F));
                return returnValue;
            }
            case 1655149287: {
                // Chooses between two fixed type names, depending on whether a pass is active, and
                // resolves the choice through getTransform.
                returnValue.setObj(getTransform(RenderState.isPassActive() ? "Transform2" : "Transform3"));
                return returnValue;
            }
            case 1655149288: {
                returnValue.setObj(getTransform(args[0].getStr()));
                return returnValue;
            }
            case 1655671480: {
                Actor actor = (Actor) args[0].getObj();
                ((drawable.ModuleDrawable) actor).setFrame(args[1].getNum(), args[2].getNum());
                returnValue.setNum((int) (actor.getPosition() * 0.01F));
                return returnValue;
            }
            case 1663939676: {
                RenderState.setDepthOffset(0);
                return null;
            }
            case 1663939677: {
                RenderState.setDepthOffset(args[0].getNum());
                return null;
            }
            case 1674175823: {
                Actor actor = (Actor) args[0].getObj();
                returnValue.setAry(actor.rules);
                return returnValue;
            }
            case 1675413508: {
                drawable.ImageRef imageRef = (drawable.ImageRef) args[0].getObj();
                // Returns true while the image has not finished loading.
                returnValue.setBol(!imageRef.loadImage().isLoaded());
                return returnValue;
            }
            case 1676194886: {
                RenderState.setLayer(args[0].getNum());
                return null;
            }
            case 1681701536: {
                Music.release(args[0].getNum());
                return null;
            }
            case 1704062009: {
                gsManager.closeHttp();
                return null;
            }
            case 1714749573: {
                Music.stopSfx();
                return null;
            }
            case 1761278761: {
                RenderState.drawSprite(args[0].getDec(), args[1].getDec(), args[2].getNum(), args[3].getNum(), args[4].getNum(),
                        true);
                return null;
            }
            case 1774395399: {
                returnValue.setAry(toDateArray(args[0].getNum()));
                return returnValue;
            }
            case 1828991431: {
                drawable.ImageRef imageRef = new drawable.ImageRef(args[0].getStr(), args[1].getBol(), args[2].getDec(),
                        args[3].getNum());
                returnValue.setObj(imageRef);
                return returnValue;
            }
            case 1836977352: {
                RenderState.emitLightPass(args[0].getStr(), args[1]);
                return null;
            }
            case 1852888134: {
                returnValue.set(Light.getResultList());
                return returnValue;
            }
            case 1878694584: {
                if (stateMachine.isActive()) {
                    // Sound effects are skipped while the state machine is inactive.
                    Music.playSfx(args[0].getNum());
                }
                return null;
            }
            case 1882134131: {
                AdaIO.usePatch(args[0].getBol());
                if (args[0].getBol()) {
                    // VM buffers are released only when patching is turned on.
                    GsVM.releaseBuffers();
                }
                return null;
            }
            case 1910893181: {
                RenderState.scaleView(args[0].getDec(), args[1].getDec(), 1.0F);
                return null;
            }
            case 1910893182: {
                RenderState.scaleView(args[0].getDec(), args[1].getDec(), args[2].getDec());
                return null;
            }
            case 1928320780: {
                returnValue.set(RenderState.currentLight().toScript(new ScriptObj()));
                return returnValue;
            }
            case 1928320781: {
                RenderState.currentLight().toScript(args[0].getRef());
                return null;
            }
            case 1928393311: {
                int num = args[0].getNum();
                // Splits one number into two: 1203 becomes selectPass(12, 3). Java truncates toward
                // zero, so -1203 becomes (-12, -3).
                RenderState.selectPass(num / 100, num % 100);
                return null;
            }
            case 1931033070: {
                if (getStateMachine().isActive()) {
                    TextureSlots.resetSlots();
                }
                return null;
            }
            case 1931033071: {
                if (getStateMachine().isActive()) {
                    TextureSlots.clearSlots(args[0].getNum());
                }
                return null;
            }
            case 1937226257: {
                gsManager.setHttpTimeout(args[0].getNum());
                return null;
            }
            case 1941500487: {
                gsManager.getPlatform().notifyEvent(args[0].getStr().replaceAll("/N|/n", "\n"), args[1].getStr(), args[2].getNum(),
                        args[3].getNum());
                return null;
            }
            case 1948522691: {
                returnValue.setNum(Music.getCurrentId());
                return returnValue;
            }
            case 1949573067: {
                returnValue.setNum(getBits(args[0].getNum(), args[1].getNum(), args[2].getNum()));
                return returnValue;
            }
            case 1953239602: {
                RenderState.setBillboardAxis(true);
                return null;
            }
            case 1969938922: {
                RenderState.drawSprite(args[0].getDec(), args[1].getDec(), args[2].getNum(), args[3].getNum(), args[4].getNum(),
                        false);
                return null;
            }
            case 1986406942: {
                float[] values = viewportValues;
                RenderState.setSortKeyCopy(values);
                // Exactly four values are copied from viewportValues into rectValue.
                for (int i = 0; i < 4; i++) {
                    rectValue.getAVal(i).setDec(values[i]);
                }
                returnValue.set(rectValue);
                return returnValue;
            }
            case 1990482382: {
                RenderState.emitStateChange();
                return null;
            }
            case 2006572433: {
                gsManager.closeConnection();
                return null;
            }
            case 2013521639: {
                // The form with no argument restores the volume to 100.
                stateMachine.setVolume(100);
                return null;
            }
            case 2013521640: {
                stateMachine.setVolume(args[0].getNum());
                return null;
            }
            case 2036994156: {
                RenderState.emitPopState();
                return null;
            }
            case 2049129723: {
                ((Actor) args[0].getObj()).setScript(null, args[1].getStr());
                return null;
            }
            case 2049129724: {
                ((Actor) args[0].getObj()).setScript(new ScriptObj(args[1]), args[2].getStr());
                return null;
            }
            case 2049996991: {
                ((drawable.Animation2) args[0].getObj()).setFrames(args[1].type() == 0 ? null : args[1].getAry());
                // Type 0 clears the frames with null; any other type is read as an array.
                return null;
            }
            case 2065786573: {
                RenderState.popColor();
                return null;
            }
            case 2065786574: {
                RenderState.pushScaledColor(-1, Math.max(0.0F, args[0].getDec()));
                return null;
            }
            case 2068266794: {
                drawable.TextArea textArea = (drawable.TextArea) args[0].getObj();
                returnValue.setNum(textArea.getRowCount());
                return returnValue;
            }
            case 2068281209: {
                drawable.TextArea textArea = (drawable.TextArea) args[0].getObj();
                returnValue.setNum(textArea.getTotalHeight());
                return returnValue;
            }
            case 2082924630: {
                RenderState.setResetFlag(true);
                return null;
            }
            case 2136331246: {
                stateMachine.setLoopCount(args[0].getNum());
                return null;
            }
            case 2138860629: {
                // Returns the size field of the pass object that pushPass hands back.
                returnValue.setNum(RenderState.pushPass(args[0].getStr(), null).size);
                return returnValue;
            }
            case 2138860630: {
                returnValue.setNum(RenderState.pushPass(args[0].getStr(), args[1]).size);
                return returnValue;
            }
            default: {
                AdaHost host = gsManager.getPlatform();
                // Names no case matches go to the extension first. If it declines, the host
                // callback is tried, and only when both decline is EngineException thrown. The
                // message includes the hash code, which is the value a new case label must match.
                if (gsManager.getExtend().invokeFunction(vm, name, args, returnValue)) {
                    return returnValue;
                }
                if (!host.invokeCallback(name, args, returnValue)) {
                    throw new EngineException("Invalid function :" + name + " hashcode:" + name.hashCode());
                }
                return returnValue;
            }
        }
    }

    /**
     * Requests the UVs of one frame into matrixBuffer and copies them into matrixResult. On first
     * use matrixResult has type 0, so one element is appended per buffer slot; later calls only
     * overwrite those values.
     */
    public final void fillFrameUvs(GsImage image, int frame) {
        image.getFrameUvs(frame, matrixBuffer);
        if (matrixResult.type() == 0) {
            for (int i = 0; i < matrixBuffer.length; i++) {
                matrixResult.append(new ScriptObj());
            }
        }
        for (int i = 0; i < matrixBuffer.length; i++) {
            matrixResult.getAVal(i).setDec(matrixBuffer[i]);
        }
    }

    /**
     * mode 0 reads points through getBlock and mode 1 through cachedBlock. Any other mode just
     * clears returnValue. A negative frame means the actor's current handle, and a negative time
     * means its current position. Otherwise script time is multiplied by 100, so 3 becomes 300. The
     * result lives in pointVector, which the next query overwrites.
     */
    public final void queryPoints(int mode, Actor actor, int frame, int time) {
        ObjVector points = pointVector;
        points.clear();

        NumVector result;
        if (mode != 0) {
            if (mode != 1) {
                returnValue.clear();
                return;
            }
            // The flag tells cachedBlock whether the caller passed an explicit time.
            result = actor.cachedBlock(frame < 0 ? actor.handle : frame, time < 0 ? actor.getPosition() : time * 100, time >= 0);
        } else {
            result = actor.getBlock(frame < 0 ? actor.handle : frame, time < 0 ? actor.getPosition() : time * 100);
        }

        // An empty block clears returnValue instead of returning an empty array; pointVector has
        // still been cleared.
        if (result.size() > 0) {
            Toolkit.transVector(result, points);
            returnValue.setAry(points);
        } else {
            returnValue.clear();
        }
    }

    /**
     * Maps the first slot's screen point into a render target's tile. The projection is offset by
     * the tile alignment for slotIndex, inverted and applied to the slot position. The truncated x
     * and y are then used to pick a light while the target's projection is in place.
     */
    public final ScriptObj sampleTile(RenderQueue target, int slotIndex) {
        viewMatrix.fromMatrix(RenderState.currentProjection());

        drawable.ImageSpace framebuffer = target.framebuffer;
        float offsetX = GsImage.alignOffsetX(slotIndex, framebuffer.getWidth());
        float offsetY = GsImage.alignOffsetY(slotIndex, framebuffer.getHeight());

        viewMatrix.translate(offsetX, offsetY, 0.0F);
        // Inverting after the translate gives a matrix that takes screen coordinates back into
        // this slot's tile space.
        viewMatrix.invert();

        tempVec.set(TextureSlots.getSlotX0(), TextureSlots.getSlotY0(), 0.0F);
        viewMatrix.transform(tempVec);

        Vector3 point = tempVec;
        // Both int casts truncate toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        int x = (int) point.x;
        int y = (int) point.y;

        // 临时换上图层的矩阵取样，之后恢复。
        Matrix4 layerMatrix = RenderState.currentProjection();
        // viewMatrix is free to hold the backup here, because its inverse is no longer needed once
        // tempVec has been transformed.
        viewMatrix.fromMatrix(layerMatrix);
        layerMatrix.fromMatrix(target.projection);
        ScriptObj result = Light.pickLight(target.size, x, y);
        layerMatrix.fromMatrix(viewMatrix);

        return result;
    }

    /**
     * Draws a quad for the current expression at the view's translation (m03, m13, m23). Its size
     * is factor times the length of the view's second column; a column of (0, 2, 0) with factor
     * 1.5 gives 3.
     */
    public void applyScale(float factor) {
        if (expression == null) {
            return;
        }

        Matrix4 matrix = RenderState.currentView();
        float m01 = matrix.m01;
        float m11 = matrix.m11;
        float m21 = matrix.m21;
        float length = factor * (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21);

        RenderState.drawQuad(evalExpression(), matrix.m03, matrix.m13, matrix.m23, length);
    }

    /**
     * Builds [year, month, day, hour, minute, second] in the default time zone from seconds since
     * the epoch. The numeric Calendar fields are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE
     * and SECOND.
     */
    public final ObjVector toDateArray(int seconds) {
        Calendar calendar = Calendar.getInstance();

        // Multiplying by 1000L widens to long before the product, so inputs above about 2.1
        // million seconds do not overflow int milliseconds.
        calendar.setTime(new Date(seconds * 1000L));

        ObjVector date = new ObjVector();

        date.append(new ScriptObj(calendar.get(1)));
        // Calendar months are zero-based, so January is stored as 1.
        date.append(new ScriptObj(calendar.get(2) + 1));
        date.append(new ScriptObj(calendar.get(5)));
        date.append(new ScriptObj(calendar.get(11)));
        date.append(new ScriptObj(calendar.get(12)));
        date.append(new ScriptObj(calendar.get(13)));

        return date;
    }

    /**
     * Writes x, y and z into entries 0, 1 and 2 of target's array.
     */
    public final void writeVector(Vector3 vector, ScriptObj target) {
        target.getAVal(0).setDec(vector.x);
        target.getAVal(1).setDec(vector.y);
        target.getAVal(2).setDec(vector.z);
    }

    // 弧度转角度。
    public final void toDegrees(Vector3 vector) {
        // 57.29578 is 180 / pi at float precision, so pi/2 becomes 90.
        vector.x *= 57.29578F;
        vector.y *= 57.29578F;
        vector.z *= 57.29578F;
    }

    /**
     * Shift binds tighter than &, so value is masked with mask moved into place and the field is
     * shifted back down. value 0x1234, shift 4, mask 0xF gives 0x30 >> 4 = 3. The right shift is
     * arithmetic, so a field that includes bit 31 comes back sign-extended.
     */
    public final int getBits(int value, int shift, int mask) {
        return (value & mask << shift) >> shift;
    }

    /**
     * Clears the field, then ORs in bits shifted into place: value 0x1234, shift 4, mask 0xF, bits
     * 7 gives 0x1204 | 0x70 = 0x1274. bits is not masked, so a value wider than mask also sets
     * bits outside the field.
     */
    public final int setBits(int value, int shift, int mask, int bits) {
        return value & ~(mask << shift) | bits << shift;
    }

    /**
     * Adapts a script function to core.Comparable for ObjVector.mergeSort. The sort case sets the
     * function name through setFuncName, which returns this so it can be passed straight to the
     * sort.
     */
    public class ScriptComparator implements core.Comparable {
        public String funcName;

        public ScriptComparator() {}

        public ScriptComparator setFuncName(String funcName) {
            this.funcName = funcName;
            return this;
        }

        /**
         * Both elements are placed in the shared compareArgs array, and the named script
         * function's boolean result is returned. The elements must be ScriptObj instances, or the
         * casts throw.
         */
        @Override
        public boolean compare(Object first, Object second) {
            compareArgs[0] = (ScriptObj) first;
            compareArgs[1] = (ScriptObj) second;
            return invokeVm(funcName, compareArgs).getBol();
        }
    }
}
