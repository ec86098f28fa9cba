/*
 * Builds the subject navigation request URL by joining a fixed server prefix, a navigation path
 * and a fields query that lists the properties to return.
 */
package com.drarorel.android.data.server;

public class CnkiNavi {
    private static String PRE_URL = "http://192.168.100.198/";
    private static String NAVI = "navi/subject/1";
    public static String FIELDS = "?fields=dc:title,dc:subject,dc:description,dc:source,cnki:downloadedtime,cnki:fulltext,cnki:smarts";
        
    public static String getUrl(String start){
        String ret = PRE_URL + NAVI + FIELDS;
        return ret;
    }
}
