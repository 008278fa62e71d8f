/*
 * Result object listing local template history entries, each holding identifiers, a key and a
 * timestamp split into year, month, day, hour, minute and second.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 本地模板历史记录
 */
public class LocalTemplateHistoryResult extends BaseResult {
    public List<LocalTemplateHistory> history = new ArrayList<>();

    public static class LocalTemplateHistory {
        public String uuid;
        public String templateId;
        public int key;
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
    }
}
