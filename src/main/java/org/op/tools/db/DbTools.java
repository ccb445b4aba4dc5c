package org.op.tools.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.op.tools.app.JavaApplication;

/**
 * One shared SQLite connection to the current database file. It is reopened after the path
 * changes or the file is deleted. The lock serialises the statements of the threads that share it.
 */
public class DbTools {
    private static String dbFilePath;
    private static Connection connection;
    private static String connectionPath;
    private static int generation = 0;
    private static final ReentrantLock lock = new ReentrantLock(true);

    public static synchronized void setDbFilePath(String path) {
        if (path != null && !path.equals(dbFilePath)) {
            closeConnection();
            generation++;
        }
        dbFilePath = path;
    }

    public static synchronized String getDbFilePath() {
        return dbFilePath;
    }

    /**
     * Counts the changes of the database file, so that caches of its content know when to drop.
     */
    public static synchronized int getGeneration() {
        return generation;
    }

    public static synchronized boolean dbFileExistsReadWrite() {
        File file = new File(dbFilePath);
        return file.isFile() && file.canRead() && file.canWrite();
    }

    public static synchronized void deleteDbFile() {
        closeConnection();
        generation++;
        File file = new File(dbFilePath);
        if (file.exists() && !file.delete()) {
            JavaApplication.log("cannot delete db file: " + dbFilePath);
        }
    }

    public static synchronized Connection getConnection() {
        if (dbFilePath == null) {
            return null;
        }
        try {
            if (connection != null && dbFilePath.equals(connectionPath) && !connection.isClosed()) {
                return connection;
            }
            closeConnection();
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
            connectionPath = dbFilePath;
            return connection;
        } catch (Exception e) {
            JavaApplication.log(e);
            return null;
        }
    }

    private static void closeConnection() {
        if (connection != null) {
            generation++;
            try {
                connection.close();
            } catch (Exception e) {
                JavaApplication.log(e);
            }
            connection = null;
        }
    }

    public static void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    public static void close(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    /**
     * Takes the database lock; false when it could not be had in time.
     */
    public static boolean semaAcquire() {
        try {
            return lock.tryLock(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Gives the lock back; does nothing when this thread does not hold it.
     */
    public static void semaRelease() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
