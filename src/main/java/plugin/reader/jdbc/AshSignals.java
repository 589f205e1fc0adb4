/*
 * Produces SQL text over an active session history table, with one result row per sample_time and
 * one column per data stream. The static signal table is expanded once by read(), which fills the
 * stream names, descriptions and column SQL in step, so entry i of the name list matches column i
 * after sample_time. The query methods join that column list with the table name, a time-window
 * clause holding bind placeholders and an instance filter. Call setTestName before setTableName,
 * setDefaultNvl before the first stream or column request, and setTarget before the first getSQL
 * call, because each value is copied into SQL text and cached.
 */
package plugin.reader.jdbc;

import java.util.ArrayList;

/**
 * Builds the ASH queries for a fixed set of wait event and computed signals.
 */

public class AshSignals implements SignalDef {
	/**
	 * Holds one table entry: a null or blank sql marks a wait event name that becomes a count
	 * column and an average column, while non-blank sql is used as the whole column expression.
	 */
	private static class Signal {
		public String name;
		public String nvl;
		public String sql;
		
		public Signal(String nameIn, String nvlIn, String sqlIn) {
			name = nameIn;
			nvl = nvlIn;
			sql = sqlIn;
		}
	}
	
	/**
	 * Array order fixes column order and stream order. For example, "log file sync" yields streams
	 * "log file sync_CNT" and "log file sync", while "MB_PGA" yields the single stream "MB_PGA".
	 */
	private static Signal[] signals = new Signal[] {
		new Signal("total count", null, "count(*)"),
		
		// --- Wait Classes
		
		// - commit turnaround time
		new Signal("log file sync", null, null),
		
		// - log file switch completion
		new Signal("log file switch completion", null, null),
		 
		
		// - single block read I/O response time
		new Signal("db file sequential read", null, null),
		
		// - Multi-block Read I/O Response Time
		new Signal("db file scattered read", null, null),
		
		// - single block read I/O response time
		new Signal("cell single block physical read", null, null),
			
		// - Multi-block Read I/O Response Time
		new Signal("cell multiblock physical read", null, null),
		
		// - Cursor Pin S Wait on X             
		new Signal("cursor: pin S wait on X", null, null),
		
		// - cursor: pin S
		new Signal("cursor: pin S", null, null),
		
		// - library cache: mutex X
		new Signal("library cache: mutex X", null, null),
			 
		// - library cache lock
		new Signal("library cache lock", null, null),
				
		// - library cache load lock
		new Signal("library cache load lock", null, null),
			
	    // - Log File Switch
		new Signal("log file switch (checkpoint incomplete)", null, null),			
		
		// - Buffer Busy Waits
		new Signal("buffer busy waits", null, null),			
		
		// - Free Buffer Waits
		new Signal("free buffer waits", null, null),			
		
		// - Read by other session
		new Signal("read by other session", null, null),			
		
		new Signal("Log archive I/O", null, null),			
		
		// - Average Redo Write Time
		new Signal("log file parallel write", null, null),			

		// - Time spent doing file metadata operations in ASM instance
		new Signal("ASM file metadata operation", null, null),			
		
        // - Time spent reading direct-path blocks
		new Signal("direct path read", null, null),		

		new Signal("direct path write", null, null),		

		new Signal("direct path write temp", null, null),		
		
		new Signal("db file parallel write", null, null),		
		
		// --- GC Events
		
		new Signal("gc cr block 2-way", null, null),		
		
		new Signal("gc cr block 3-way", null, null),		
		
		new Signal("gc cr block busy", null, null),	
		
		new Signal("gc current block 2-way", null, null),	
		
		new Signal("gc current block 3-way", null, null),		
		
		new Signal("gc current block busy", null, null),	
		
		new Signal("gc cr multi block request", null, null),	

		new Signal("gc cr grant 2-way", null, null),		
		
		new Signal("gc current grant busy", null, null),	
		
		new Signal("gc buffer busy acquire", null, null),	
		
		new Signal("gc buffer busy release", null, null),	
		
		// --- Average Control File I/O
		new Signal("kfk: async disk IO", null, null),		
		
		new Signal("control file sequential read", null, null),		
		
		new Signal("log file sequential read", null, null),
		
		new Signal("control file parallel write", null, null),

		// -- Serializations
		
		new Signal("enq: HW - contention", null, null),	

		new Signal("enq: US - contention", null, null),	

		new Signal("enq: TX - row lock contention", null, null),	
		
		new Signal("enq: CF - contention", null, null),	
		
		new Signal("enq: CR - block range reuse ckpt", null, null),	
		
		new Signal("enq: KO - fast object checkpoint", null, null),	
		
		new Signal("row cache lock", null, null),	

		// -- GES Latching
		
		new Signal("latch: cache buffers chains", null, null),	
		
		new Signal("latch: ges resource hash list", null, null),	
		
		new Signal("latch: gcs resource hash", null, null),	
		
		new Signal("ges lms sync during dynamic remastering and reconfig", null, null),	
		
		new Signal("ges enter server mode", null, null),	
		
		new Signal("gcs remote message", null, null),	
		
		new Signal("gcs resource directory to be unfrozen", null, null),	
		
		new Signal("ges LMON to get to FTDONE", null, null),	
		
		// -- Computed signals
		new Signal("ONCPU_CNT", null, "count(CASE WHEN a.event_id is null then 'X' END) "),
		new Signal("MBWRITES", null, "nvl(round(decode(SUM(DELTA_WRITE_IO_BYTES/(1024*1024)),0,0,SUM(DELTA_WRITE_IO_BYTES/(1024*1024))),1) ,0)"),
	
		new Signal("MB_READS", null, "nvl(round(decode(SUM(DELTA_READ_IO_BYTES/(1024*1024)),0,0,SUM(DELTA_READ_IO_BYTES/(1024*1024))),1) ,0) "),

		new Signal("MB_IC", null, "nvl(round(decode(SUM(DELTA_INTERCONNECT_IO_BYTES/(1024*1024)),0,0,SUM(DELTA_INTERCONNECT_IO_BYTES/(1024*1024))),1) ,0) "),

		new Signal("MB_PGA", null, "nvl(round(decode(sum(PGA_ALLOCATED/(1024*1024)),0,0,sum(PGA_ALLOCATED/(1024*1024))),1) ,0) "),

		new Signal("MB_TEMP", null, "nvl(round(decode(sum(TEMP_SPACE_ALLOCATED/(1024*1024)),0,0,sum(TEMP_SPACE_ALLOCATED/(1024*1024))),1) ,0) "),

		new Signal("READS", null, "nvl(decode(sum(DELTA_READ_IO_REQUESTS),0,0,sum(DELTA_READ_IO_REQUESTS)) ,0) "),

		new Signal("WRITES", null, "nvl(decode(sum( DELTA_WRITE_IO_REQUESTS),0,0,sum( DELTA_WRITE_IO_REQUESTS)) ,0) "),

		new Signal("CPU_TIME", null, "nvl(decode(sum(TM_DELTA_CPU_TIME),0,0,sum(TM_DELTA_CPU_TIME)),0) "),
		
	};

	/**
	 * Each column piece starts with a comma, so the whole buffer can follow "SELECT sample_time"
	 * directly.
	 */
	private StringBuffer sql = null;

	private ArrayList<String> dStreamName = new ArrayList<String>();
	private ArrayList<String> dStreamDesc = new ArrayList<String>();

	/**
	 * Used as the average fallback for each entry whose own nvl is blank, which is every shown
	 * entry. It is pasted into SQL text, so it must hold a SQL expression.
	 */
	private String defaultNvl;
	
	/**
	 * Stops read() from running again, since read() appends to the lists and never clears them.
	 */
	private boolean readDone = false;
	private String target = null;
	private String tableName;
	private String testName; 
	/**
	 * The two placeholders take the start and stop sample times; setTableName may append a test
	 * filter to this clause.
	 */
	private String whereClauseOffline = " sample_time between ? and ? ";

	/**
	 * A null value means not yet built. Once built it is kept, so later changes to the target or
	 * table do not affect it.
	 */
	private String whereInstClause = null;
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// For example, O'Hara becomes O''Hara; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	public void setDefaultNvl(String defNvl) {
		defaultNvl = defNvl;
	}
	
	@Override
	public boolean isLastRowValid() {
		return false;
	}
	
	@Override
	public boolean kpiEnabled() {
		return false;
	}

	@Override
	public void setTarget(String targetList) {		
		// Example: "db1,db2" becomes 'db1','db2' for use in an IN list. Spaces around names are
		// kept, so "db1, db2" gives ' db2'.
		String[] targets = targetList.split(",");
		StringBuilder buf = new StringBuilder();
		for (String tgt: targets) {
			if (buf.length() != 0) 
				buf.append(",");
			buf.append("'").append(escapeSql(tgt)).append("'");
		}
		target = buf.toString();
	}
	
	public void setTableName(String name) {
		tableName = name;
		
		// Only this table gets the test filter. testName is read at this point, so setTestName
		// must be called first.
		if (tableName.trim().equals("sys.ashdumps")) 				
			whereClauseOffline += " and testid in (select testid from sys.test where testName like '%" + escapeSql(testName) + "%') ";
		
	}
	
	private void setWhereInstClause() {
		if (whereInstClause != null)
			return;
		
		// No instance filter is built when no target is given or when the table is
		// v$active_session_history.
		if (target == null || target.length() == 0 || tableName.equals("v$active_session_history")) {
			whereInstClause = "";
		}
		else {
			// The column that links a row to gv$instance differs by table: instance_number here,
			// instid for the other tables.
			if (tableName.equals("dba_hist_active_sess_history"))
				whereInstClause = " and a.instance_number = i.inst_id and i.instance_name in (" + target + ") ";
			else 
				whereInstClause = " and a.instid = i.inst_id and i.instance_name in (" + target + ") ";
		}
	}
	
	
	public void setTestName(String name) {
	    testName = name;
	
	}
	@Override
	public ArrayList<String> getDataStreamNames() {
		if (!readDone) 
			read();

		return dStreamName;
	}
	
	@Override
	public ArrayList<String> getDataStreamDescs() {
		if (!readDone)
			read();

		return dStreamDesc;
	}

	@Override
	public String getSQLNumRows() {
		setWhereInstClause();
	  
		// Counts distinct sample times under the same window and filter, which matches the number
		// of rows the offline getSQLQuery returns because that query groups by sample_time.
		return "select count(distinct sample_time) from " + tableName + " a, gv$instance i"
				+ " where " + whereClauseOffline + whereInstClause;
	}
	
	@Override
	public String getSQLStartTime() {
		setWhereInstClause();
		
		return "select min(sample_time) from " + tableName + " a, gv$instance i" 
				+ " where " + whereClauseOffline + whereInstClause;
	}
	
	@Override
	public String getSQLStopTime() {
		setWhereInstClause();
		
		return "select max(sample_time) from " + tableName + " a, gv$instance i" 
				+ " where " + whereClauseOffline + whereInstClause;
		
	}
	

	/**
	 * Builds the per-sample_time query over all signal columns, filtered
	 * by the online or offline time window and the instance clause.
	 */
	@Override
	public String getSQLQuery(boolean online) {
		
		String whereClause; 
		// Online mode binds one value, the last sample time already read. Offline mode binds the
		// start and stop times, plus any test filter added by setTableName.
		if (online)
			whereClause = " and sample_time > ? ";
		else
			whereClause = " and " + whereClauseOffline;

		setWhereInstClause();
		
		// gv$instance appears in the FROM list only when there is an instance filter. The (+)
		// outer join keeps samples with no matching event, so e.name is null for them; ONCPU_CNT
		// counts those rows and the per-event CASE expressions skip them.
		String sqlStmt = "SELECT sample_time " + getSQLColumns()
				+ "from " + tableName + " a, " + (whereInstClause.length() == 0 ? "" : "gv$instance i, ") + "sys.v_$event_name e "
				+ "where a.event_id=e.event_id(+) "
				+ whereClause + whereInstClause
				+ "group by sample_time order by sample_time ";

		return sqlStmt;
	}
	
	public String getSQLColumns() {
		if (!readDone) 
			read();

		return sql.toString();
	}

	private void read() {
		
		// Only a fresh buffer is created here; the name lists keep their contents, which is why
		// the readDone guard matters.
		sql = new StringBuffer();
		
		for (Signal sig: signals) {
			String name = sig.name;
			String desc = sig.name;
			String nvl  = sig.nvl;
			String colsql  = sig.sql;

			// An entry-level nvl that is null, empty or a single space falls back to defaultNvl.
			if (nvl == null || nvl.length() == 0 || nvl.equals(" "))
				nvl = defaultNvl;
			
			// Each wait event adds two streams in this order. For "buffer busy waits", the first
			// is "buffer busy waits_CNT", counting samples in that event. The second is "buffer
			// busy waits", the average time_waited rounded to 4 places, with nvl used when the
			// group has no such sample.
			if (colsql == null || colsql.length() == 0 || colsql.equals(" ")) {

				// build the count and average sql for the wait event
				dStreamName.add(name + "_CNT");
				dStreamDesc.add(desc + " CNT");
				sql.append(",count(CASE WHEN name like '" 
						+ desc + "' THEN time_waited ELSE null END)\n ");

				dStreamName.add(name);
				dStreamDesc.add(desc);
				sql.append(",round(nvl(avg(CASE WHEN name like '" + desc + "' THEN time_waited ELSE null END)," 
						+ nvl + "),4)\n");
				
				
			} else {
				// there is a colExpr specified directly
				// (computed signal)... just add
				dStreamName.add(name);
				dStreamDesc.add(desc);
				// A computed expression is added exactly as written, as a single column.
				sql.append("," + colsql + "\n");				
			}
		}
		
		readDone = true;
	}
}
