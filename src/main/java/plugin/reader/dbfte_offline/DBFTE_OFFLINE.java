/*
 * Offline reader that keeps the inherited offline reading behaviour but uses the database signal
 * definition, its own reader name and a fixed description for both the reader and its data.
 */
package plugin.reader.dbfte_offline;

import com.solralia.core.daccess.ReaderException;

import plugin.reader.jdbc.DBFTE_Signals;
import plugin.reader.osfte_offline.OSFTE_OFFLINE;

public class DBFTE_OFFLINE extends OSFTE_OFFLINE{
	public DBFTE_OFFLINE() {		
		// Runs after the superclass constructor, so this database definition replaces whatever
		// signal definition the parent set.
		sigDef = new DBFTE_Signals();
		setName("DB FTE OFFLINE");
	}

	@Override
	public String getDescription() {
		String readerDesc
                = "DB FTE offline reader";
		return readerDesc;
	}

	@Override
	public String getDataDescription() throws ReaderException {
		String dataDesc
        = "DB FTE offline reader";
		return dataDesc;
	}
}
