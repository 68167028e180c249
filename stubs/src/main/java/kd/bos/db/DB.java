/*
 * Stand-in for the platform's DB: statements go, unchanged, to one in-memory H2 database for the
 * JVM (every route). When it first opens, the DDL files found on the classpath under db/ddl/
 * (*.sql, in name order) create the tables. Inside a transaction (TX) a statement uses the
 * transaction's connection, so a rollback takes it back; outside, it commits at once.
 */
package kd.bos.db;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

public class DB {

    private static final String URL = "jdbc:h2:mem:wtc;DB_CLOSE_DELAY=-1";

    private static boolean initialized;

    /**
     * The route argument is ignored in this stub: every statement runs on the one in-memory H2
     * database, whatever route it names. On the platform, a statement goes to the database that
     * its route stands for.
     */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    /** A new connection to the database, its tables created on the first call (stand-in plumbing for TX). */
    public static synchronized Connection openConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(URL);
        if (!initialized) {
            try (Statement st = conn.createStatement()) {
                for (String script : ddlScripts()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/db/ddl/" + script + "'");
                }
            }
            initialized = true;
        }
        return conn;
    }

    private interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    private static <T> T run(SqlWork<T> work) {
        try {
            Connection txConn = TX.connection();
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Date)
                    ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static List<String> ddlScripts() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources("db/ddl");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(".sql")) {
                        names.add(files[i].getName());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list db/ddl", e);
        }
        Collections.sort(names);
        return names;
    }
}
