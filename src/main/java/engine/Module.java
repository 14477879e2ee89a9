package engine;

import adapter.AdaIO;

import common.Actor;
import common.MatrixCache;
import common.MaterialDef;
import common.MemoryBuffer;
import common.MemoryC;
import common.MeshData;
import common.ReplaceRule;
import common.ScriptObj;
import common.Skeleton;
import common.UniPath;

import core.HashMap;
import core.NumVector;
import core.ObjVector;
import core.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * 模型
 * 一个 Module 包含一组模型的定义数据, 这些数据包括:
 * <pre>
 * 1. 网孔定义数组
 * 2. 骨骼名称
 * 3. 纹理名称
 * 4. 效果名称
 * </pre>
 * Module 被缓存, 每次需要使用 Module 时, 先在缓存中查找, 如果找不到则创建, 用完后由缓存机制来回收
 */
public final class Module implements MemoryC {
    /**
     * Shared cache of every loaded module. Lookups pass the path string, which works because
     * equals accepts a String as well as a Module.
     */
    public static MemoryBuffer moduleBuffer;

    /** 网孔组 */
    public MaterialDef[] frames;
    /** 模型使用的内存数量 */
    public int memorySize;
    /** 骨骼名字 */
    public String skeletonName;
    /** 纹理名字 */
    public String textureName;
    /** 效果名字 */
    public String effectName;
    /** 缓存最后一次使用的时间 */
    public int lastUsedTick;
    /** 记录 Module 的路径(文件名), 标识一个 Module */
    public String path;
    /** 记录时间 */
    public static float frameTime;
    /** 渲染中使用的模型网孔信息 */
    public static MaterialDef[] activeFrames = new MaterialDef[16];
    /** 临时点 */
    public static Vector2 tempPoint = new Vector2();

    static {
        // 创建模型缓存
        moduleBuffer = new MemoryBuffer("module", 256 * 1024, 256 * 1024);
        // Registering the cache with GsMMC puts the module memory under the same accounting that
        // applyMemory and freeMemory report to.
        GsMMC.appendBuffer(moduleBuffer);
    }

    /**
     * 根据 Module 的路径创建 Module
     * @param resPath 路径
     */
    public Module(String resPath) {
        // The stream holds a short frame count and that many frame records, then optional
        // skeleton, texture and effect names, each behind a boolean flag. Any failure while
        // reading becomes an EngineException naming the path.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resPath)));

            frames = new MaterialDef[dis.readShort()];
            for (int i = 0; i < frames.length; i++) {
                // Each frame's size is the drop in available() while it is read. For example, 900
                // bytes left before and 640 after adds 260.
                int pos = dis.available();
                frames[i] = new MaterialDef(dis);
                memorySize += (pos - dis.available());
            }

            if (dis.readBoolean()) {
                skeletonName = dis.readUTF();
            }
            if (dis.readBoolean()) {
                textureName = dis.readUTF();
            }
            // The effect block may be missing at the end of the stream. Such files still load,
            // with effectName left null.
            if (dis.available() > 0 && dis.readBoolean()) {
                effectName = dis.readUTF();
            }
            // A fixed 128 is added on top of the frame bytes, so even a module with no frames
            // reports a nonzero size.
            memorySize += 128;
            dis.close();

            // 设置路径
            this.path = resPath;
            // 通知实际数据大小给 GsMMC
            GsMMC.applyMemory(memorySize);
        } catch (Exception e) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }
            // The stack trace is printed here because the EngineException carries only the path,
            // not the cause.
            e.printStackTrace(System.out);
            throw new EngineException("Don't load module " + resPath);
        }
    }

    /**
     * 从缓存中访问 Module, 如果在缓存中找不到, 则根据传入的路径创建它并放入缓存
     * @param path 路径
     * @return Module
     */
    public static Module acquire(String path) {
        Module module = (Module) moduleBuffer.get(path);
        if (module == null) {
            module = new Module(path);
            moduleBuffer.put(module);
        }
        // Stamping the tick on every acquire keeps the module from being discarded this frame.
        // isDiscardable is true only once the frame tick has moved past this value.
        module.lastUsedTick = GsManager.getFrameTick();
        return module;
    }

    /**
     * 获得每帧的偏移量
     * @param moduleId 模型ID
     * @param frameIndex 帧序号
     * @return 偏移向量
     */
    public NumVector getOffsets(int moduleId, int frameIndex) {
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            // 从骨骼中拿到对应帧序号的数据
            return skeleton.getFrameVector(moduleId, frameIndex);
        } else {
            // Without a skeleton, every module returns the same shared static vector.
            return Actor.emptyVector;
        }
    }

    /**
     * 获得效果的名字
     */
    public String getEffectName() {
        // An explicit effect name wins. Next comes the skeleton's script name, otherwise null.
        if (effectName != null) {
            return effectName;
        } else if (skeletonName != null) {
            // 没有效果名时取骨骼的脚本名
            return getSkeleton().getScriptName();
        } else {
            return null;
        }
    }

    /**
     * 获得骨骼
     */
    public Skeleton getSkeleton() {
        if (skeletonName != null) {
            // The skeleton is looked up by name on every call; no reference is kept in this
            // object.
            return Skeleton.load(skeletonName);
        }
        return null;
    }

    /**
     * 释放缓存
     */
    @Override
    public void dispose() {
        // path is left set, so hashCode and equals keep working after dispose.
        frames = null;
        skeletonName = null;
        textureName = null;
        // This frees exactly what the constructor applied. Zeroing it afterwards makes a second
        // dispose free nothing.
        GsMMC.freeMemory(memorySize);
        memorySize = 0;
    }

    /**
     * equals 判断
     */
    @Override
    public boolean equals(Object object) {
        // A Module or a path String is accepted. Any other type throws ClassCastException, and
        // null throws NullPointerException.
        String path = object instanceof Module ? ((Module) object).path : (String) object;
        return path.equals(this.path);
    }

    /**
     * 返回模型使用的内存数量
     */
    @Override
    public int getMemory() {
        return memorySize;
    }

    /**
     * 计算 hash
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * 是否可以释放
     */
    @Override
    public boolean isDiscardable() {
        // A module used during the current frame tick is never discardable.
        return lastUsedTick < GsManager.getFrameTick();
    }

    /**
     * 获得纹理数据
     * @return MeshData
     */
    public MeshData getTexture() {
        return textureName != null ? MeshData.get(textureName) : null;
    }

    /**
     * 释放所有
     */
    public static void disposeAll() {
        moduleBuffer.freeAll();
        MatrixCache.clearAll();
        Skeleton.releaseAll();
    }

    /**
     * 收集资源文件
     * @param scriptTab script 列表
     * @param refList 引用列表
     */
    public void collectResources(HashMap scriptTab, ObjVector refList) {
        for (int i = 0; i < frames.length; i++) {
            MaterialDef frame = frames[i];
            // Exactly five texture name slots are read from each frame, so textureNames must hold
            // at least five entries.
            for (int i1 = 0; i1 < 5; i1++) {
                addClassRef(frame.textureNames[i1], scriptTab);
            }
        }
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.attachBones(effectName, scriptTab);
        }

        // An entry already in the table is never replaced.
        if (textureName != null && !scriptTab.containsKey(textureName)) {
            scriptTab.put(textureName, MeshData.get(textureName));
        }
    }

    /**
     * 添加纹理类引用
     * @param key 名称
     */
    public final void addClassRef(String key, HashMap scriptTab) {
        // Only names containing a dot are loaded as images. Null names, names without a dot and
        // names already in the table are skipped.
        if (key != null && !scriptTab.containsKey(key) && key.indexOf('.') >= 0) {
            scriptTab.put(key, GsImage.load(key));
        }
    }

    /**
     * 获得顶点显示
     * @param moduleId 模型ID
     * @param frameIndex 帧序号
     * @return 顶点显示
     */
    public NumVector getVertices(int moduleId, int frameIndex) {
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            return skeleton.getTableVector(moduleId, frameIndex);
        } else {
            // Without a skeleton, vertices come from the texture's first joint pose, so a texture
            // is required here.
            return getTexture().getJointPose(0);
        }
    }

    /**
     * 渲染
     * @param moduleId 模型ID
     * @param frameIndex 帧序号
     * @param offsetFrame 偏移帧
     * @param nextPoseIdx 下一帧
     * @param wod 偏移比率
     * @param ox 偏移向量 X 轴
     * @param oy 偏移向量 Y 轴
     * @param oz 偏移向量 Z 轴
     * @param uniPath 地面路径
     * @param nelapse 经过帧
     * @param animationRules 动画规则
     * @param scenario 情景脚本
     * @param weatherName 天气名称
     */
    public void render(int moduleId, int frameIndex, int offsetFrame, int nextPoseIdx, float wod,
                       float ox, float oy, float oz, UniPath uniPath, int nelapse, ObjVector animationRules,
                       ScriptObj scenario, String weatherName) {
        // When rendering is disabled, nothing is done, not even the view translation.
        if (!RenderState.isEnabled()) {
            return;
        }

        // 查看是否有偏移量, 有偏移量就要改变坐标系
        boolean offsets = (ox != 0 || oy != 0 || oz != 0);
        // Once the view is translated, every exit below ends the pass with endCurrentPass to pair
        // with it.
        if (offsets) {
            RenderState.endFrameBatch();
            RenderState.translateView(ox, oy, oz);
        }

        // 首个网孔类型为 3 时不检查纹理是否可见
        boolean hasVertex = frames[0].type == 3;

        // 先获得纹理
        MeshData layer = getTexture();
        float[] vertexPoses = null;
        if (!hasVertex && !layer.isVisible(null, -1)) {
            if (offsets) {
                RenderState.endCurrentPass();
            }
            return;
        }

        // 尝试获得骨骼
        Skeleton skeleton = getSkeleton();
        // In autoTest mode, a looping skeleton with more than one frame is pinned to its first
        // pose with no elapsed time. This makes the drawn frame the same on every call.
        boolean isLoopingFrame = RenderState.autoTest && skeleton != null &&
                skeleton.isLooping(moduleId) && skeleton.getFrameCount(moduleId) > 1;
        // 自动化测试时, 多帧循环的模型强制归零帧参数
        if (isLoopingFrame) {
            nextPoseIdx = 0;
            frameIndex = 0;
            nelapse = 0;
        }
        // 如果模型数据还存在骨骼, 将用骨骼来计算当前顶点
        if (skeleton != null) {
            vertexPoses = skeleton.blendPose(moduleId, frameIndex, offsetFrame, nextPoseIdx, wod);
        }

        // 根据骨骼是否存在, 修改顶点缓存对象
        if (frames[0].type == 1) {
            // Type 1 meshes get their bounds updated. With a skeleton, the skeleton's table
            // frames are used; without one, the mesh's own index data is used.
            layer.updateBounds(vertexPoses, skeleton != null ?
                    skeleton.getTableFrames() : layer.getIndexData());
        }

        // 设置当前的渲染参数
        applyFrames(animationRules, nelapse);
        // applyFrames must run first, because drawBatches reads the activeFrames and frameTime it
        // fills.
        int frameId = findFrameIndex(layer, skeleton, offsetFrame, nextPoseIdx);
        layer.drawBatches(frameId, vertexPoses, activeFrames, frameTime);

        // The effect is drawn only when both a skeleton and an explicit effect name exist. The
        // skeleton-script fallback from getEffectName is not used here.
        if (skeleton != null && effectName != null) {
            skeleton.renderSkeleton(effectName, offsetFrame, frameIndex, uniPath, nelapse, animationRules, scenario, weatherName);
        }

        if (offsets) {
            RenderState.endCurrentPass();
        }
    }

    /**
     * 根据偏移渲染
     */
    public void renderAt(int moduleId, int frameIndex, float ox, float oy,
            float oz, UniPath p0, int nelapse, ObjVector animationRules, ScriptObj scenario, String weatherName) {
        if (!RenderState.isEnabled()) {
            return;
        }

        boolean offsets = (ox != 0 || oy != 0 || oz != 0);
        if (offsets) {
            RenderState.endFrameBatch();
            RenderState.translateView(ox, oy, oz);
        }

        boolean hasVertex = (frames[0].type == 3);
        MeshData layer = getTexture();

        float[] vertices = null;
        if (!hasVertex && !layer.isVisible(null, -1)) {
            if (offsets) {
                RenderState.endCurrentPass();
            }
            return;
        }

        Skeleton skeleton = getSkeleton();

        if (RenderState.autoTest && skeleton != null &&
                skeleton.isLooping(moduleId) && skeleton.getFrameCount(moduleId) > 1) {
            frameIndex = 0;
            nelapse = 0;
        }
        if (skeleton != null) {
            // A single pose is computed for the frame here, with no blending between frames.
            vertices = skeleton.updatePose(moduleId, frameIndex);
        }
        if (frames[0].type == 1) {
            layer.updateBounds(vertices, skeleton != null ?
                    skeleton.getTableFrames() : layer.getIndexData());
        }

        applyFrames(animationRules, nelapse);
        int frameId = findFrameIndex(layer, skeleton, moduleId, frameIndex);
        layer.drawBatches(frameId, vertices, activeFrames, frameTime);
        if (skeleton != null && effectName != null) {
            skeleton.renderSkeleton(effectName, moduleId, frameIndex, p0, nelapse, animationRules, scenario, weatherName);
        }
        if (offsets) {
            RenderState.endCurrentPass();
        }
    }

    /**
     * 渲染
     * @param ox 偏移向量 X 轴
     * @param oy 偏移向量 Y 轴
     * @param oz 偏移向量 Z 轴
     * @param nelapse 经过帧
     * @param animationRules 动画规则
     */
    public void renderSimple(float ox, float oy, float oz, int nelapse, ObjVector animationRules) {
        if (!RenderState.isEnabled()) {
            return;
        }

        // This path never uses a skeleton, so autoTest only zeroes the elapsed time.
        if (RenderState.autoTest) {
            nelapse = 0;
        }

        boolean offsets = (ox != 0 || oy != 0 || oz != 0);
        if (offsets) {
            RenderState.endFrameBatch();
            RenderState.translateView(ox, oy, oz);
        }

        boolean hasVertex = (frames[0].type == 3);
        MeshData layer = getTexture();

        if (!hasVertex && !layer.isVisible(null, -1)) {
            if (offsets) {
                RenderState.endCurrentPass();
            }
            return;
        }
        if (frames[0].type == 1) {
            layer.updateBounds(null, layer.getIndexData());
        }

        applyFrames(animationRules, nelapse);

        // Frame id -1 and null vertices mean no skeleton pose is applied.
        layer.drawBatches(-1, null, activeFrames, frameTime);
        if (offsets) {
            RenderState.endCurrentPass();
        }
    }

    /**
     * 查找帧指针
     * @param layer 纹理
     * @param skeleton 骨骼
     * @param moduleId 模型ID
     * @param frameIndex 帧序号
     * @return 帧指针
     */
    public final int findFrameIndex(MeshData layer, Skeleton skeleton, int moduleId, int frameIndex) {
        // The result is -1 when the mesh has no skin indices or there is no skeleton. Otherwise
        // the computed x is truncated, e.g. 3.7 gives 3.
        int frameId = -1;
        if (layer.getSkinIndices() != null && skeleton != null) {
            skeleton.computeFrame(moduleId, frameIndex, tempPoint);
            frameId = (int) tempPoint.x;
        }
        return frameId;
    }

    /**
     * 过滤帧
     * @param animationRules 动画规则列表
     * @param nelapse 经过的帧
     */
    public final void applyFrames(ObjVector animationRules, int nelapse) {
        boolean defer = false;
        double fps = EngineConfig.readInt("FramesPerSecond");
        double delta = 0;

        if (animationRules != null) {
            // Only the first applicable rule is used. Rules without a scriptObj, or whose
            // sourceText is a different path, are skipped. A null sourceText applies to every
            // module.
            for (int i = 0; i < animationRules.size(); i++) {
                ReplaceRule rule = (ReplaceRule) ((ScriptObj) animationRules.get(i)).getObj();
                if (rule.scriptObj == null) {
                    continue;
                }
                if (rule.sourceText != null && !path.equals(rule.sourceText)) {
                    continue;
                }
                defer = true;
                // 拷贝当前渲染环境到 activeFrames
                for (int j = 0; j < frames.length; j++) {
                    // activeFrames has 16 slots, so a module with more than 16 frames cannot be
                    // rendered here. Unmatched frames point at the module's own MaterialDef, and
                    // resolve below runs on it.
                    activeFrames[j] = frames[j];
                    if (matchesFilter(activeFrames[j].name, rule.sourceParts, rule.targetParts)) {
                        // 从缓存拿一个 MaterialDef
                        MaterialDef entry = RenderState.currentCamera();
                        entry.copyFrom(frames[j]);
                        entry.parseFrom(rule.scriptObj);
                        activeFrames[j] = entry;
                    }
                }
                // Time is measured from the rule's sourceLevel. For example, nelapse 250 with
                // sourceLevel 50 gives 200.
                delta = nelapse - rule.sourceLevel;
                break;
            }
        }

        // 应用到当前渲染环境
        if (!defer) {
            // With no rule, every frame is a copy, so resolve never touches the module's own
            // frames.
            for (int i = 0; i < frames.length; i++) {
                activeFrames[i] = frames[i];
                MaterialDef material = RenderState.currentCamera();
                material.copyFrom(frames[i]);
                activeFrames[i] = material;
            }
            delta = nelapse;
        }
        // For example, delta 200 at 20 frames per second gives 200 * 0.01 / 20 = 0.1. A
        // FramesPerSecond of 0 makes this infinite, or NaN when delta is 0.
        frameTime = (float) (delta * 0.01f / fps);

        // 解析
        for (int i = 0, size = frames.length; i < size; i++) {
            activeFrames[i].resolve();
        }
    }

    /**
     * 过滤
     * @param name 材质名
     * @param targetNames 原始名列表
     * @param destNames 目标名列表
     * @return 是否匹配
     */
    public final boolean matchesFilter(String name, String[] targetNames, String[] destNames) {
        // A non-null destNames takes priority and ignores targetNames: a name matches unless it is
        // listed there. With only targetNames, a name matches only if listed. With neither,
        // everything matches. Names are compared as text.
        if (destNames != null) {
            for (int i = 0; i < destNames.length; i++) {
                if (name.equals(destNames[i])) {
                    return false;
                }
            }
            return true;
        }
        if (targetNames != null) {
            for (int i = 0; i < targetNames.length; i++) {
                if (name.equals(targetNames[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
