package plugin.dstore.oracle;

import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectNotFoundException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Utility class for interacting with Oracle project store.</br>
 *
 */
public class OracleProjectStore {

	private static final Logger log = ORACLE_DSTORE.log;

	/**
	 * Retrieve a list of all project names in the project store.</br>
	 * 
	 * @param util - the database connection utility
	 * @return a list of project names
	 * @throws DStoreException if an error occurs retrieving the names.
	 */
	public static List<String> getStoredProjects(OracleUtil util) throws DStoreException {
		// Names repeat across history rows, so DISTINCT returns each name once. Returns an empty
		// list when the table is empty.
		Connection con = util.connect();
		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;

		ArrayList<String> names = new ArrayList<String>();

		try {
			ps = (OraclePreparedStatement) con.prepareStatement("SELECT DISTINCT NAME FROM TBL_PROJECT_HISTORY");
			rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}

			return names;

		} catch (SQLException sqe) {
			// The methods are static, so no source object is passed to the exception.
			throw new DStoreException(null, sqe);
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
	 * Remove a uniquely identified project from the datastore.</p>
	 * 
	 * @param projectName - name of the project. names are unique. 
	 * @param util - refernce to database connection utility
	 * @throws DStoreException if project cant be removed
	 */
	public static void removeProject(String projectName, OracleUtil util) throws DStoreException {

		Connection con = util.connect();
		OraclePreparedStatement ps = null;


		try {
			// Deletes every stored version of the project. Deleting zero rows is not treated as an
			// error.
			ps = (OraclePreparedStatement) con.prepareStatement("DELETE FROM TBL_PROJECT_HISTORY"
					+ " WHERE NAME = ?");
			ps.setString(1, projectName);
			ps.executeUpdate();
		    con.commit();
		} catch (SQLException ex) {
			throw new WriteException(null, "Unable to delete project : " + projectName, ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException t) {
				if (log.isLoggable(Level.FINE)) {
					log.fine("Unable to close statement");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}

		}
	}


	/**
	 * Load a uniquely identified project from the datastore.</p>
	 * 
	 * @param projectName - name of the project. names are unique. 
	 * @param util - refernce to database connection utility
	 * @throws DStoreException if project cant be loaded
	 */
	public static void loadProject(String projectName, OracleUtil util, PipedOutputStream pipe) throws DStoreException {
		// Long.MIN_VALUE is the not-found marker returned when no row carries this name.
		long id = getLatestID(projectName, util);

		if (id == Long.MIN_VALUE) {
			throw new ProjectNotFoundException(null, "Project not found");
		}

		Connection con = util.connect();
		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;

		try {
			ps = (OraclePreparedStatement) con.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY"
					+ " WHERE MUID= ? AND NAME = ?");
			// Loads the newest version, the highest MUID for the name.
			ps.setInt(1, (int) id);
			ps.setString(2, projectName);
			rs = (OracleResultSet) ps.executeQuery();
			rs.next();

			BLOB mdlBlob = rs.getBLOB(1);
			InputStream configStream = mdlBlob.getBinaryStream();
			int size = mdlBlob.getBufferSize();
			InflaterInputStream decompressStream = null;

			try {
				decompressStream = new InflaterInputStream(configStream);
				// The buffer takes the BLOB's own buffer size, with no cap applied.
				byte[] buffer = new byte[size];
				int bytesRead = 0;

				while ((bytesRead = decompressStream.read(buffer)) != -1) {
					pipe.write(buffer, 0, bytesRead);
				}
			} finally {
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

		} catch (IOException ex) {
			throw new ReadException(null, ex);
		} catch (SQLException se) {
			throw new ReadException(null, se);
		} finally {
			// The pipe is always flushed and closed so the reading side sees end of stream,
			// whether the copy succeeded or failed.
			try {
				pipe.flush();
				pipe.close();
			} catch (IOException flushEx) {
				if(ORACLE_DSTORE.log.isLoggable(Level.WARNING)) {
					ORACLE_DSTORE.log.warning("Unable to finish writing project to PHM Application");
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
	 * Save the project.</p>
	 * 
	 * @param proj - the project to save
	 * @param oracleUtil - reference to database connection utility
	 * @param pipe - stream with the project content
	 * @return the identifier the project was saved to
	 * @throws DStoreException
	 */
	public static long saveProject(ProjectTraversal proj, OracleUtil oracleUtil, InputStream pipe)
			throws DStoreException {

		// Keeps one current row per name. A new row is inserted only when the name has no rows;
		// otherwise the newest row is overwritten in place and its MUID returned.
		String name = proj.getName();
		long projectIdentifier = OracleProjectStore.getLatestID(name, oracleUtil);
		
		if (projectIdentifier == Long.MIN_VALUE) {		
			return saveNewProject(name, oracleUtil, pipe,proj);
		}
		else {
			updateProject(name, projectIdentifier, oracleUtil, pipe);
			return projectIdentifier;
		}
	}

	private static long saveNewProject(String name, OracleUtil oracleUtil,
			InputStream pipe,ProjectTraversal proj) throws DStoreException {
		Connection con = oracleUtil.connect();
		long id = Long.MIN_VALUE;
		ProjectMetaData pm = null;
		try {
			// The insert, the BLOB write and the metadata are committed together at the end of
			// this method.
			con.setAutoCommit(false);
			OraclePreparedStatement ps = (OraclePreparedStatement) con.prepareStatement("INSERT INTO " +
					"TBL_PROJECT_HISTORY(NAME,PROJ_CONFIG) VALUES(?,?)", new String[] { "MUID" });
			OracleResultSet rs = null;
			try {

			ps.setString(1, name);
			// The empty BLOB is a placeholder. The content is written through the locator selected
			// FOR UPDATE below.
			ps.setBLOB(2, BLOB.getEmptyBLOB());
			if (ps.executeUpdate() == 0) {
				throw new WriteException(null, "Unable to save '" + name + "' to database");
			}

			// we will need the ID so query the database
			rs = (OracleResultSet) ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new WriteException(null, "Unable to save '" + name + "' to database");
			}
			id = rs.getNUMBER(1).longValue();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException io) {
					// ignore if we cant close
				}
				try {
					ps.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
			}

			// now that we have the ID we must re-query the database
			// for a BLOB that we can write to
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY WHERE MUID= ? AND NAME = ? FOR UPDATE");
			// Index 2 is NAME and index 1 is MUID, matching the placeholder order in the SQL.
			ps.setString(2, name);
			ps.setNUMBER(1, new NUMBER(id));
			rs = (OracleResultSet) ps.executeQuery();
			rs.next();

			BLOB mdlBlob = rs.getBLOB(1);
			OutputStream out = null;
			DeflaterOutputStream compressStream = null;
			BufferedInputStream buff = null;
		
			try {
				try {
					 // Closing the buffered wrapper below also closes the caller's stream, so the
					 // input is consumed and closed here.
					 buff = new BufferedInputStream(pipe);
					out = mdlBlob.setBinaryStream(1);
					// Stored deflated; loadProject inflates it, so both must agree.
					compressStream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
					int size = mdlBlob.getBufferSize();
					byte[] buffer = new byte[size];
					int length = -1;
					while ((length = buff.read(buffer)) != -1) {
						compressStream.write(buffer, 0, length);
					}
				} finally {
					try {
						if (buff != null) {
							buff.close();
						}
					} catch (IOException io) {
						// ignore if we cant close
					}
					// Closing the deflater writes the trailer needed to inflate the data, and it
					// also closes out.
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

			// Metadata is written on the same connection, so it commits or fails with the content.
			pm = OracleProjectMetaData.saveProjectMetaData(id, proj, con);
			con.commit();

		} catch (IOException ioe) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(null, "Error saving project '" + name + "'to project store", ioe);
		} catch (SQLException ex) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(null, "Error saving project '" + name + "'to project store", ex);
		} catch (DStoreException de) {
			OracleUtil.rollbackQuietly(con);
			throw de;
		}
		return (pm != null ? pm.projectIdentifier : Long.MIN_VALUE);
	}

	/**
	 * Overwrites the BLOB of an existing row, starting at its first byte. Throws ReadException
	 * when no row matches the MUID and name.
	 */
	private static void updateProject(String name, long projectIdentifier, OracleUtil oracleUtil, InputStream pipe)
			throws DStoreException {

		Connection con = oracleUtil.connect();

		try {
			con.setAutoCommit(false);

			// get a BLOB to write to
			OraclePreparedStatement ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT PROJ_CONFIG FROM TBL_PROJECT_HISTORY WHERE MUID= ? AND NAME = ? FOR UPDATE");
			ps.setString(2, name);
			ps.setNUMBER(1, new NUMBER(projectIdentifier));

			OracleResultSet rs = null;
			try {
			rs = (OracleResultSet) ps.executeQuery();
			if (!rs.next()) {
				throw new ReadException(null, "Bad project identifier : " + projectIdentifier);
			}

			BLOB mdlBlob = rs.getBLOB(1);
			OutputStream out = null;
			DeflaterOutputStream compressStream = null;

				try {
					out = mdlBlob.setBinaryStream(1);
					compressStream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
					int size = mdlBlob.getBufferSize();
					byte[] buffer = new byte[size];
					int length = -1;
					while ((length = pipe.read(buffer)) != -1) {
						compressStream.write(buffer, 0, length);
					}
				} finally {
					try {
						if (pipe != null) {
							// The caller's input stream is closed here whether or not the copy
							// succeeded.
							pipe.close();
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

				// Commits only after the deflater is closed, so the stored BLOB is a complete
				// compressed stream.
				con.commit();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException io) {
					// ignore if we cant close
				}
				try {
					ps.close();
				} catch (SQLException io) {
					// ignore if we cant close
				}
			}

		} catch (IOException ioe) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(null, "Error saving '" + name + "' to project store", ioe);
		} catch (SQLException ex) {
			OracleUtil.rollbackQuietly(con);
			throw new WriteException(null, "Error saving '" + name + "' to project store", ex);
		}
	}



	/**
	 * Returns the highest MUID stored for the name, or Long.MIN_VALUE when the name has no rows.
	 * The initial -1 is always overwritten before returning.
	 */
	private static long getLatestID(String projectName, OracleUtil util) throws DStoreException {


		Connection con = util.connect();
		OraclePreparedStatement ps = null;
		OracleResultSet rs = null;
		long id = -1;

		try {
			//retrieve the latest ID from the history project store
			ps = (OraclePreparedStatement) con.prepareStatement("SELECT MAX(MUID) FROM TBL_PROJECT_HISTORY WHERE NAME=?");
			ps.setString(1, projectName);
			rs = (OracleResultSet) ps.executeQuery();
			if(!rs.next()) {
				return Long.MIN_VALUE;
			}
			id = rs.getInt(1);
			// MAX with no matching rows still returns one row, holding NULL, so this check is the
			// normal not-found path.
			if(rs.wasNull()) {
				id = Long.MIN_VALUE;
			}
			return id;

		} catch (SQLException sqe) {
			throw new DStoreException(null, sqe);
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

}
