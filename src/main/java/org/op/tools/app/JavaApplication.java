package org.op.tools.app;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.logging.Logger;

/**
 * Base of the application singleton. The constructor registers the instance first, then fills the
 * string map, loads the app properties and the label bundle, opens the log and the database, all
 * before the subclass constructor runs. A Java system property of the same name overrides a string
 * or a property value, so that a run can point the program at servers on this machine.
 */
public abstract class JavaApplication {
    private static JavaApplication app;

    protected Map<String, String> stringMap = new HashMap<>();
    private final Properties properties = new Properties();
    private ResourceBundle labels;
    private final UndoRedoStack undoRedo = new UndoRedoStack();
    private Logger logger;

    protected JavaApplication() {
        app = this;
        initStringMap();
        try (InputStream in = getClass().getResourceAsStream(getPropertiesFile())) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            labels = ResourceBundle.getBundle(getBundleName());
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }
        logger = Logger.open(getLoggerPath());
        initDatabase();
    }

    public static JavaApplication getApp() {
        return app;
    }

    public abstract String getAppName();

    public abstract String getAppVersion();

    public abstract String getAppFolderName();

    public abstract String getDataBasePath();

    public abstract String getDbFileName();

    public abstract String[] getWebLinks();

    public abstract String getBundleName();

    public abstract String getLoggerPath();

    protected abstract String getPropertiesFile();

    protected abstract void initStringMap();

    protected abstract void initDatabase();

    /**
     * The level of the stored licence; 0 is the unlicensed DEMO.
     */
    public abstract int getLicenseLevel();

    public ResourceBundle getLabels() {
        return labels;
    }

    /**
     * Returns the label of the bundle, or null when the key or the bundle is missing.
     */
    public static String getLabel(String key) {
        if (app == null || app.labels == null || !app.labels.containsKey(key)) {
            return null;
        }
        return app.labels.getString(key);
    }

    public String getString(String key) {
        return System.getProperty(key, stringMap.get(key));
    }

    public String getPropertyString(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public boolean getPropertyBool(String key) {
        return Boolean.parseBoolean(getPropertyString(key));
    }

    public String getFullVersionInfo() {
        return getAppName() + " " + getAppVersion();
    }

    public boolean isBetaVersion() {
        return getAppVersion().toLowerCase().contains("beta");
    }

    public UndoRedoStack getUndoRedo() {
        return undoRedo;
    }

    public Logger getLogger() {
        return logger;
    }

    public static void log(String message) {
        Logger.getLogger().log(message);
    }

    public static void log(Exception e) {
        Logger.getLogger().log(e);
    }
}
