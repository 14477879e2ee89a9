/*
 * Queues per-slot input entries in four ring buffers and steps each slot through states 0, 1 and
 * 2, alongside a table of boolean flags. pushSlot appends 3-int entries (type, x, y), and
 * advanceSlots consumes at most one entry per slot per call, storing the latest coordinates.
 * getSlotState, releaseSlot and getDefaultState read the slotActive markers set by advanceSlots
 * and releaseSlot. pushSlot, advanceSlots, setFlag and clearSlots are synchronized on the class.
 */
package engine;

public final class TextureSlots
{
	public static int firstFlag;
	public static boolean[] flags = new boolean[286];
	/**
	 * Indexes wrap modulo 123, so each ring holds 41 three-int entries.
	 */
	public static int[][] slots = new int[4][126];
	public static int[] slotState = new int[4];
	/**
	 * slotCursor counts ints read and slotLimit ints written, both in steps of 3 until clearSlots
	 * zeroes them; cursor below limit means unread entries remain.
	 */
	public static int[] slotCursor = new int[4];
	public static int[] slotLimit = new int[4];
	public static int[] slotValueX = new int[4];
	public static int[] slotValueY = new int[4];
	public static int[] slotPrevX = new int[4];
	public static int[] slotPrevY = new int[4];
	/**
	 * Marker per slot: 1 after a type-1 entry starts the slot, 2 after releaseSlot, and 0 after a
	 * type-0 entry or clearSlots.
	 */
	public static int[] slotActive = new int[4];
	public static int activeSlot = -1;

	public static synchronized void pushSlot(int slot, int value, int state, int count)
	{
		// Slots 4 and above are ignored.
		if (slot >= 4)
			return;
		int[] buffer = slots[slot];
		int index = slotCursor[slot];
		int limit = slotLimit[slot];
		// Overwrite the last pending entry when it has the same type
		if (index < limit)
		{
			// With unread entries, a push of the same type replaces the latest entry's values, so
			// two type-2 pushes before the next advance leave only the newer one.
			index = (limit - 3) % (buffer.length - 3);
			if (buffer[index] == count)
			{
				buffer[index + 1] = value;
				buffer[index + 2] = state;
				return;
			}
		}
		limit = slotLimit[slot];
		// Otherwise a new entry is written at the next position; for example, limit 123 wraps to
		// index 0.
		index = limit % (buffer.length - 3);
		slotLimit[slot] = limit + 3;
		buffer[index] = count;
		buffer[index + 1] = value;
		buffer[index + 2] = state;
	}

	public static void resetSlots()
	{
		clearSlots(-1);
	}

	public static boolean isFlagSet(int flag)
	{
		return flags[flag];
	}

	public static int getSlotState(int slot)
	{
		if (slot < 0)
		{
			// A negative slot asks for the active one: the first slot with marker 1 is cached in
			// activeSlot, and 0 is returned when there is none.
			if (activeSlot < 0 && (activeSlot = findSlot(1)) < 0)
				return 0;
			return slotState[activeSlot];
		}
		return slotState[slot];
	}

	public static int getSlotX(int slot)
	{
		return slotValueX[slot];
	}

	public static int getSlotY(int slot)
	{
		return slotValueY[slot];
	}

	public static int releaseSlot()
	{
		// Needs activeSlot set; at -1 the array index is out of range and throws.
		int slot = activeSlot;
		activeSlot = -1;
		slotActive[slot] = 2;
		return slot;
	}

	public static int findSlot(int count)
	{
		// Returns the lowest slot whose marker equals the argument, or -1.
		for (int slot = 0; slot < slotActive.length; slot++)
			if (slotActive[slot] == count)
				return slot;
		return -1;
	}

	public static int firstSetFlag()
	{
		// -1 marks the cache stale: the lowest set flag is found again, or 0 when none is set.
		if (firstFlag == -1)
		{
			firstFlag = 0;
			for (int flag = 0; flag < flags.length; flag++)
				if (flags[flag])
				{
					firstFlag = flag;
					break;
				}
		}
		return firstFlag;
	}

	public static int getSlotX0()
	{
		return slotValueX[0];
	}

	public static int getSlotY0()
	{
		return slotValueY[0];
	}

	public static int getDefaultState()
	{
		// Any released slot (marker 2) makes the default state 0.
		if (findSlot(2) >= 0)
			return 0;
		return slotState[0];
	}

	public static synchronized void setFlag(int flag, boolean value)
	{
		// A set flag is cached directly, so firstSetFlag returns the most recently set flag until
		// a clear forces a rescan.
		firstFlag = value ? flag : -1;
		flags[flag] = value;
	}

	public static synchronized void clearSlots(int slot)
	{
		// -1 resets all four slots and any other value only that slot; flags and activeSlot are
		// cleared either way.
		for (int index = 0; index < 4; index++)
			if (slot == -1 || slot == index)
			{
				slotActive[index] = 0;
				slotState[index] = 0;
				slotCursor[index] = 0;
				slotLimit[index] = 0;
			}
		activeSlot = -1;
		for (int index = 0; index < flags.length; index++)
			flags[index] = false;
		firstFlag = 0;
	}

	public static synchronized void advanceSlots()
	{
		for (int slot = 0; slot < 4; slot++)
		{
			int index = slotCursor[slot];
			if (index >= slotLimit[slot])
				continue;
			int[] buffer = slots[slot];
			index %= buffer.length - 3;
			slotCursor[slot] += 3;
			int count = buffer[index];
			int x = buffer[index + 1];
			int y = buffer[index + 2];
			slotValueX[slot] = x;
			slotValueY[slot] = y;
			// Type 2 in state 1 moves to state 2 once either coordinate is 15 or more from the
			// start point, for example from (100,100) to (100,116).
			if (count == 2 && slotState[slot] == 1)
			{
				if (Math.abs(slotPrevX[slot] - x) >= 15
					|| Math.abs(slotPrevY[slot] - y) >= 15)
					slotState[slot] = 2;
				continue;
			}
			// Type 0 ends any nonzero state and drops the slot's active marker.
			if (count == 0 && slotState[slot] != 0)
			{
				slotState[slot] = 0;
				if (activeSlot == slot)
					activeSlot = -1;
				slotActive[slot] = 0;
				continue;
			}
			// Type 1 from state 0 starts the slot and records the start point. Other type and
			// state pairs only update the coordinates.
			if (count == 1 && slotState[slot] == 0)
			{
				slotActive[slot] = 1;
				slotState[slot] = 1;
				slotPrevX[slot] = x;
				slotPrevY[slot] = y;
			}
		}
	}
}
