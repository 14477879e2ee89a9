/*
 * Plays background music and sound effects, each track keyed by a numeric id and kept in a
 * MemoryBuffer whose sizes are reported to GsMMC. Tracks that resourceIsExist reports as present
 * are read fully into a SoundClip. Other tracks get an outline form that reads only the header and
 * tracks playing and paused in its own fields. Static state holds the current background track,
 * the volumes, the mute flag, the effect ids started since the last reset, and a queue that
 * addPending fills and updatePending moves into the cache. initBuffer must run before any call
 * that reaches musicBuffer, which starts as null.
 */
package engine;

import adapter.AdaIO;
import adapter.SoundClip;

import common.MemoryBuffer;
import common.MemoryC;
import common.Toolkit;

import core.NumObj;
import core.ObjQueue;

import java.io.DataInputStream;

/**
 * 音乐
 */
public final class Music implements MemoryC {
    /** 缓存 */
    public static MemoryBuffer musicBuffer;
    /** 当前声音 */
    public static Music current = null;
    /** 声音映射(用于传递参数) */
    public static NumObj keyHolder = new NumObj(0);
    /** 待添加声音列表 */
    public static ObjQueue pending = new ObjQueue();
    /** 播放列表 */
    public static int[] playingIds = new int[16];
    /** 播放数量 */
    public static int playingCount;
    /** BGM 音量 */
    public static int bgmVolume = 100;
    /** SF音量 */
    public static int sfxVolume = 100;
    /** 是否静音 */
    public static boolean muted = false;

    /** 是否播放 */
    public boolean playing;
    /** 是否暂停 */
    public boolean paused;
    /** 最后使用时间 */
    public int lastUsedTick;
    /** 声音占用内存大小 */
    public int memorySize;
    /** Music 是否流 */
    public boolean streamed;
    /** 声音 Id */
    public int trackId;
    /** 声音类型 1 背景音乐, 2 音效 */
    public int type;
    /** 声音播放器 */
    public SoundClip player;

    /**
     * 根据音乐 id 和类型(BGM/SFX), 加载音乐数据
     * @param trackId 音频 Id
     * @param type 音频类型
     * @param streamed 是否流
     */
    public Music(int trackId, int type, boolean streamed) {
        DataInputStream dis = null;
        try {
            // The resource path comes only from the track id and the ".we" suffix; the same path
            // is used by the full constructor and by acquire.
            String path = Toolkit.transName(trackId, ".we");
            dis = new DataInputStream(AdaIO.getResourceContent(path));
            int rate = dis.readInt();
            // Only 44100 and 22050 are accepted. The Error thrown for other rates is not an
            // Exception, so the catch below does not wrap it.
            if (rate == 44100 || rate == 22050) {
                // In this outline form, the int after the rate becomes the reported memory size;
                // no sample data is read.
                this.memorySize = dis.readInt();
                this.streamed = true;
                dis.close();
                Toolkit.loadResource(path, String.valueOf(type));
                this.trackId = trackId;
                this.type = type;
            } else {
                throw new Error("Don't support rate" + trackId);
            }
        } catch (Exception e) {
            // Read failures surface as EngineException, and the finally block still closes the
            // stream.
            throw new EngineException("Don't load music outline " + trackId);
        } finally {
            closeQuietly(dis);
        }
    }

    /**
     * 根据 Music Id, 从资源中加载 Music 的数据, 并且创建 SoundClip
     * @param trackId Music Id
     * @param type Music Id 类型
     */
    public Music(int trackId, int type) {
        DataInputStream dis = null;
        try {
            String path = Toolkit.transName(trackId, ".we");
            dis = new DataInputStream(((AdaIO.getResourceContent(path))));
            Toolkit.logResource(path);
            // Taken before any read, so the reported size is the whole file, header included.
            memorySize = dis.available();
            int rate = dis.readInt();
            // After the 4-byte rate has been read, subtracting 4 more skips the size int. Example:
            // a 1008-byte file leaves 1004 available, so 1000 data bytes follow the size.
            byte[] bytes = new byte[dis.available() - 4];
            // The full file, like the outline form, has its size after the rate; the data follows.
            dis.readInt();
            dis.readFully(bytes);
            dis.close();
            // Type 1, background music, passes true to SoundClip.create, and effects pass false.
            player = SoundClip.create(rate, bytes, type == 1);
            this.trackId = trackId;
            this.type = type;
        } catch (Exception e) {
            throw new EngineException("Don't load music " + trackId);
        } finally {
            closeQuietly(dis);
        }
    }

    /**
     * 重置
     */
    public static void reset() {
        // Empties the list of effect ids started since the last reset, so playSfx can start those
        // ids again.
        playingCount = 0;
    }

    private static void closeQuietly(DataInputStream dis) {
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 应用 pending 到缓存, 并且开始播放音乐
     * @see #addPending(String, String)
     */
    public static void updatePending() {
        // addPending appends under the same lock, so queued tracks are moved into the cache one at
        // a time without racing the producer.
        synchronized (pending) {
            while (pending.size() > 0) {
                Music music = (Music) pending.removeFirst();
                // 从缓存中访问原 Id 的 Music
                Music exist = (Music) musicBuffer.get(keyHolder.setValue(music.trackId));
                boolean wasPlaying = exist != null && exist.isPlaying();
                // 在缓存中删除原 Id 的 Music
                musicBuffer.del(keyHolder.setValue(music.trackId));
                // 缓存新的 Music
                musicBuffer.put(music);
                // Only the new track's size is applied here; the deleted entry is expected to
                // return its own size through dispose.
                GsMMC.applyMemory(music.memorySize);

                int tick = GsManager.getFrameTick();
                // 原 Music 正在播放且新 Music 刚创建不久, 则接着播放新的 Music
                if (wasPlaying && tick - music.lastUsedTick < 15) {
                    music.play();
                    music.setVolume(muted ? 0 : (music.type == 1 ? bgmVolume : sfxVolume));
                }
                // Stamped after the age test, so the test uses the tick from addPending.
                music.lastUsedTick = tick;
                // When the replaced track was the current background music, current moves to its
                // replacement so later stop, pause and resume act on it.
                if (current == exist && exist != null) {
                    current = music;
                }
            }
        }
    }

    /**
     * 清除所有声源
     */
    public static void clearAll() {
        if (musicBuffer != null) {
            musicBuffer.freeAll();
        }
        current = null;
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * 获得当前的音频的 Id
     * @return 音频 Id
     */
    public static int getCurrentId() {
        return current != null ? current.trackId : 0;
    }

    /**
     * 创建音乐缓存
     */
    public static void initBuffer() {
        // MusicMemory is in kilobytes, and 0 selects 2048. Example: 0 gives 2048 * 1024 = 2097152
        // bytes, and the buffer is created with 1048576 and 2097152.
        int musicMem = (EngineConfig.readInt("MusicMemory") == 0 ? 2048 : EngineConfig.readInt("MusicMemory")) * 1024;
        musicBuffer = new MemoryBuffer("music", musicMem / 2, musicMem);
        GsMMC.appendBuffer(musicBuffer);
    }

    /**
     * 恢复播放当前 Music
     */
    public static void resumeCurrent() {
        if (current != null && current.isPaused()) {
            current.play();
        }
    }

    /**
     * 停止当前 Music
     */
    public static void stopCurrent() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    /**
     * 停止音效播放
     */
    public static void stopSfx() {
        // Only tracks still in the cache are reached, and type 2 selects effects only.
        ObjQueue queue = musicBuffer.getElements();
        for (int i = 0; i < queue.size(); i++) {
            Music entry = (Music) queue.get(i);
            if (entry.type == 2) {
                entry.stop();
            }
        }
    }

    /**
     * 暂停当前的音乐, 并停止音效
     */
    public static void pauseAll() {
        if (current != null && current.isPlaying()) {
            // Only the current background track is paused, so resumeCurrent can continue it;
            // effects are stopped, not paused.
            current.pause();
        }
        stopSfx();
    }

    /**
     * 根据数据创建出 Music 并放入待添加列表
     * @param dsgPath 音乐数据路径
     * @param type 音乐类型
     */
    public static void addPending(String dsgPath, String type) {
        // The first four characters must be digits; for example, "0012..." gives id 12. A shorter
        // or non-numeric path throws here, before anything is queued.
        int trackId = Integer.parseInt(dsgPath.substring(0, 4));
        int trackType = Integer.parseInt(type);
        // The full load runs on the caller's thread, outside the pending lock.
        Music music = new Music(trackId, trackType);
        music.lastUsedTick = GsManager.getFrameTick();
        synchronized (pending) {
            pending.appendLast(music);
        }
    }

    /**
     * 释放音频
     * @param trackId 音频id
     */
    public static void release(int trackId) {
        musicBuffer.del(keyHolder.setValue(trackId));
    }

    /**
     * 设置 BGM
     */
    public static void setBgmVolume(int volume) {
        bgmVolume = volume;
        ObjQueue queue = musicBuffer.getElements();
        // The stored volume keeps the unmuted value, so a later unmute restores it; only the
        // volume sent to the players becomes 0.
        volume = muted ? 0 : volume;
        for (int i = 0; i < queue.size(); i++) {
            Music entry = (Music) queue.get(i);
            if (entry.type == 1) {
                // 修改当前播放 Music 的音量
                entry.setVolume(volume);
            }
        }
    }

    /**
     * 设置音效音量
     */
    public static void setSfxVolume(int volume) {
        sfxVolume = volume;
        ObjQueue queue = musicBuffer.getElements();
        volume = muted ? 0 : volume;
        for (int i = 0; i < queue.size(); i++) {
            Music entry = (Music) queue.get(i);
            if (entry.type == 2) {
                entry.setVolume(volume);
            }
        }
    }

    /**
     * 设置静音
     */
    public static void setMuted(boolean muted) {
        Music.muted = muted;
        // Re-applying both stored volumes pushes either 0 or the saved level to every cached
        // track.
        setBgmVolume(bgmVolume);
        setSfxVolume(sfxVolume);
    }

    /**
     * 获得音乐
     * @param trackId 音频ID
     * @param type 音频类型
     * @return 音乐
     */
    public static Music acquire(int trackId, int type) {
        Music music = (Music) musicBuffer.get(keyHolder.setValue(trackId));
        if (music == null) {
            // Any exception during loading is printed and null is returned, so both play methods
            // check for null before using the result.
            try {
                if (AdaIO.resourceIsExist(Toolkit.transName(trackId, ".we"), false)) {
                    // 播放资源里面的音源
                    music = new Music(trackId, type);
                } else {
                    // 加载流式音源
                    music = new Music(trackId, type, true);
                }
                // 缓存化
                musicBuffer.put(music);
                // 给 GsMMC 应用内存大小
                GsMMC.applyMemory(music.memorySize);
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return null;
            }
        }
        music.lastUsedTick = GsManager.getFrameTick();
        return music;
    }

    /**
     * 播放背景音乐
     * @param code 背景音 Id
     * @see #playSfx(int)
     */
    public static void playBgm(int code) {
        Music music = acquire(code, 1);
        if (music == null) {
            return;
        }
        // Asking again for the track that is already current does not restart it; only its volume
        // is set again.
        if (music != current) {
            // 如果当前不是要播放的 Music, 则停止播放
            if (current != null) {
                current.stop();
            }
            // 再设成要播放的 Music
            current = music;
            current.play();
        }
        // 设置 Music 当前的音量
        music.setVolume(muted ? 0 : bgmVolume);
    }

    /**
     * 播放音效
     * @param trackId 音频id
     */
    public static void playSfx(int trackId) {
        // 该音效已在播放列表中, 则不再播放
        for (int i = 0; i < playingCount; i++) {
            // An effect is not replayed while its id is recorded. reset empties the list each
            // frame.
            if (playingIds[i] == trackId)
                return;
        }
        // 从缓存中获得音效 Music
        Music music = acquire(trackId, 2);
        if (music == null) {
            return;
        }
        // Once 16 ids are recorded, further effects still play but are not recorded, so they may
        // start again before the next reset.
        if (playingCount < playingIds.length) {
            playingIds[playingCount++] = trackId;
        }
        music.play();
        music.setVolume(muted ? 0 : sfxVolume);
    }

    /**
     * 计算该 Music 的 hash 值
     * @return hash值
     */
    @Override
    public int hashCode() {
        return trackId;
    }

    /**
     * Music 是否可以释放
     */
    @Override
    public boolean isDiscardable() {
        // The current background track is never evicted, even when its tick is stale.
        if (current == this)
            return false;
        return lastUsedTick < GsManager.getFrameTick();
    }

    /**
     * 比较 Music
     */
    @Override
    public boolean equals(Object object) {
        // Accepts either a Music or the NumObj lookup key; any other argument type throws
        // ClassCastException.
        int code = object instanceof Music ? ((Music) object).trackId : ((NumObj) object).value;
        return this.trackId == code;
    }

    /**
     * Music 是否已经暂停
     */
    public boolean isPaused() {
        // Outline tracks have no player and report their own flags; full tracks ask the SoundClip.
        return !streamed ? player.isPaused() : paused;
    }

    /**
     * Music 是否正在播放
     */
    public boolean isPlaying() {
        return !streamed ? player.isActive() : playing;
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (!streamed) {
            // Full tracks stop through syncPaused; outline tracks clear both flags so they read as
            // neither playing nor paused.
            player.syncPaused();
        } else {
            playing = false;
            paused = false;
        }
    }

    /**
     * 播放
     */
    public void play() {
        if (streamed) {
            playing = true;
            paused = false;
        } else {
            player.play();
        }
    }

    /**
     * 释放声音
     */
    @Override
    public void dispose() {
        if (player != null) {
            // Only full tracks own a SoundClip to destroy, but both kinds return their reported
            // size to GsMMC.
            SoundClip.destroy(player);
            player = null;
        }
        GsMMC.freeMemory(memorySize);
        memorySize = 0;
    }

    /**
     * 获得该音乐缓存的大小
     * @return 缓存大小
     */
    @Override
    public int getMemory() {
        return memorySize;
    }

    /**
     * 设置音量
     */
    public void setVolume(float volume) {
        // Outline tracks have no player, so their volume is not applied.
        if (!streamed) {
            player.setVolume(volume);
        }
    }

    /**
     * 暂停音乐, 设置 playing 和 paused 的状态
     */
    public void pause() {
        if (!streamed) {
            player.pause();
        } else {
            playing = false;
            paused = true;
        }
    }
}
