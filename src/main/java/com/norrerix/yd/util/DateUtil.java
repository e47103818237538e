/*
 * Splits a count of seconds into whole-unit parts.
 */
package com.norrerix.yd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 时间长度换算
 */
public class DateUtil {

    /**
     * 把秒数拆成天、小时、分、秒，键为 "d"、"h"、"m"、"s"；例如 90061 秒为 1 天 1 小时 1 分 1 秒。
     */
    public static Map<String, Integer> getDHMSByTime(long seconds) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        // Each part is taken modulo the next larger unit, so 3661 s gives d 0, h 1, m 1, s 1.
        map.put("d", (int) (seconds / 86400));
        map.put("h", (int) (seconds % 86400 / 3600));
        map.put("m", (int) (seconds % 3600 / 60));
        map.put("s", (int) (seconds % 60));
        return map;
    }
}
