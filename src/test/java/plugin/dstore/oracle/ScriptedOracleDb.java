/*
 * Fakes an Oracle JDBC connection with dynamic proxies so that tests can inspect the SQL that code
 * sends and feed rows back to it. Each prepareStatement, prepareCall or createStatement on the
 * connection proxy adds a Sent record and returns a statement proxy whose calls go to statement().
 * Setters fill the record's binds, while addBatch and executeUpdate snapshot those binds.
 * executeQuery turns the rows from script into a result-set proxy built by rows(), and
 * getGeneratedKeys stamps the next key onto the latest update snapshot, so on a given statement it
 * must follow an executeUpdate. Calls with no case here get a type default from none().
 */
package plugin.dstore.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * A scripted Oracle connection for tests: it records every statement with its binds and batches,
 * hands out generated keys 100, 101, ... and answers queries with the rows its script gives.
 */
public class ScriptedOracleDb {

    /**
     * A statement sent: its SQL, its binds by index, the bind sets added to its batch and those of
     * each executeUpdate (with the generated key, if one was asked for, at index 0).
     */
    public static class Sent {
        public final String sql;
        /**
         * Holds the latest value per bind index, with setNull stored as null; it is never cleared,
         * so each later snapshot still carries earlier binds that were not overwritten.
         */
        public final Map<Integer, Object> binds = new TreeMap<>();
        public final List<Map<Integer, Object>> batch = new ArrayList<>();
        public final List<Map<Integer, Object>> updates = new ArrayList<>();

        Sent(String sql) {
            this.sql = sql;
        }
    }

    /** An in-memory BLOB. */
    public static class MemBlob extends BLOB {
        public byte[] bytes = new byte[0];

        @Override
        public InputStream getBinaryStream() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public int getBufferSize() {
            return 512;
        }

        @Override
        public OutputStream setBinaryStream(long pos) {
            // Writes are buffered and only copied into bytes on close, replacing the whole content
            // whatever pos was given; readers see the old bytes until then.
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    bytes = toByteArray();
                }
            };
        }
    }

    public final List<Sent> sent = new ArrayList<>();
    /** The rows a query returns, one Object[] of column values per row. */
    public Function<Sent, List<Object[]>> script = s -> List.of();
    /**
     * Shared by all statements of this connection: the first getGeneratedKeys gives 100, the next
     * 101, and so on.
     */
    private long nextKey = 100;

    public final Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {OracleConnection.class}, (p, m, a) -> {
                if (m.getName().matches("prepareStatement|prepareCall|createStatement")) {
                    // createStatement takes no arguments, so a is null there and the record gets
                    // empty SQL.
                    Sent s = new Sent(a == null ? "" : (String) a[0]);
                    sent.add(s);
                    // Each statement proxy closes over its own Sent, so binds and batches never
                    // mix between statements.
                    return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {OracleCallableStatement.class}, (sp, sm, sa) -> statement(s, sm.getName(), sa, sm.getReturnType()));
                }
                return none(m.getReturnType());
            });

    /** @return the statements sent whose SQL contains the text */
    public List<Sent> sent(String text) {
        List<Sent> l = new ArrayList<>();
        for (Sent s : sent) {
            if (s.sql.contains(text)) {
                l.add(s);
            }
        }
        return l;
    }

    /** @return the rows inserted into the table, as bind sets with the generated key at index 0 */
    public List<Map<Integer, Object>> inserted(String table) {
        List<Map<Integer, Object>> l = new ArrayList<>();
        // The search text puts the parenthesis right after the table name, so an insert written
        // with a space before it is not found; a statement's updates are listed before its batch
        // entries.
        for (Sent s : sent("INSERT INTO " + table + "(")) {
            l.addAll(s.updates);
            l.addAll(s.batch);
        }
        return l;
    }

    private Object statement(Sent s, String name, Object[] a, Class<?> type) {
        // Any setter with an Integer index and at least one value is recorded, e.g. setInt(1, 5)
        // gives binds {1=5}, and setNull(2, type) gives {2=null}.
        if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
            s.binds.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
            return null;
        }
        switch (name) {
        case "addBatch":
            // A copy, so later set calls do not change the entry already batched.
            s.batch.add(new TreeMap<>(s.binds));
            return null;
        case "executeBatch":
            // Reports one row per batched entry; since batch is never cleared, a second
            // executeBatch counts the entries from before as well.
            int[] n = new int[s.batch.size()];
            java.util.Arrays.fill(n, 1);
            return n;
        case "executeQuery":
            return rows(script.apply(s));
        case "getGeneratedKeys":
            // Throws IndexOutOfBoundsException when no executeUpdate came first, because get(-1)
            // has nothing to read.
            s.updates.get(s.updates.size() - 1).put(0, nextKey);
            return rows(List.<Object[]>of(new Object[] {nextKey++}));
        case "executeUpdate":
            s.updates.add(new TreeMap<>(s.binds));
            return 1;
        default:
            return none(type);
        }
    }

    private ResultSet rows(List<Object[]> rows) {
        // One-element arrays serve as mutable cells for the lambda: the cursor starts before the
        // first row, and last keeps the value read most recently for wasNull.
        int[] at = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleResultSet.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "next":
                        // With two rows, successive calls give true, true, then false, and the
                        // cursor keeps moving past the end.
                        return ++at[0] < rows.size();
                    case "beforeFirst":
                        at[0] = -1;
                        return null;
                    case "absolute":
                        // Positions are 1-based, so absolute(1) puts the cursor on rows.get(0).
                        at[0] = (Integer) a[0] - 1;
                        return at[0] < rows.size();
                    case "wasNull":
                        return last[0] == null;
                    default:
                    }
                    // Only index getters read data; getString(2) reads element 1 of the current
                    // row, while getters by column name fall through to none.
                    if (m.getName().startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer) {
                        last[0] = rows.get(at[0])[(Integer) a[0] - 1];
                        return value(last[0], m.getReturnType());
                    }
                    return none(m.getReturnType());
                });
    }

    /**
     * Converts a scripted value to the getter's return type. A Long gives an exact NUMBER, and any
     * other Number goes through double. Types with no case, such as getObject or getBlob, get the
     * value itself, and a mismatched value, such as a String for TIMESTAMP, throws
     * ClassCastException.
     */
    private static Object value(Object v, Class<?> t) throws Exception {
        if (v == null) {
            // A null reads as the type's default, for instance 0 from getInt, while wasNull then
            // reports true.
            return none(t);
        } else if (t == NUMBER.class) {
            return v instanceof Long ? new NUMBER((long) v) : new NUMBER(((Number) v).doubleValue());
        } else if (t == TIMESTAMP.class) {
            return new TIMESTAMP((Timestamp) v);
        } else if (t == String.class) {
            return v.toString();
        } else if (t == int.class) {
            return ((Number) v).intValue();
        } else if (t == long.class) {
            return ((Number) v).longValue();
        } else if (t == double.class) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    /**
     * Proxy results for boolean, int, long and double must not be null, so those get false or
     * zero; every other type gets null.
     */
    private static Object none(Class<?> t) {
        if (t == boolean.class) {
            return false;
        } else if (t == int.class) {
            return 0;
        } else if (t == long.class) {
            return 0L;
        } else if (t == double.class) {
            return 0.0;
        }
        return null;
    }
}
