package engine;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;
import common.StringTable;
import common.Toolkit;

import core.NumObj;
import core.ObjVector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Loads one table resource into memory and is cached in a shared MemoryBuffer under its tableId. A
 * resource holds a string pool, one type list per group, pairs of offsets, the raw record bytes,
 * and optionally three id-mapping arrays.
 */
final public class DataTable implements MemoryC {
    /**
     * The cache finds tables by probing with lookupKey, which equals() treats like a DataTable of
     * the same id.
     */
    public static MemoryBuffer memory;
    /**
     * These are ring pools used when allocate is false. A slot is handed out again after 512 calls
     * (64 for auxPool), so callers must copy or finish with the object before then.
     */
    public static ScriptObj[] objPool;
    public static int objPoolIndex;
    public static ScriptObj[] auxPool;
    public static int auxPoolIndex;
    /**
     * This is scratch space shared by all tables, so a table can have at most 64 groups.
     */
    public static short[] groupSizes;
    public static NumObj lookupKey;
    public String[] strings;
    public int memoryBytes;
    public short[][] groups;
    public int[] offsets;
    public byte[] data;
    public int recordCount;
    public int[] baseIds;
    public int[] strides;
    public int[] baseIndexes;
    public ByteArrayInputStream byteStream;
    public DataInputStream dataStream;
    public int tableId;

    public static void releaseBuffers() {
        DataTable.memory.freeAll();
    }

    /**
     * Wraps to slot 0 after the last slot. The object returned still holds whatever the previous
     * user left in it.
     */
    public static ScriptObj nextAuxObject() {
        final int index = DataTable.auxPoolIndex++;
        if (DataTable.auxPoolIndex == DataTable.auxPool.length) {
            DataTable.auxPoolIndex = 0;
        }
        return DataTable.auxPool[index];
    }

    public static ScriptObj nextObject() {
        final int index = DataTable.objPoolIndex++;
        if (DataTable.objPoolIndex == DataTable.objPool.length) {
            DataTable.objPoolIndex = 0;
        }
        return DataTable.objPool[index];
    }

    /**
     * Every count is read before its array. Any read or parse failure is reported as
     * EngineException naming the table.
     */
    public DataTable(final int tableId) {
        DataInputStream dataInputStream = null;
        try {
            final String transName = Toolkit.transName(tableId, ".te");
            dataInputStream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(transName)));
            this.strings = new String[dataInputStream.readInt()];
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = StringTable.translate(this.readString(dataInputStream));
                // This is an estimate of string memory: 2 bytes per char plus 64 bytes overhead. A
                // 10-char string counts as 84 bytes.
                this.memoryBytes += this.strings[i].length() * 2 + 64;
            }
            this.groups = new short[dataInputStream.readInt()][];
            for (int n = 0; n < this.groups.length; ++n) {
                final short count = dataInputStream.readShort();
                final short[] groups = new short[count];
                this.memoryBytes += count * 2 + 16;
                for (int j = 0; j < count; ++j) {
                    groups[j] = dataInputStream.readShort();
                }
                this.groups[n] = groups;
            }
            this.offsets = new int[dataInputStream.readInt()];
            this.memoryBytes += this.offsets.length * 4;
            for (int k = 0; k < this.offsets.length; ++k) {
                this.offsets[k] = dataInputStream.readInt();
            }
            this.data = new byte[dataInputStream.readInt()];
            this.memoryBytes += this.data.length;
            dataInputStream.readFully(this.data);
            // Offsets are stored in pairs. Loading reads the odd entry offsets[item * 2 - 1] as
            // the record's byte position, so items run from 1 and item 3 reads offsets[5].
            this.recordCount = this.offsets.length / 2;
            // The three id-mapping arrays are optional. Without them, toRecordIndex cannot be
            // used.
            if (dataInputStream.available() > 0) {
                this.baseIds = this.readIntArray(dataInputStream);
                this.strides = this.readIntArray(dataInputStream);
                this.baseIndexes = this.readIntArray(dataInputStream);
            }
            this.byteStream = new ByteArrayInputStream(this.data);
            this.dataStream = new DataInputStream(this.byteStream);
            dataInputStream.close();
            this.tableId = tableId;
            GsMMC.applyMemory(this.memoryBytes);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load table " + tableId);
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    /**
     * Reads only the groups listed in groupIds. With allocate false, the result comes from auxPool
     * and is overwritten later.
     */
    public static ScriptObj loadItem(final int tableId, final int item, final ObjVector groupIds, final boolean allocate) {
        final ScriptObj scriptObj = allocate ? new ScriptObj() : nextAuxObject();
        final DataTable table = getTable(tableId);
        try {
            table.loadFiltered(item, scriptObj.getAry(), groupIds, allocate);
            return scriptObj;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load item " + tableId + ":" + item);
        }
    }

    @Override
    public void dispose() {
        this.strings = null;
        this.groups = null;
        this.offsets = null;
        this.data = null;
        this.baseIds = null;
        this.strides = null;
        this.baseIndexes = null;
        this.byteStream = null;
        this.dataStream = null;
        GsMMC.freeMemory(this.memoryBytes);
        this.memoryBytes = 0;
    }

    @Override
    public int getMemory() {
        return this.memoryBytes;
    }

    @Override
    public boolean isDiscardable() {
        return true;
    }

    @Override
    public int hashCode() {
        return this.tableId;
    }

    @Override
    public boolean equals(final Object o) {
        // Also accepts a NumObj so the cache can be probed by id alone. Any other non-DataTable
        // argument fails the cast.
        return this.tableId == ((o instanceof DataTable) ? ((DataTable) o).tableId : ((NumObj) o).value);
    }

    /**
     * Maps an id to a record index through evenly spaced segments. For example, baseId 1000,
     * stride 10 and baseIndex 5 map id 1030 to 5 + 3 = 8.
     */
    public int toRecordIndex(final int id) {
        final int index = this.findBaseIndex(id);
        final int baseId = this.baseIds[index];
        final int stride = this.strides[index];
        final int recordIndex = this.baseIndexes[index] + (id - baseId) / stride;
        // An id that runs past the next segment's first record, or past recordCount in the last
        // segment, is rejected.
        if (index < this.baseIndexes.length - 1) {
            if (recordIndex >= this.baseIndexes[index + 1]) {
                throw new RuntimeException("invalid cid:" + id);
            }
        } else if (recordIndex > this.recordCount) {
            throw new RuntimeException("invalid cid:" + id);
        }
        return recordIndex;
    }

    public static int getCount(final int tableId) {
        return getTable(tableId).getRecordCount();
    }

    public static DataTable getTable(final int tableId) {
        DataTable table;
        // lookupKey is shared, so each lookup overwrites it.
        if ((table = (DataTable) DataTable.memory.get(DataTable.lookupKey.setValue(tableId))) == null) {
            DataTable.memory.put(table = new DataTable(tableId));
        }
        return table;
    }

    public final String readString(final DataInputStream dataInputStream) {
        try {
            // The string is a short length followed by that many UTF-16 chars.
            final char[] array = new char[dataInputStream.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readChar();
            }
            return String.valueOf(array);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static ScriptObj loadItem(final int tableId, final int item, final boolean allocate) {
        final ScriptObj scriptObj = allocate ? new ScriptObj() : nextAuxObject();
        final DataTable table = getTable(tableId);
        try {
            table.loadBlock(item, scriptObj.getAry(), allocate);
            return scriptObj;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load item " + tableId + ":" + item);
        }
    }

    /**
     * Appends one value of the given type code and returns the number of bytes it consumed. Code 0
     * is a short index into strings. Unknown codes append a cleared object and consume nothing.
     */
    public final int readValue(final int type, final ObjVector values, final boolean allocate) {
        try {
            final ScriptObj scriptObj = allocate ? new ScriptObj() : nextObject();
            switch (type) {
                case 4: {
                    scriptObj.setNum(this.dataStream.readByte());
                    values.append(scriptObj);
                    return 1;
                }
                case 3: {
                    scriptObj.setNum(this.dataStream.readShort());
                    values.append(scriptObj);
                    return 2;
                }
                case 2: {
                    scriptObj.setNum(this.dataStream.readInt());
                    values.append(scriptObj);
                    return 4;
                }
                case 1: {
                    scriptObj.setDec(this.dataStream.readFloat());
                    values.append(scriptObj);
                    return 4;
                }
                case 0: {
                    scriptObj.setStr(this.strings[this.dataStream.readShort()]);
                    values.append(scriptObj);
                    return 2;
                }
                default: {
                    scriptObj.clear();
                    values.append(scriptObj);
                    return 0;
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static int getRecordIndex(final int tableId, final int id) {
        final DataTable table = getTable(tableId);
        try {
            return table.toRecordIndex(id);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load cid " + tableId + ":" + id);
        }
    }

    public void loadFiltered(final int item, final ObjVector rows, final ObjVector groupIds, final boolean allocate) {
        try {
            // This relies on the stream sitting at position 0 of data, which the reset() at the
            // end restores.
            this.dataStream.skipBytes(this.offsets[item * 2 - 1]);
            rows.clear();
            for (int i = 0; i < this.groups.length; ++i) {
                DataTable.groupSizes[i] = this.dataStream.readShort();
            }
            // groupIds must be ascending, without duplicates and not empty. Groups after its last
            // entry are never read.
            final int num = ((ScriptObj) groupIds.get(groupIds.size() - 1)).getNum();
            int selected = 0;
            for (int group = 0; group <= num; ++group) {
                if (((ScriptObj) groupIds.get(selected)).getNum() == group) {
                    final ScriptObj scriptObj = allocate ? new ScriptObj() : nextAuxObject();
                    final ObjVector ary = scriptObj.getAry();
                    ary.clear();
                    final short[] types = this.groups[group];
                    int read = 0;
                    // The group's type list repeats until the group's byte size is used up, so one
                    // group can hold several rows. With types {int, short}, each pass reads 6
                    // bytes, and a size of 12 gives 4 values.
                    while (read < DataTable.groupSizes[group]) {
                        for (int j = 0; j < types.length; ++j) {
                            read += this.readValue(types[j], ary, allocate);
                        }
                    }
                    rows.append(scriptObj);
                    ++selected;
                } else {
                    // Unselected groups are stepped over using their stored byte size.
                    this.dataStream.skipBytes(DataTable.groupSizes[group]);
                }
            }
            // ByteArrayInputStream resets to its mark, which is position 0 here, so the next
            // skipBytes counts from the start of data.
            this.dataStream.reset();
        } catch (Throwable ex) {
            this.byteStream.reset();
            throw sneakyThrow(ex);
        }
    }

    /**
     * Like loadFiltered but reads every group in order.
     */
    public void loadBlock(final int item, final ObjVector rows, final boolean allocate) {
        try {
            this.dataStream.skipBytes(this.offsets[item * 2 - 1]);
            rows.clear();
            for (int i = 0; i < this.groups.length; ++i) {
                DataTable.groupSizes[i] = this.dataStream.readShort();
            }
            for (int j = 0; j < this.groups.length; ++j) {
                final ScriptObj scriptObj = allocate ? new ScriptObj() : nextAuxObject();
                final ObjVector ary = scriptObj.getAry();
                ary.clear();
                final short[] types = this.groups[j];
                int read = 0;
                while (read < DataTable.groupSizes[j]) {
                    for (int k = 0; k < types.length; ++k) {
                        read += this.readValue(types[k], ary, allocate);
                    }
                }
                rows.append(scriptObj);
            }
            this.dataStream.reset();
        } catch (Throwable ex) {
            this.byteStream.reset();
            throw sneakyThrow(ex);
        }
    }

    /**
     * Binary search over ascending baseIds. It returns the index of the largest baseId that is at
     * most id, or -1 when id is below baseIds[0]. For [10,20,30], id 25 gives 1 and id 35 gives 2.
     */
    public int findBaseIndex(final int id) {
        int high = this.baseIds.length - 1;
        int low = 0;
        int mid = high / 2;
        while (true) {
            final int baseId = this.baseIds[mid];
            if (id > baseId) {
                if ((low = mid + 1) > high) {
                    break;
                }
            } else {
                if (id >= baseId) {
                    return mid;
                }
                if (low > --mid) {
                    return --low;
                }
                high = mid;
            }
            mid = (high + low) / 2;
        }
        return mid;
    }

    public final int[] readIntArray(final DataInputStream dataInputStream) {
        try {
            final int[] array = new int[dataInputStream.readInt()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
            // The reading loop runs before memoryBytes grows, so a failed read leaves the estimate
            // unchanged.
            this.memoryBytes += array.length * 4;
            return array;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        GsMMC.appendBuffer(DataTable.memory = new MemoryBuffer("table", 2097152, 4194304));
        DataTable.objPool = new ScriptObj[512];
        DataTable.objPoolIndex = 0;
        for (int i = 0; i < DataTable.objPool.length; ++i) {
            DataTable.objPool[i] = new ScriptObj();
        }
        DataTable.auxPool = new ScriptObj[64];
        DataTable.auxPoolIndex = 0;
        for (int j = 0; j < DataTable.auxPool.length; ++j) {
            DataTable.auxPool[j] = new ScriptObj();
        }
        DataTable.groupSizes = new short[64];
        DataTable.lookupKey = new NumObj(0);
    }
}
