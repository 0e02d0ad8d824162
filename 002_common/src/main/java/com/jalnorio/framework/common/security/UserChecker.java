/*
 * Background sweeper for DefaultRobotFilter's request records: every ten minutes it removes each
 * user whose newest record is older than myPeriod milliseconds. It shares the filter's users map,
 * so a removed user gets a fresh map on its next request.
 */
package com.jalnorio.framework.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserChecker implements Runnable {

    private static Logger logger = LogManager.getLogger(UserChecker.class);

    private ConcurrentMap<String, ConcurrentSkipListMap<Integer, Long>> users;
    /**
     * Age limit in milliseconds, the filter's expire seconds times 1000.
     */
    private Long myPeriod;
    private static final Integer checkPeriod = 10 * 60 * 1000;  //检查的间隔是10分钟

    public UserChecker(ConcurrentMap<String, ConcurrentSkipListMap<Integer, Long>> users, Long myPeriod){
        this.users = users;
        this.myPeriod = myPeriod;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(checkPeriod);
                Long now = System.currentTimeMillis();
                for (Map.Entry<String, ConcurrentSkipListMap<Integer, Long>> user : users.entrySet()) {
                    ConcurrentSkipListMap<Integer, Long> records = user.getValue();
                    // Users with empty maps are kept; e.g. with myPeriod 300000, a newest record
                    // six minutes (360000 ms) old is removed.
                    if (records.size() > 0) {
                        if (records.lastEntry().getValue() + myPeriod < now) {
                            users.remove(user.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to check user records.", e);
        }
    }
}
