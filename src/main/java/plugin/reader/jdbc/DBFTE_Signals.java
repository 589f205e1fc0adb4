/*
 * Builds the database signal list by taking the stream names from the parent definition and
 * appending the database stream names read through a native context. That context is loaded from
 * the signal configuration for the current configVersion.
 */
package plugin.reader.jdbc;

import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.util.SignalConfigurator;

public class DBFTE_Signals extends OSFTE_Signals implements SignalDef
{
    private static final Logger logger =  Logger.getLogger(DBFTE_Signals.class.getName());
	
    public DBFTE_Signals()
    {
        targetType = CHAConstants.COMPSTR_DB;
    }

    @Override
    public ArrayList<String> getDataStreamNames() throws ReaderException {
		// A null list means the names are not built yet; the parent call is expected to fill
		// dStreamName. If the native lookup fails, the list is reset to null so that the next call
		// rebuilds it instead of returning the parent names alone.
		if (dStreamName == null) {
			super.getDataStreamNames();		
			try {
				dStreamName.addAll(getSignalNames());
			} catch (ReaderException e) {
				dStreamName = null;
				throw e;
			}
		}

		return dStreamName;
	}

    private ArrayList<String> getSignalNames()
        throws ReaderException
    {
        CLSCHNative clsch = null;
        try
        {
            clsch = new CLSCHNative();
            clsch.initDbContext();
            // Any signals already held are cleared before the configuration is loaded, so the
            // stream list reflects only this configuration.
            clsch.clearSignals();
            SignalConfigurator config = new SignalConfigurator();
            config.readSignals(clsch, configVersion);
            return clsch.getDbStreamList(null, null);
        }
        catch(Exception e)
        {
            // Every failure, including one from the native calls, is logged and rethrown wrapped
            // in a ReaderException.
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(e);
        }
        finally
        {
            if(clsch != null)
                try
                {
                    // The context is exited on both success and failure. An error on exit is only
                    // logged, so it cannot replace the returned list or the exception being
                    // thrown.
                    clsch.exitDbContext();
                }
                catch(Exception e)
                {
                    logger.log(Level.WARNING, e.toString(), e);
                }
        }
    }
    
}
