/*
 * Caches values per id, including the fact that an id has no row, and clears the cache whenever
 * the DbTools generation has moved. setOption updates the cache at once and queues a write on a
 * single daemon thread, tagged with the generation current at that moment. A write is dropped if
 * the database has been switched or deleted since. Reads and writes both hold the DbTools lock
 * around their statement.
 */
package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;

/**
 * Values by integer id in one table of the database. A written value is kept in memory, so that a
 * read sees it at once, and written to the database in the background; waitForFinish waits for
 * the pending writes. Unset values read as null, 0 or false.
 */
public class OptionsStore {
    private static final String ARRAY_SEPARATOR = "\n";

    private final String table;
    private final String idColumn;
    private final String valueColumn;
    /**
     * ConcurrentHashMap cannot hold null, so Optional.empty marks an id known to have no row, and
     * that id is not queried again.
     */
    private final Map<Integer, Optional<String>> cache = new ConcurrentHashMap<>();
    /**
     * −1 never equals a DbTools generation, which starts at 0 and only grows, so the first access
     * clears the cache and syncs.
     */
    private int cacheGeneration = -1;
    /**
     * One thread runs writes in submission order, so the last setOption for an id is the one
     * stored; being a daemon, it does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OptionsStore");
        t.setDaemon(true);
        return t;
    });

    protected OptionsStore(String table, String idColumn, String valueColumn) {
        this.table = table;
        this.idColumn = idColumn;
        this.valueColumn = valueColumn;
    }

    private synchronized void checkGeneration() {
        if (cacheGeneration != DbTools.getGeneration()) {
            cache.clear();
            cacheGeneration = DbTools.getGeneration();
        }
    }

    public String getOption(int id) {
        checkGeneration();
        Optional<String> value = cache.get(id);
        if (value == null) {
            value = Optional.ofNullable(read(id));
            // putIfAbsent keeps a value that another thread set in the meantime instead of
            // replacing it with this database read.
            cache.putIfAbsent(id, value);
        }
        return value.orElse(null);
    }

    public int getOptionAsInt(int id) {
        try {
            // A missing value (NullPointerException) or text such as "abc" both give 0.
            return Integer.parseInt(getOption(id).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getOptionBool(int id) {
        return Boolean.parseBoolean(getOption(id));
    }

    public String[] getOptionAsArray(int id) {
        String value = getOption(id);
        if (value == null) {
            return null;
        }
        // split drops trailing empty strings, so {"a",""} is stored as "a\n" and comes back as
        // {"a"}; an empty value gives an empty array rather than {""}.
        return value.isEmpty() ? new String[0] : value.split(ARRAY_SEPARATOR);
    }

    public void setOption(int id, String value) {
        checkGeneration();
        cache.put(id, Optional.ofNullable(value));
        // Captured now, so the write can later see whether the database changed while it waited in
        // the queue.
        final int generation = cacheGeneration;
        writer.submit(() -> write(id, value, generation));
    }

    public void setOption(int id, int value) {
        setOption(id, Integer.toString(value));
    }

    public void setOption(int id, boolean value) {
        setOption(id, Boolean.toString(value));
    }

    public void setOption(int id, String[] values) {
        setOption(id, values == null ? null : String.join(ARRAY_SEPARATOR, values));
    }

    public void saveNowAsDefaultDateString(int id) {
        setOption(id, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public void waitForFinish() {
        try {
            // The empty task runs after every write queued before it, so get returns once they are
            // all done.
            writer.submit(() -> { }).get();
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    private String read(int id) {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            DbTools.semaAcquire();
            Connection con = DbTools.getConnection();
            if (con == null) {
                return null;
            }
            // Table and column names come from the constructor; only the id is bound as a
            // parameter.
            st = con.prepareStatement("SELECT " + valueColumn + " FROM " + table + " WHERE " + idColumn + "=?");
            st.setInt(1, id);
            rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            JavaApplication.log(e);
            return null;
        } finally {
            DbTools.close(rs);
            DbTools.close(st);
            DbTools.semaRelease();
        }
    }

    private void write(int id, String value, int generation) {
        PreparedStatement st = null;
        try {
            DbTools.semaAcquire();
            // Checked while holding the lock, so a path change or file deletion after setOption
            // drops the write instead of putting it into the new file.
            if (generation != DbTools.getGeneration()) {
                return;
            }
            Connection con = DbTools.getConnection();
            if (con == null) {
                return;
            }
            // A null value deletes the row, so later reads give null again.
            if (value == null) {
                st = con.prepareStatement("DELETE FROM " + table + " WHERE " + idColumn + "=?");
                st.setInt(1, id);
            } else {
                // In SQLite, a row that conflicts on a unique key, such as the id, is replaced
                // rather than duplicated.
                st = con.prepareStatement("INSERT OR REPLACE INTO " + table + " (" + idColumn + ", " + valueColumn
                        + ") VALUES (?, ?)");
                st.setInt(1, id);
                st.setString(2, value);
            }
            st.execute();
        } catch (Exception e) {
            JavaApplication.log(e);
        } finally {
            DbTools.close(st);
            DbTools.semaRelease();
        }
    }
}
