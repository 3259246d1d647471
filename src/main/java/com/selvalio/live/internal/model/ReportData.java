package com.selvalio.live.internal.model;

/**
 * One report to the report server: ReportClient sends the fields from vid to val2 as its query.
 */
public final class ReportData {
    public String vid;
    public String host;
    public int step;
    public String loc;
    public String pid;
    public String version;
    public String env;
    public String cmid;
    public int platform;
    public String timestamp;
    public int protocol;
    public int network;
    public String val;
    public int bi;
    public int bt;
    public String val1;
    public String val2;

    public String transaction;
    public String packageVersion;
    public String deviceId;
    public int type;
    public int event;
    public int pushType;
    public String msg;
    public int code;
    public String vcodec;
    public String acodec;
    public int vbitrate;
    public int abitrate;
}
