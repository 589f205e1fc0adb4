/*
 * Keeps a history of project files as rows in TBL_PROJECT_HISTORY, scoped by the model's name and
 * keyed by MUID, with each file Deflate-compressed into the PROJ_CONFIG BLOB and inflated back on
 * read. A save inserts a row with an empty BLOB, fetches the generated MUID, reselects the row FOR
 * UPDATE to get a writable BLOB, streams the file in, writes metadata and commits as one
 * transaction, rolling back on failure. Reads pick a row by MUID, or by the largest MUID saved at
 * or before a time, and write the inflated bytes to a PipedOutputStream that is then closed. The
 * ORACLE_DSTORE instance's project ID cache receives the metadata after a save or a load by
 * identifier.
 */
package plugin.dstore.oracle;

import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;

/**
 * PHM model serialization implementation for Oracle data store.</p>
 * 
 */
public class OracleProjectHistory implements ProjectHistory {
	private static final Logger log = ORACLE_DSTORE.log;
	private OracleUtil oracleUtil = null;
	/**
	 * Supplies the name that scopes every query here, and the block size limit used when reading.
	 */
	private ProjectTraversal model = null;
	/**
	 * Store whose project ID cache is refreshed with metadata after a save and after a load by
	 * identifier.
	 */
	private ORACLE_DSTORE projIDCacheContainer = null;

	public OracleProjectHistory(OracleUtil oracleUtilIn, ProjectTraversal modelIn, ORACLE_DSTORE dstore) {
		this.oracleUtil = oracleUtilIn;
		this.model = modelIn;
		this.projIDCacheContainer = dstore;
	}

	/**
	 * Returns the identifier from the saved metadata, or Long.MIN_VALUE when that metadata is
	 * null; the cache update runs only after a successful commit, since every failure path throws
	 * first.
	 */
	@Override
	public long saveProject(File projectFile) throws DStoreException {

		Connection con = oracleUtil.connect();
		long id = Long.MIN_VALUE;
		ProjectMetaData pm = null;
		try {
			// Auto-commit is off so the insert, the BLOB write and the metadata write either
			// commit together or are all rolled back by the catch blocks below.
			con.setAutoCommit(false);
			// The column-name array asks the driver to return the generated MUID through
			// getGeneratedKeys.
			OraclePreparedStatement ps = (OraclePreparedStatement) con.prepareStatement("INSERT INTO " +
					"TBL_PROJECT_HISTORY(NAME,PROJ_CONFIG) VALUES(?,?)", new String[] { "MUID" });

			ps.setString(1, model.getName());
			// An empty LOB locator is stored first because content is streamed into an existing
			// BLOB, which is fetched again below.
			ps.setBLOB(2, BLOB.getEmptyBLOB());
			if (ps.executeUpdate() == 0) {
				throw new WriteException(this, "Unable to save model to database");
			}

			// we will need the ID so query the database
			OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new WriteException(this, "Unable to save model to database");
			}
			id = rs.getNUMBER(1).longValue();
			rs.close();
			ps.close();

			// now that we have the ID we must re-query the database
			// for a BLOB that we can write to
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY WHERE MUID= ? AND NAME = ? FOR UPDATE");
			// Parameter indexes follow the placeholders in the SQL, MUID first and name second,
			// even though they are set in the other order.
			ps.setString(2, model.getName());
			ps.setNUMBER(1, new NUMBER(id));
			rs = (OracleResultSet) ps.executeQuery();
			// The row was inserted earlier in this same transaction, so this select sees it.
			rs.next();

			BLOB mdlBlob = rs.getBLOB(1);
			FileInputStream fin = null;
			OutputStream out = null;
			DeflaterOutputStream compressStream = null;

			try {
				try {
					fin = new FileInputStream(projectFile);
					out = mdlBlob.setBinaryStream(1);
					// Compressed at the highest level; the read methods undo this with
					// InflaterInputStream.
					compressStream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
					// The copy buffer uses the BLOB's own buffer size, so each write matches the
					// driver's chunk size.
					int size = mdlBlob.getBufferSize();
					byte[] buffer = new byte[size];
					int length = -1;
					while ((length = fin.read(buffer)) != -1) {
						compressStream.write(buffer, 0, length);
					}
				} finally {
					try {
						if (fin != null) {
							fin.close();
						}
					} catch (IOException io) {
						// ignore if we cant close
					}
					// Closing the deflater writes the remaining compressed data and closes out; if
					// that fails the stored data is truncated, so out is closed directly and the
					// error propagates to roll back.
					if (compressStream != null) {
						try {
							compressStream.close();
						} catch (IOException io) {
							// the compressed data is incomplete, so the failure is reported
							try {
								out.close();
							} catch (IOException ignor) {
								// ignore if we cant close
							}
							throw io;
						}
					} else {
						// The deflater was never created, so only the raw BLOB stream may need
						// closing.
						if (out != null) {
							try {
								out.close();
							} catch (IOException io) {
								// ignore if we cant close
							}
						}
					}
				}
			} finally {
				try {
					rs.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
				try {
					ps.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
			}

			// Metadata is written on the same connection before commit, so it is part of the same
			// transaction.
			pm = OracleProjectMetaData.saveProjectMetaData(id, model, con);
			con.commit();

		} catch (FileNotFoundException fe) {
			// FileNotFoundException is caught before IOException because it is a subclass; each
			// branch rolls back the uncommitted insert.
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, "Bad file : " + projectFile.getName(), fe);
		} catch (IOException ioe) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, "Error saving project to history store", ioe);
		} catch (SQLException ex) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, ex);
		} catch (DStoreException de) {
			OracleUtil.rollbackQuietly(con);
			throw de;
		}
		
		projIDCacheContainer.updateProjectIDCache(pm);
		return (pm != null ? pm.projectIdentifier : Long.MIN_VALUE);
	}

	/**
	 * Overwrites the compressed content of an existing row matched by MUID and model name,
	 * committing inside the inner try before the statement is closed.
	 */
	@Override
	public void updateProject(File projectFile, long projectIdentifier) throws DStoreException {

		Connection con = oracleUtil.connect();

		try {
			con.setAutoCommit(false);

			// get a BLOB to write to
			OraclePreparedStatement ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY WHERE MUID= ? AND NAME = ? FOR UPDATE");
			ps.setString(2, model.getName());
			ps.setNUMBER(1, new NUMBER(projectIdentifier));

			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			// No row means the identifier does not belong to this model's history; nothing has
			// been written yet, so the catch blocks roll back a transaction with no changes.
			if (!rs.next()) {
				rs.close();
				ps.close();
				throw new ReadException(this, "Bad project identifier : " + projectIdentifier);
			}

			BLOB mdlBlob = rs.getBLOB(1);
			FileInputStream fin = null;
			OutputStream out = null;
			DeflaterOutputStream compressStream = null;

			try {
				try {
					fin = new FileInputStream(projectFile);
					out = mdlBlob.setBinaryStream(1);
					compressStream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
					int size = mdlBlob.getBufferSize();
					byte[] buffer = new byte[size];
					int length = -1;
					while ((length = fin.read(buffer)) != -1) {
						compressStream.write(buffer, 0, length);
					}
				} finally {
					try {
						if (fin != null) {
							fin.close();
						}
					} catch (IOException io) {
						// ignore if we cant close
					}
					if (compressStream != null) {
						try {
							compressStream.close();
						} catch (IOException io) {
							// the compressed data is incomplete, so the failure is reported
							try {
								out.close();
							} catch (IOException ignor) {
								// ignore if we cant close
							}
							throw io;
						}
					} else {
						if (out != null) {
							try {
								out.close();
							} catch (IOException io) {
								// ignore if we cant close
							}
						}
					}
				}

				// Commit runs only after the compressed stream closed cleanly; a close failure is
				// rethrown above and leads to rollback.
				con.commit();
			} finally {
				try {
					rs.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
				try {
					ps.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
			}

		} catch (FileNotFoundException fe) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, "Bad file : " + projectFile.getName(), fe);
		} catch (IOException ioe) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, "Error saving project to history store", ioe);
		} catch (SQLException ex) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(this, ex);
		}

	}

	/**
	 * Maps each MUID of this model to its SAVE_TIMESTAMP in epoch milliseconds; returns an empty
	 * map when the model has no rows.
	 */
	@Override
	public HashMap<Long, Long> getProjectIdentifiersWithTime() throws DStoreException {

		Connection con = oracleUtil.connect();
		HashMap<Long, Long> modelIDs = new HashMap<Long, Long>();

		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;

		try {
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT MUID, SAVE_TIMESTAMP FROM TBL_PROJECT_HISTORY WHERE NAME=?");
			ps.setString(1, model.getName());
			rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				// MUID is read as an int and widened to the long map key.
				long id = rs.getInt(1);
				modelIDs.put(id, rs.getTimestamp(2).getTime());
			}

			return modelIDs;

		} catch (SQLException sqe) {
			throw new ReadException(this, sqe);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
		}
	}

	/**
	 * Writes the inflated content of one row into the pipe, then loads that row's metadata into
	 * the cache; the pipe is flushed and closed on every path.
	 */
	@Override
	public void getProjectFileForIdentifier(long identifier, PipedOutputStream pipe) throws DStoreException {

		Connection con = oracleUtil.connect();
		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;

		try {
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY WHERE MUID= ? AND NAME = ?");
			ps.setInt(1, (int) identifier);
			ps.setString(2, model.getName());
			rs = (OracleResultSet) ps.executeQuery();
			rs.next();

			BLOB mdlBlob = rs.getBLOB(1);
			InputStream configStream = mdlBlob.getBinaryStream();
			int size = mdlBlob.getBufferSize();
			InflaterInputStream decompressStream = null;

			try {
				decompressStream = new InflaterInputStream(configStream);

				// Read size is capped by the model's limit, e.g. a BLOB buffer of 32768 with a
				// limit of 8192 gives 8192-byte reads.
				size = Math.min(size, model.getMaxDataBlockSize());
				byte[] buffer = new byte[size];
				int bytesRead = 0;

				while ((bytesRead = decompressStream.read(buffer)) != -1) {
					pipe.write(buffer, 0, bytesRead);
				}
			} finally {
				// Closing the inflater also closes configStream; only when that close fails is
				// configStream closed directly.
				if (decompressStream != null) {
					try {
						decompressStream.close();
					} catch (IOException io) {
						// ignore if we cant close
						try {
							configStream.close();
						} catch (IOException ignor) {
							// ignore if we cant close
						}
					}
				} else {
					if (configStream != null) {
						try {
							configStream.close();
						} catch (IOException io) {
							if (log.isLoggable(Level.WARNING)) {
								log.warning("Unable to close BLOB stream when reading model configuration");
							}
						}
					}
				}
			}
			// update the cache
			ProjectMetaData pm = OracleProjectMetaData.loadProjectMetaData(identifier, model,
					oracleUtil);
			// The cache is updated only after the whole file was written to the pipe.
			projIDCacheContainer.updateProjectIDCache(pm);
		} catch (IOException ex) {
			throw new ReadException(this, ex);
		} catch (SQLException se) {
			throw new ReadException(this, se);
		} finally {
			// The pipe is closed even after a failure, so the reading side sees end of stream
			// instead of waiting for more data.
			try {
				pipe.flush();
				pipe.close();
			} catch (IOException flushEx) {
				if(ORACLE_DSTORE.log.isLoggable(Level.WARNING)) {
					ORACLE_DSTORE.log.warning("Unable to finish writing model config to PHM Application");
				}
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
		}
	}

	/**
	 * Selects the newest MUID saved at or before the time, e.g. rows MUID 3 at t=100 and MUID 5 at
	 * t=200 with time=150 select 3, then delegates to getProjectFileForIdentifier.
	 */
	@Override
	public void getProjectFileForTime(long time, PipedOutputStream pipe) throws DStoreException {
		int maxID = -1;
		Connection con = oracleUtil.connect();
		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;

		try {

			// query the database for the latest MUID with the given name saved at or before the time
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT MAX(MUID) FROM TBL_PROJECT_HISTORY WHERE NAME = ? AND SAVE_TIMESTAMP<= ?");
			ps.setString(1, model.getName());
			// The epoch-millisecond time is converted to a TIMESTAMPTZ through the connection.
			ps.setTIMESTAMPTZ(2, new TIMESTAMPTZ(con, new Timestamp(time)));
			rs = (OracleResultSet) ps.executeQuery();

			if (rs.next()) {
				maxID = rs.getInt(1);
				// MAX over no rows still returns one row holding NULL, which getInt reports as 0,
				// so wasNull marks the not-found case.
				if (rs.wasNull()) {
					maxID = -1;
				}
			}
		} catch (SQLException se) {
			throw new ReadException(this, se);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
		}

		// The lookup statement is already closed before the delegate opens its own statements.
		if (maxID > -1) {
			getProjectFileForIdentifier(maxID, pipe);
		} else {
			// With no match the pipe is closed empty before throwing, so a waiting reader is
			// released.
			try {
				pipe.close();
			} catch (IOException flushEx) {
				if(ORACLE_DSTORE.log.isLoggable(Level.WARNING)) {
					ORACLE_DSTORE.log.warning("Unable to finish writing model config to PHM Application");
				}
			}
			throw new DStoreException(this, "Model for specified timestamp not found");
		}
	}

	/**
	 * Deletes every row of this model with MUID greater than the identifier, making that
	 * identifier the latest; a SQL failure is reported as ReadException without an explicit
	 * rollback.
	 */
	@Override
	public void rollback(long identifier) throws DStoreException {

		Connection con = oracleUtil.connect();
		OraclePreparedStatement ps = null;

		try {
			con.setAutoCommit(false);
			ps = (OraclePreparedStatement) con.prepareStatement("DELETE FROM TBL_PROJECT_HISTORY"
					+ " WHERE NAME = ? AND MUID> ?");
			ps.setString(1, model.getName());
			ps.setInt(2, (int) identifier);
			ps.execute();
			con.commit();
		} catch (SQLException se) {
			throw new ReadException(this, se);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
		}

	}

	/**
	 * Holds no resources of its own; connections come from oracleUtil on each call.
	 */
	@Override
	public void close() throws DStoreException {

	}

	/**
	 * Deletes this model's rows with MUID below the identifier, keeping that row and everything
	 * newer.
	 */
	@Override
	public void clearHistory(long identifier) throws DStoreException {

		Connection con = oracleUtil.connect();
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement("DELETE FROM TBL_PROJECT_HISTORY"
					+ " WHERE NAME = ? AND MUID< ?");
			ps.setString(1, model.getName());
			ps.setInt(2, (int) identifier);
			ps.execute();
			con.commit();
		} catch (SQLException se) {
			throw new ReadException(this, se);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException io) {
				// ignore if we cant close
			}
		}

	}
}
