/*
 * Builds the SQL text that reads operating-system samples for chosen hosts out of the CHM tables.
 * setTarget turns a comma-separated host list into a hostname IN clause kept in a static field,
 * and every SQL getter splices that clause in when it is called, so setTarget must run first. The
 * row-count, start-time and stop-time queries bound a time window. getSQLQuery joins per-host,
 * per-sample aggregates from the device, NIC, filesystem, process, protocol and system tables into
 * one row per sample, with value columns in the same order as the stream names.
 */
package plugin.reader.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class OS_Signals implements SignalDef
{
    private static final Logger logger = Logger.getLogger(OS_Signals.class.getName());
    private static final int scrfosmioCONTROLLER     = 0x00000001;  /* Controller level stats  */
    private static final int scrfosmioDISK           = 0x00000002;  /* Disk level stats        */
    private static final int scrfosmioPARTITION      = 0x00000004;  /* Partition level stats   */
    private static final int scrfosmioVOTING_ONLINE  = 0x00000008;  /* CRS voting device for ONLINE files */
    private static final int scrfosmioVOTING_OFFLINE = 0x00000010;  /* CRS voting device for OFFLINE files */
    private static final int scrfosmioOCRDSK          = 0x00000020;  /* OCR device */
    private static final int scrfosmioASMDSK         = 0x00000040;  /* ASM disk */
    private static final int scrfosmioDBFDSK         = 0x00000080;  /* Database file disk */
    private static final int scrfosmioSWAP           = 0x00000100;  /* Swap disk */
    private static final int scrfosmioIOUNKNOWN      = 0x00000200;  /* NA */
    private static final int scrfosmioINVALID        = 0x00000400;  /* NA */
    private static final int scrfosmioSYS            = 0x00000800;  /* System disk */
    
    /**
     * Host filter shared by every instance because it is static; it stays empty until setTarget
     * runs, and later calls to setTarget replace it for all of them.
     */
    private static String targetNodeClause = "";
    /**
     * Each name lines up by position with a value column that getSQLQuery selects after
     * sampletime. For example, NUM_ACTIVE_PROCS pairs with NUM_PROCSONCPU+CPUQUEUELEN, PHYSMEMFREE
     * pairs with free memory plus cache, and OTHER_DEV_THROUGHPUT pairs with OTHER_THROUGHPUT. Any
     * column added to or moved in the query must be matched here.
     */
    private static ArrayList<String> dStreamName = new ArrayList<String> (
            Arrays.asList(  
                    "NUM_CPUS"
                    ,"CPUQUEUELEN"
                    ,"CPUSYSTEMPERCENT"
                    ,"CPUUSAGEPERCENT"
                    ,"CPUUSERPERCENT"
                    ,"CPUIOWAITPERCENT"
                    ,"DISK_BYTESREAD_PERSEC"
                    ,"DISK_BYTESWRITE_PERSEC"
                    ,"DISK_NUMIOS_PERSEC"
                    ,"NET_BYTESRECV_PERSEC"
                    ,"NET_BYTESSENT_PERSEC"
                    ,"NUM_OPENFD"
                    ,"NUM_PROCS"
                    ,"NUM_ACTIVE_PROCS"
                    ,"NUM_RTPROCESS"
                    ,"PAGESIN"
                    ,"PAGESOUT"
                    ,"PHYSMEMFREE"
                    ,"MCACHE"
                    ,"SWAPFREE"
                    ,"SWAPIN"
                    ,"SWAPOUT"
                    ,"OTHER_BYTES_READ_PERSEC"
                    ,"OTHER_BYTES_WRITE_PERSEC"
                    ,"OTHER_DEV_THROUGHPUT"
                    ,"ASM_DB_BYTES_READ_PERSEC"
                    ,"ASM_DB_BYTES_WRITE_PERSEC"
                    ,"ASM_DB_LATENCY"
                    ,"ASM_DB_QUEUE_LEN"
                    ,"ASM_DB_UTILIZATION"
                    ,"ASM_DB_THROUGHPUT"
                    ,"ASM_DB_SERVICETIME"
                    ,"ASM_DB_TOTALWAITTIME"
                    ,"ASM_DB_NUM_DISK"
                    ,"SWAP_DEV_TOTALWAITTIME"
                    ,"VOTEDISK_THROUGHPUT"
                    ,"VOTEDISK_TOTALWAITTIME"
                    ,"VOTEDISK_LATENCY"
                    ,"VOTEDISK_SERVICETIME"
                    ,"VOTEDISK_NUM_DISK"
                    ,"PRIV_BYTES_IN_PERSEC"
                    ,"PRIV_BYTES_OUT_PERSEC"
                    ,"PRIV_TOTAL_ERRORS"
                    ,"PRIV_PKTS_DISCARDED"
                    ,"PUB_BYTES_IN_PERSEC"
                    ,"PUB_BYTES_OUT_PERSEC"
                    ,"PUB_TOTAL_ERRORS"
                    ,"OH_AVAILABLE_SPACE"
                    ,"OH_FREE_RESOURCE_PERCENTAGE"
                    ,"ROOT_TOTAL_SPACE"
                    ,"ROOT_AVAILABLE_SPACE"
                    ,"PRIV_IN_UDP_ERRS"
                    ,"IP_FRAG_REAS_ERRORS"
                    ,"PRIV_EFFECTIVE_BANDWIDTH"
                    ,"PRIV_NET_UTILIZATION"
                    ,"PUB_EFFECTIVE_BANDWIDTH"
                    ,"PUB_NET_UTILIZATION"
                    ,"OCSSD_CPU_UTILIZATION"
                    ,"PHYSMEM_UTILIZATION"
                    ,"PHYSMEM_CHANGE_RATE"
                    ,"PHYSMEM_TIME_LEFT"
                    
            )
           );
    
    @Override
    public void setTarget(String targetList)
    {
        
        // Targets are not trimmed, so "a, b" keeps the leading space and yields 'a',' b', which
        // only matches a hostname that really starts with a space. A null list throws here.
        String[] targets = targetList.split(",");
        StringBuilder buf = new StringBuilder();
        for(String tgt : targets)
        {
            // A comma goes before every target except the first, so "n1,n2" becomes 'n1','n2'.
            if(buf.length() != 0) buf.append(",");
            // quotes inside a target are doubled so each target stays a single string literal
            buf.append("'").append(tgt.replace("'", "''")).append("'");
        }
        
        String targetNodes = buf.toString();
        // The clause starts with the sd alias, so any query that splices it in must name its
        // system table sd.
        if(targetNodes != null && (!targetNodes.isEmpty())) targetNodeClause = " sd.hostname in (" + targetNodes + ") ";
    }
    
    @Override
    public ArrayList<String> getDataStreamNames()
    {
        // The list returned is the shared static list itself, so a caller that changes it changes
        // the names for every instance.
        return dStreamName;
    }
    
    @Override
    public ArrayList<String> getDataStreamDescs()
    {
        return dStreamName;
    }

    @Override
    public String getSQLNumRows()
    {
        // Takes two bind values, the window start and end. It counts system samples for the target
        // hosts that fall in that window.
        return "select count(*) from CHM.CHMOS_SYSTEM_DATA sd "
                + " where sampletime between ? and ? AND " + targetNodeClause;
    }

    @Override
    public String getSQLStartTime()
    {
        // Uses the same two binds and host filter as getSQLNumRows and returns the earliest sample
        // time in the window.
        return "select min(sampletime) from CHM.CHMOS_SYSTEM_DATA sd "
                + " where sampletime between ? and ? AND " + targetNodeClause;
    }

    @Override
    public String getSQLStopTime()
    {
        // Uses the same two binds and host filter and returns the latest sample time in the
        // window.
        return "select max(sampletime) from CHM.CHMOS_SYSTEM_DATA sd "
                + " where sampletime between ? and ? AND " + targetNodeClause;
    }

    @Override
    public String getSQLQuery(boolean online)
    {
        String sampletimeClause ;
        
        // Online mode binds one value and reads everything newer than it. Offline mode binds a
        // start and an end. Callers must supply the matching number of parameters.
        if(online)
            sampletimeClause =  "sd.sampletime > ? " ;
        else
            sampletimeClause =  "sd.sampletime between ? and ? " ;
            
        // Each mask is tested with bitand(disk_type, m) = m, so every bit in the mask must be set.
        // For example, disk_type 66 (ASM plus disk) counts as an ASM disk, but 64 on its own does
        // not.
        int typeAsmDisk      = scrfosmioASMDSK|scrfosmioDISK;              // 66
        int typeSwapDisk     = scrfosmioSWAP|scrfosmioDISK;                // 258
        int typeVoteDisk     = scrfosmioVOTING_ONLINE|scrfosmioDISK;       // 10
        int typePartition    = scrfosmioPARTITION;                         // 4

        
        // db rolls device rows up per host and sample time. The ASM, swap and voting figures count
        // only devices with UTILIZATION > 0, while the disk counts include idle devices. OTHER_
        // figures need the partition bit and none of the ASM, disk, swap or online-voting bits,
        // because bitand with 66, 258 and 10 must each be 0. For example, disk_type 4 qualifies,
        // but 6 fails because bit 2 shows up in the bitand with 66. NVL makes any host or sample
        // with no matching device report 0 instead of null.
        String sql =
                
    "WITH db AS \n" +
    " (SELECT  \n" +
    " hostname, \n" +
    " sampletime, \n" +
    " NVL(SUM(CASE WHEN bitand(disk_type," +typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) ASM_DB_BYTES_READ_PERSEC, " +  
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) ASM_DB_BYTES_WRITE_PERSEC, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN LATENCY ELSE NULL END),0) ASM_DB_LATENCY, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN QUEUE_LEN ELSE NULL END),0) ASM_DB_QUEUE_LEN, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN UTILIZATION ELSE NULL END),0) ASM_DB_UTILIZATION, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) ASM_DB_THROUGHPUT, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN SERVICETIME ELSE NULL END),0) ASM_DB_SERVICETIME, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+ " AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) ASM_DB_TOTALWAITTIME, " +
    "\n NVL(COUNT(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+  "  THEN 'X' ELSE NULL END),0) ASM_DB_NUM_DISK, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+ " AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) OTHER_BYTES_READ_PERSEC, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+ " AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) OTHER_BYTES_WRITE_PERSEC, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+ " AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) OTHER_THROUGHPUT, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+ " AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) SWAP_DEV_TOTALWAITTIME," +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+ " AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) SWAP_DEV_THROUGHPUT, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+ " AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) SWAP_DEV_BYTES_READ_PERSEC, " +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+ " AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) SWAP_DEV_BYTES_WRITE_PERSEC, " +
    "\n NVL(COUNT(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+ "  THEN 'X' ELSE NULL END),0) VOTEDISK_NUM_DISK, " +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+ " AND UTILIZATION > 0 THEN SERVICETIME ELSE NULL END),0) VOTEDISK_SERVICETIME," +
    "\n NVL(SUM(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+ " AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) VOTEDISK_THROUGHPUT," +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+ " AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) VOTEDISK_TOTALWAITTIME," +
    "\n NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+ " AND UTILIZATION > 0 THEN LATENCY ELSE NULL END),0)  VOTEDISK_LATENCY " +
    "\n FROM CHM.CHMOS_DEVICE_DATA GROUP BY sampletime, hostname) " +
    
    "\n , priv_net AS " +
    "\n (SELECT " +
    "\n hostname, " +
    "\n sampletime, " +
    "\n NVL(SUM(BYTES_IN_PERSEC),0) PRIV_BYTES_IN_PERSEC, " +
    "\n NVL(SUM(BYTES_OUT_PERSEC),0) PRIV_BYTES_OUT_PERSEC, " +
    "\n NVL(SUM(EFFECTIVE_BANDWIDTH),0) PRIV_EFFECTIVE_BANDWIDTH, " +
    "\n NVL(SUM(CASE WHEN MAX_THROUGHPUT=0 THEN 131072000 ELSE MAX_THROUGHPUT END),131072000) PRIV_MAX_THROUGHPUT, " +
    "\n NVL(SUM(TOTAL_ERRORS),0) PRIV_TOTAL_ERRORS, " +
    "\n (NVL(SUM(PKTS_OUTBOUND_DISCARDED),0) + NVL(sum(PKTS_RECV_DISCARDED),0)) PRIV_PKTS_DISCARDED " +
    "\n FROM CHM.CHMOS_NIC_DATA " +
    "\n WHERE NETWORK_TYPE = 1 " +
    "\n GROUP BY sampletime, hostname)" +  
    
    "\n , pub_net AS " +
    "\n (SELECT " +
    "\n hostname, " +
    "\n sampletime, " +
    "\n NVL(SUM(BYTES_IN_PERSEC),0) PUB_BYTES_IN_PERSEC, " +
    "\n NVL(SUM(BYTES_OUT_PERSEC),0) PUB_BYTES_OUT_PERSEC, " +
    "\n NVL(SUM(EFFECTIVE_BANDWIDTH),0) PUB_EFFECTIVE_BANDWIDTH, " +
    "\n NVL(SUM(CASE WHEN MAX_THROUGHPUT=0 THEN 131072000 ELSE MAX_THROUGHPUT END),131072000) PUB_MAX_THROUGHPUT, " +
    "\n NVL(SUM(TOTAL_ERRORS),0) PUB_TOTAL_ERRORS " +
    "\n FROM CHM.CHMOS_NIC_DATA " +
    "\n WHERE NETWORK_TYPE = 0 " +
    "\n GROUP BY sampletime, hostname)" +
    
    "\n ,fs_data AS" +
    "\n (SELECT "+        
    "\n sampletime," +
    "\n hostname," +
    "\n NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN TOTAL_SPACE ELSE NULL END),0) OH_TOTAL_SPACE," +
    "\n NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN AVAILABLE_SPACE ELSE NULL END),0) OH_AVAILABLE_SPACE , " +
    "\n NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN FREE_RESOURCE_PERCENTAGE ELSE NULL END),0) OH_FREE_RESOURCE_PERCENTAGE," +
    "\n NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN TOTAL_SPACE ELSE NULL END), 0 ) ROOT_TOTAL_SPACE," +
    "\n NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN AVAILABLE_SPACE ELSE NULL END), 0 ) ROOT_AVAILABLE_SPACE , " +
    "\n NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN FREE_RESOURCE_PERCENTAGE ELSE NULL END), 0 ) ROOT_FREE_RESOURCE_PERCENTAGE " +
    "\n FROM CHM.CHMOS_FILESYSTEM_DATA" +
    "\n GROUP by sampletime,hostname)" +
    
    "\n ,proc_data AS" +    
    "\n (SELECT " +    
    "\n sampletime," +
    "\n hostname," +    
    "\n NVL(SUM(CASE WHEN PROCESS_NAME  = 'ocssd.bin' THEN CPUTIME_PERCENT ELSE NULL END),0) OCSSD_CPU_UTILIZATION " +
    "\n FROM CHM.CHMOS_PROCESS_DATA" +
    "\n GROUP by sampletime,hostname)" +
    "\n ,protocol_err AS" +
    "\n (SELECT /* FIXME OUTERJOIN */ " +            
    "\n pe1.sampletime sampletime," +
    "\n pe1.hostname hostname," +
    "\n (CASE WHEN pe1.in_udp_errs>pe1.prev_in_udp_errs then (pe1.in_udp_errs-nvl(pe1.prev_in_udp_errs,0)) else 0 end) UDP_IN_ERR_PER_INTERVAL, " +
    "\n (CASE WHEN pe1.reas_fail>pe1.prev_reas_fail then (pe1.reas_fail-pe1.prev_reas_fail) else 0 end)  IP_REAS_FAIL_PER_INTERVAL, " +
    "\n (CASE WHEN pe1.frag_fail>pe1.prev_frag_fail then (pe1.frag_fail-pe1.prev_frag_fail) else 0 end)  IP_FRAG_FAIL_PER_INTERVAL " +
    "\n  FROM  (select sd.sampletime,sd.hostname,sd.in_udp_errs, " +   
    "\n   lag(sd.in_udp_errs,1) over (partition by sd.hostname order by sd.sampletime) prev_in_udp_errs, sd.reas_fail, " +
    "\n   lag(sd.reas_fail,1) over (partition by sd.hostname order by sd.sampletime) prev_reas_fail, sd.frag_fail, " +
    "\n   lag(sd.frag_fail,1) over (partition by sd.hostname order by sd.sampletime) prev_frag_fail " +
    "\n  FROM CHM.CHMOS_NETPROTOCOL_DATA sd where " + targetNodeClause + " )  pe1 )"+
    
    "\n ,mem_rate AS " +        
    "\n  (SELECT  " +    
    "\n  sd1.sampletime sampletime, sd1.hostname hostname, " +
    "\n  (CASE WHEN sd1.sampletime>sd1.prev_sampletime then ( " +
    "\n   ((sd1.PHYSMEMFREE+sd1.MEMCACHE)-(sd1.prev_PHYSMEMFREE+sd1.prev_MEMCACHE))/"+
    "\n    ((sd1.sampletime-sd1.prev_sampletime)*86400))" +
    "\n   ELSE 0 end) PHYSMEMFREE_CHANGE_RATE" +
    "\n   FROM  (select sd.sampletime,sd.hostname,sd.PHYSMEMFREE, " +
    "\n    lag(sd.PHYSMEMFREE,1) over (partition by sd.hostname order by sd.sampletime) prev_PHYSMEMFREE, sd.MEMCACHE, " +
    "\n    lag(sd.MEMCACHE,1) over (partition by sd.hostname order by sd.sampletime) prev_MEMCACHE, " +
    "\n    lag(sd.sampletime,1) over (partition by sd.hostname order by sd.sampletime) prev_sampletime " +
    "\n   FROM CHM.CHMOS_SYSTEM_DATA sd where " + targetNodeClause + " )  sd1 )" +
    
   "\n SELECT  " +
    "\n sd.sampletime," + 
    "\n NUM_CPUS," + 
    "\n CPUQUEUELEN," + 
    "\n CPUSYSTEMPERCENT/100,"+        
    "\n CPUUSAGEPERCENT/100," +        
    "\n CPUUSERPERCENT/100," +
    "\n NVL(CPUIOWAITPERCENT/100,0)," +
    "\n DISK_BYTESREAD_PERSEC," +  
    "\n DISK_BYTESWRITE_PERSEC," +
    "\n DISK_NUMIOS_PERSEC," +        
    "\n NET_BYTESRECV_PERSEC," +
    "\n NET_BYTESSENT_PERSEC," +
    "\n NUM_OPENFD," +
    "\n NUM_PROCS," +
    "\n (NUM_PROCSONCPU+CPUQUEUELEN)," +
    "\n NUM_RTPROCESS," +
    "\n PAGESIN," +
    "\n PAGESOUT," +
    "\n (PHYSMEMFREE + NVL(MEMCACHE,0))," +
    "\n NVL(MEMCACHE,0)," +
    "\n SWAPFREE," +
    "\n NVL(SWAPIN,0)," +
    "\n NVL(SWAPOUT,0)," +
    "\n OTHER_BYTES_READ_PERSEC," +
    "\n OTHER_BYTES_WRITE_PERSEC," +        
    "\n OTHER_THROUGHPUT," +
    "\n ASM_DB_BYTES_READ_PERSEC," +  
    "\n ASM_DB_BYTES_WRITE_PERSEC," +         
    "\n ASM_DB_LATENCY," +
    "\n ASM_DB_QUEUE_LEN/100," + 
    "\n ASM_DB_UTILIZATION," +
    "\n ASM_DB_THROUGHPUT," +
    "\n ASM_DB_SERVICETIME," + 
    "\n ASM_DB_TOTALWAITTIME," +
    "\n ASM_DB_NUM_DISK," +
    "\n SWAP_DEV_TOTALWAITTIME," + 
    "\n VOTEDISK_THROUGHPUT," + 
    "\n VOTEDISK_TOTALWAITTIME," + 
    "\n VOTEDISK_LATENCY," + 
    "\n VOTEDISK_SERVICETIME," + 
    "\n VOTEDISK_NUM_DISK," +
    "\n PRIV_BYTES_IN_PERSEC," +
    "\n PRIV_BYTES_OUT_PERSEC," +
    "\n PRIV_TOTAL_ERRORS," +
    "\n PRIV_PKTS_DISCARDED," +
    "\n PUB_BYTES_IN_PERSEC," +
    "\n PUB_BYTES_OUT_PERSEC," +
    "\n PUB_TOTAL_ERRORS," +
    "\n OH_AVAILABLE_SPACE," + 
    "\n OH_FREE_RESOURCE_PERCENTAGE,"+
    "\n ROOT_TOTAL_SPACE," +
    "\n ROOT_AVAILABLE_SPACE," +
    "\n UDP_IN_ERR_PER_INTERVAL,"+
    "\n (IP_REAS_FAIL_PER_INTERVAL + IP_FRAG_FAIL_PER_INTERVAL),"+
    "\n PRIV_EFFECTIVE_BANDWIDTH," +
    "\n PRIV_EFFECTIVE_BANDWIDTH/PRIV_MAX_THROUGHPUT*100," +
    "\n PUB_EFFECTIVE_BANDWIDTH," +
    "\n PUB_EFFECTIVE_BANDWIDTH/PUB_MAX_THROUGHPUT*100," +
    "\n OCSSD_CPU_UTILIZATION/100," +
    "\n 100-((PHYSMEMFREE + NVL(MEMCACHE,0))/TOTALMEM*100)," +
    "\n PHYSMEMFREE_CHANGE_RATE," +
    "\n (CASE WHEN PHYSMEMFREE_CHANGE_RATE < 0 THEN (((PHYSMEMFREE + NVL(MEMCACHE,0))/PHYSMEMFREE_CHANGE_RATE)* -1) ELSE 999999 end) "+       
    "\n FROM CHM.CHMOS_SYSTEM_DATA sd, "+
    "\n db db, " +
    "\n pub_net pub, " +
    "\n priv_net net, " +
    "\n fs_data fs," +
    "\n proc_data pd," +            
    "\n mem_rate mr," + 
    "\n protocol_err pe " +
    "\n WHERE "+sampletimeClause+
    " AND "+targetNodeClause+
    "\n AND sd.sampletime = db.sampletime"+
    "\n AND sd.hostname = db.hostname"+
    "\n AND sd.sampletime = net.sampletime(+)" +
    "\n AND sd.hostname = net.hostname(+)"+
    "\n AND sd.sampletime = pub.sampletime" +
    "\n AND sd.hostname = pub.hostname" +
    "\n AND sd.sampletime = fs.sampletime" +
    "\n AND sd.hostname = fs.hostname" +
    "\n AND sd.sampletime = pd.sampletime" +
    "\n AND sd.hostname = pd.hostname" +
    "\n AND sd.sampletime = mr.sampletime" +
    "\n AND sd.hostname = mr.hostname" +            
    "\n AND sd.sampletime = pe.sampletime (+)" +
    "\n AND sd.hostname = pe.hostname (+)" +             
    "\n ORDER BY sd.sampletime ";
        
                
        
        // The host filter and the disk masks are already baked into the text. Only the time binds
        // chosen by the online flag remain to be set.
        return sql;
    }

    @Override
    public boolean isLastRowValid()
    {
        // Always true, with no check on the data.
        return true;
    }

    @Override
    public boolean kpiEnabled()
    {
        // Always false for this signal set.
        return false;
    }

}
