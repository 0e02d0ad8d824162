/*
 * Builds, for each exception class, a table from int type codes to descriptions by reading its
 * annotated constants, and ties each instance to one code. Every constructor sets the type, checks
 * it through validType and, unless given a non-blank message, takes the message from the table.
 * Tables are built on first use by getExceptionTypes and cached in a map shared by all instances.
 */
package com.jalnorio.framework.common.exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ClassifiableException extends RuntimeException {

    public static <T extends ClassifiableException> Map<Integer, String> buildTypes(Class<T> clazz,
            String ... excludeFieldNames) {
        boolean useExclude = !ArrayUtils.isEmpty(excludeFieldNames);
        Set<String> excludes = useExclude ? new HashSet<String>(Arrays.asList(excludeFieldNames)) :
            Collections.<String>emptySet();
        
        Map<Integer, String> ret = new LinkedHashMap<Integer, String>();
        for (Field field : clazz.getDeclaredFields()) {
            if (useExclude && excludes.contains(field.getName())) {
                continue;
            }
            ExceptionDesc desc = field.getAnnotation(ExceptionDesc.class);
            if (desc != null && field.getType().equals(int.class)
                    && Modifier.isStatic(field.getModifiers())
                    && Modifier.isFinal(field.getModifiers())) {
                try {
                    // setAccessible is never called, so an inaccessible field raises
                    // IllegalAccessException, which is rethrown unchecked.
                    ret.put((Integer) field.get(null), desc.value());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return ret;
    }
    
    /**
     * Shared by every thread, so it is a concurrent map; concurrent first use of a class may build
     * its table more than once, each time the same.
     */
    public static Map<Class<? extends ClassifiableException>, Map<Integer, String>>
            exceptionMessageMap = new ConcurrentHashMap<Class<? extends ClassifiableException>, Map<Integer, String>>();
    
    protected int type;
    
    protected String message;
    
    /**
     * Runs inside the constructor before subclass fields are initialized, so it should return a
     * constant that is a key of the table.
     */
    protected abstract int getDefaultType();
    
    public ClassifiableException() {
        super();
        type = getDefaultType();
        validType(type);
        message = getExceptionTypes().get(type);
    }
    
    public ClassifiableException(int type) {
        super();
        this.type = type;
        validType(this.type);
        message = getExceptionTypes().get(this.type);
    }
    
    public ClassifiableException(int type, Throwable cause) {
        super(cause);
        this.type = type;
        validType(this.type);
        message = getExceptionTypes().get(this.type);
    }
    
    public ClassifiableException(int type, String message) {
        super(message);
        this.type = type;
        validType(this.type);
        // A null, empty or whitespace-only message falls back to the table description; super
        // still holds the given text, but getMessage returns this.message.
        if (StringUtils.isBlank(message)) {
            this.message = getExceptionTypes().get(this.type);
        } else {
            this.message = message;
        }
    }
    
    public ClassifiableException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
        validType(this.type);
        if (StringUtils.isBlank(message)) {
            this.message = getExceptionTypes().get(this.type);
        } else {
            this.message = message;
        }
    }

    @Override
    public String getMessage() {
        return message == null ? super.getMessage() : message;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }
    
    protected void validType(int type) {
        // With the table {404="not found"}, type 404 passes and 500 throws
        // IllegalArgumentException.
        if (!getExceptionTypes().containsKey(type)) {
            throw new IllegalArgumentException("exception type error.");
        }
    }
    
    protected Map<Integer, String> getExceptionTypes() {
        // Keyed on the runtime class, so a further subclass sees only the codes it declares
        // itself.
        Map<Integer, String> map = exceptionMessageMap.get(this.getClass());
        if (map == null) {
            map = buildTypes(this.getClass());
            exceptionMessageMap.put(this.getClass(), map);
        }
        return map;
    }
}
