/*
 * Throttles clients by keeping, per user key, a time-ordered record of recent request times plus a
 * table of banned keys with their ban end times. recordUserRequest adds records,
 * checkRequestRecordsSize counts those inside a sliding window, and forbitUser, checkUser and the
 * release methods manage bans. The first recorded request starts a UserChecker thread that shares
 * the users map and drops users whose newest record is stale.
 */
package com.jalnorio.framework.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultRobotFilter implements RobotFilter{

    private static Logger logger = LogManager.getLogger(DefaultRobotFilter.class);

    /**
     * Created at most once, by the double-checked lock in recordUserRequest; volatile so other
     * threads see the started checker.
     */
    private volatile UserChecker userChecker = null;
    /**
     * Global sequence number used as the record key, so each user's map iterates from oldest to
     * newest.
     */
    private AtomicInteger cursor = new AtomicInteger(0);
    private ConcurrentMap<String, Long> forbiddenUsers = new ConcurrentHashMap<String, Long>();
    /**
     * User key to its records (sequence number to request time in milliseconds); shared with
     * UserChecker.
     */
    private ConcurrentMap<String, ConcurrentSkipListMap<Integer, Long>> users = new ConcurrentHashMap<String, ConcurrentSkipListMap<Integer, Long>>();

    @Override
    public String getUserKey(HttpServletRequest request) {
        // getSession() creates a session when the request has none, so a key exists even on a
        // first visit.
        String sessionId = request.getSession().getId();
        String ip = request.getRemoteHost();
        return sessionId + "_" + ip;
    }

    /**
     * 检查用户在指定时间段内的请求是否超过阈值，true表示正常请求，false
     * 表示请求过多，可能是机器人
     * @param userKey
     * @param period
     * @param size
     * @return
     */
    @Override
    public Boolean checkRequestRecordsSize(String userKey, Integer period, Integer size) {
        Boolean isGood = true;
        Long myPeriod = period * 1000L;
        ConcurrentSkipListMap<Integer, Long> user = users.get(userKey);
        if (null == user || user.size() <= 0) {
            return isGood;
        }
        // The newest record is the last entry; if even it is outside the window, all records are
        // stale, so the map is cleared and the user passes.
        if (!checkTime(user.lastEntry().getValue(), myPeriod)) {
            user.clear();
            return isGood;
        }
        Integer mySize = user.size();
        // Example, period 10 and size 5: the window is 10000 ms. With 5 records whose oldest is
        // under 10 s old, the user is rejected; otherwise expired records are trimmed from the
        // oldest end and the rest recounted.
        if (mySize >= size) {
            if (checkTime(user.firstEntry().getValue(), myPeriod)) {
                isGood = false;
                return isGood;
            }
            // Iteration is oldest first, so the loop stops at the first record still inside the
            // window.
            for (Map.Entry<Integer, Long> entry : user.entrySet()) {
                if (checkTime(entry.getValue(), myPeriod)){
                    break;
                }
                user.remove(entry.getKey());
            }
            if (user.size() >= size) {
                isGood = false;
                return isGood;
            }
        }
        return isGood;
    }

    /**
     * 检查指定的时间是否在当前周期内
     * @param time
     * @param period
     * @return
     */
    private Boolean checkTime(Long time, Long period) {
        Long now = System.currentTimeMillis();
        // Time 1000 with period 500 gives true at now 1400 and false at now 1600.
        return (time + period - now) >= 0;
    }

    /**
     * 记录用户的请求，
     * 如果发现用户的cursor不合法（小于0，
     * 则将所有的用户数据删除，cursor从0重新开始，以确保正常运行），
     * 如果用户第一次请求，则新创建一个Map来存放用户的记录
     * @param userKey
     * @param url
     * @param expire
     * @return
     */
    @Override
    public Boolean recordUserRequest(String userKey, String url, int expire) {
        int myCursor = cursor.incrementAndGet();
        // incrementAndGet wraps negative after Integer.MAX_VALUE; on wrap all records are dropped
        // and numbering restarts from 0.
        if (myCursor < 0) {
            users.clear();
            cursor.set(0);
        }

        ConcurrentSkipListMap<Integer, Long> user = users.get(userKey);
        if (null == user) {
            user = new ConcurrentSkipListMap<Integer, Long>();
            // If another thread stored a map first, that map is adopted so no record is lost.
            ConcurrentSkipListMap<Integer, Long> recorded = users.putIfAbsent(userKey, user);
            if (null != recorded) {
                user = recorded;
            }
        }

        // The checker's expiry age comes from the expire of the first call to reach here; later
        // values do not change it.
        if (null == userChecker) {
            synchronized (this) {
                if (null == userChecker) {
                    userChecker = new UserChecker(users, expire * 1000L);
                    new Thread(userChecker).start();
                }
            }
        }
        return user.put(myCursor, System.currentTimeMillis()) == null;
    }

    /**
     * 禁止指定的用户请求
     * 如果true表示禁止成功
     * 禁止请求则需要记录请求的用户，已经禁止的用户不能再次请求直到指定的时间超时
     * 禁止用户后，该用户的请求记录被清空，所以即使解禁，该用户在一段时间内的之前的请求
     * 记录会被清空，不会迅速再次封禁（如果请求的数量的未满足阈值）
     * @param userKey
     * @param expire
     * @return
     */
    @Override
    public Boolean forbitUser(String userKey, int expire) {
        forbiddenUsers.put(userKey, System.currentTimeMillis() + expire * 1000L);
        ConcurrentSkipListMap<Integer, Long> user = users.get(userKey);
        if (null != user) {
            user.clear();
        }
        return true;
    }

    @Override
    public Boolean checkUser(String userKey) {
        Boolean goodUser = true;
        Long time = forbiddenUsers.get(userKey);
        if (null != time) {  //被禁止的用户
            if (time > System.currentTimeMillis()) {  //未到期的被禁用户
                goodUser = false;
            } else {
                // Expired bans are removed lazily, on the next check.
                forbiddenUsers.remove(userKey);
            }
        }
        return goodUser;
    }

    @Override
    public Boolean releaseForbiddenUser(String userKey) {
        forbiddenUsers.remove(userKey);
        return true;
    }

    @Override
    public Boolean releaseAllUser() {
        forbiddenUsers.clear();
        return true;
    }

    public static void main(String[] args) {
        int i = Integer.MAX_VALUE;
        // Logs Integer.MIN_VALUE, the int overflow that recordUserRequest guards against.
        logger.info(i + 1);
    }
}
