/*
 * Checks ExtensionLoader.load for SecurityFilter. A known name such as "sql" or "struts2" gives an
 * instance of the matching class with the given attributes set on it, such as badStr, and a null
 * map is accepted. An unknown name, or an attribute the class lacks, gives null rather than an
 * exception.
 */
package com.jalnorio.framework.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnorio.framework.common.security.SQLSecurityFilter;
import com.jalnorio.framework.common.security.SecurityFilter;
import com.jalnorio.framework.common.security.Struts2SecurityFilter;

import java.util.Collections;

import org.junit.Test;

public class ExtensionLoaderTest {

    @Test
    public void registeredNameIsCreatedWithItsAttributes() {
        SecurityFilter sql = ExtensionLoader.load(SecurityFilter.class, "sql",
                Collections.singletonMap("badStr", "drop"));
        assertEquals("drop", ((SQLSecurityFilter) sql).getBadStr());
        assertTrue(ExtensionLoader.load(SecurityFilter.class, "struts2", null) instanceof Struts2SecurityFilter);
    }

    @Test
    public void unknownNameOrAttributeGivesNull() {
        assertNull(ExtensionLoader.load(SecurityFilter.class, "unknown", null));
        // The name is valid here, so the null comes from the unknown attribute alone.
        assertNull(ExtensionLoader.load(SecurityFilter.class, "sql", Collections.singletonMap("noSuchSetting", "x")));
    }
}
