package npc.sdk.crasher.db;

/**
 * One crash or caught exception, as made by CommitUtil.makeRecord and kept in CrashDB.
 */
public class Record {
	/** "10" for a crash sent as "submit", "11" for an exception. */
	public String tag;
	public int errCode;
	public String name;
	public String data;
	public String roleId;
	/** Seconds since the epoch. */
	public long time;
	/** JSON of what was collected at the time: activity, device state, threads, log. */
	public String state;

	public String getTAG() {
		return tag;
	}
}
