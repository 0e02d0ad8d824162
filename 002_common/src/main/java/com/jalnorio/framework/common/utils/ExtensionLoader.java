package com.jalnorio.framework.common.utils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates extensions registered by name. Each file META-INF/extensions/{type name} on the
 * classpath holds lines "name=class"; blank lines and lines starting with # are skipped.
 */
public class ExtensionLoader {
    private static Logger logger = LogManager.getLogger(ExtensionLoader.class);

    public static final String EXTENSION_DIR = "META-INF/extensions/";

    /**
     * @return a new instance of the class registered under name for type, given each attribute
     *         through its setter (key "badStr" calls setBadStr(String)); null, with a log line,
     *         when no class is registered under that name or it cannot be set up
     */
    public static <T> T load(Class<T> type, String name, Map<String, String> attributes) {
        String className = findClassName(type, name);
        if (null == className) {
            logger.error("No " + type.getName() + " is registered under the name " + name);
            return null;
        }
        try {
            // The class is loaded and initialised through type's loader and needs a public
            // no-argument constructor. If it is not a T, the cast throws and null is returned.
            T extension = type.cast(Class.forName(className, true, type.getClassLoader()).newInstance());
            if (null != attributes) {
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    String key = attribute.getKey();
                    // Each key needs a public setter taking one String. An empty key or a missing
                    // setter throws, and the whole instance is discarded.
                    Method setter = extension.getClass().getMethod(
                            "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), String.class);
                    setter.invoke(extension, attribute.getValue());
                }
            }
            return extension;
        } catch (Exception e) {
            logger.error("Failed to create the extension " + name + " (" + className + ")", e);
            return null;
        }
    }

    private static String findClassName(Class<?> type, String name) {
        try {
            // Every file of this name on the classpath is read in resource order. The first
            // matching line in any file wins.
            Enumeration<URL> files = type.getClassLoader().getResources(EXTENSION_DIR + type.getName());
            while (files.hasMoreElements()) {
                for (String line : FileUtils.loadFile(files.nextElement().openStream())) {
                    int split = line.indexOf('=');
                    // split > 0 needs a name before "=", compared after trimming. A blank line has
                    // no "=" and is skipped. The class name is everything after the first "=",
                    // trimmed.
                    if (!line.startsWith("#") && split > 0 && line.substring(0, split).trim().equals(name)) {
                        return line.substring(split + 1).trim();
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is logged here, and load then reports the name as not registered.
            logger.error("Failed to read " + EXTENSION_DIR + type.getName(), e);
        }
        return null;
    }
}
