/*
 * Checks that DefaultRobotFilter still counts requests after its private cursor, an AtomicInteger
 * reached by reflection, is set to Integer.MAX_VALUE, where one more increment wraps to
 * Integer.MIN_VALUE.
 */
package com.jalnorio.framework.common.security;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DefaultRobotFilterTest {

    @Test
    public void requestsAreStillCountedAfterTheCursorOverflows() throws Exception {
        DefaultRobotFilter robotFilter = new DefaultRobotFilter();
        Field cursor = DefaultRobotFilter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        ((AtomicInteger) cursor.get(robotFilter)).set(Integer.MAX_VALUE);
        for (int i = 0; i < 3; i++) {
            robotFilter.recordUserRequest("user", "/page", 60);
        }
        assertFalse(robotFilter.checkRequestRecordsSize("user", 60, 3));
    }
}
