/*
 * Holds the build-wide customer settings and resolves the firmware download directory for that
 * customer. Both getters compare the fixed customer ID, ignoring case, against the known IDs and
 * pick the matching directory, falling back to the generic one. The V3 getter appends a v3/
 * subdirectory.
 */
package com.fenbevel.ceres.whs;

public class ProjectDefineValue {
	//游标：客户的id（客户ID以字符串形式定义）
	public static final String CUSTOMER_ID = "ALC";
    public static final String FW_SERVER_URL = "http://203.0.113.10/download/";

    public static final String FW_SERVER_URL_ABUS = "http://203.0.113.10/download/abus/";

    public static final String FW_SERVER_URL_ALC = "http://203.0.113.10/download/alc/";

    public static final String FW_SERVER_URL_UNIDEN = "http://203.0.113.10/download/uniden/";

    //固件升级后大概多短时间让主机重启，以便使新固件生效，单位是秒。
    public static final int FW_UPDATE_REBOOT_TIME_INTERVAL = 300;

    //告警列表、事件列表是不是需要分节
    public static final boolean SEGMENT_EVENT_LIST = true;

    //****************************************************************************************************//
    //功能----固件升级
    //****************************************************************************************************//
    public static final String getFwServerUrl(){
        String fwUrlStr = "";
        // CUSTOMER_ID is a compile-time constant set to ALC, so only the ALC branch is reached;
        // any unlisted ID gets the shared base directory.
        if(CUSTOMER_ID.equalsIgnoreCase("JSW")) {
            fwUrlStr = FW_SERVER_URL;
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("Uniden")) {
            fwUrlStr = FW_SERVER_URL_UNIDEN;
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("ABUS")) {
            fwUrlStr = FW_SERVER_URL_ABUS;
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("ALC")) {
            fwUrlStr = FW_SERVER_URL_ALC;
        }
        else {
            fwUrlStr = FW_SERVER_URL;
        }

        // The default host is replaced by the whs.fw.server system property when it is set;
        // without it the replace leaves the string unchanged.
        return fwUrlStr.replace("203.0.113.10", System.getProperty("whs.fw.server", "203.0.113.10"));
    }

    public static final String getFwServerUrlV3(){
        String fwUrlStr = "";
        if(CUSTOMER_ID.equalsIgnoreCase("JSW")) {
            fwUrlStr = FW_SERVER_URL + "v3/";
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("Uniden")) {
            fwUrlStr = FW_SERVER_URL_UNIDEN + "v3/";
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("ABUS")) {
            fwUrlStr = FW_SERVER_URL_ABUS + "v3/";
        }
        else if(CUSTOMER_ID.equalsIgnoreCase("ALC")) {
            fwUrlStr = FW_SERVER_URL_ALC + "v3/";
        }
        else {
            fwUrlStr = FW_SERVER_URL + "v3/";
        }

        // Unlike getFwServerUrl, no host substitution from the system property is applied here.
        return fwUrlStr;
    }

	/**
	 * Private constructor: the class exposes only static members and is never instantiated.
	 */
	private ProjectDefineValue(){}
	
	
}
