package com.jalrolix.smsfw.smsws;

import com.jalrolix.utility.PropertiesUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import utils.Config;

/**
 * Holds the endpoints read from smsgateway.cfg and hands them out round-robin. All state is
 * static.
 */
public class SmsWsManager {
	private static Logger logger = Logger.getLogger(SmsWsManager.class);
	private static String loggerLabel = "SmsWsManager: ";
	private static SmsWsManager instance = null;
	private static ArrayList<SmsWs> listSmsWs;
	private static int order = 0; // the vi tri order cua smsws trong mang
	
	public static String msisdnTest;
	public static String messageTest;
	public static String channelTest;
	public static long periodCheck;

	/**
	 * Each construction rebuilds the shared list, with ids starting again at 0.
	 */
	public SmsWsManager() throws Exception {
		logger.info(loggerLabel + "Init SmsWs");
		listSmsWs = initSmsWsInfo();

	}

	public static SmsWsManager getInstance() throws Exception {
		if (instance == null)
			instance = new SmsWsManager();

		return instance;
	}

	private ArrayList<SmsWs> initSmsWsInfo() throws Exception {

		PropertiesUtils pro = new PropertiesUtils();
		pro.loadPropertiesEpt(Config.configDir + File.separator + "smsgateway.cfg");

		String[] strInfo = pro.getProperties();
		int index = 0;
		// An empty property file makes this array access throw.
		String line = strInfo[index++];

		msisdnTest = pro.getProperty("MSISDN_TEST", "84900000000");
		messageTest = pro.getProperty("MESSAGE_TEST", "test message");
		channelTest = pro.getProperty("CHANNEL_TEST", "154");
		// PERIOD_CHECK is passed to Thread.sleep, so it is in milliseconds. The default 30000 is
		// 30 s.
		periodCheck = Long.parseLong(pro.getProperty("PERIOD_CHECK", "30000"));

		ArrayList<SmsWs> listSmsInfo = new ArrayList();

		// Each [SMSWS] header starts one endpoint. For example, "[SMSWS]", "URL=a", "USERNAME=u",
		// "[SMSWS]", "URL=b" gives ids 0 and 1, and the second one has an empty user and password.
		while (index <= strInfo.length) {
			String url = "";
			String user = "";
			String pass = "";

			// find [SMSWS] section
			while (index < strInfo.length) {
				if (line.trim().toUpperCase().equals("[SMSWS]")) {
					break;
				} else {
					line = strInfo[index++];
				}
			} // end while

			// A header on the last line, or no header at all, ends parsing without adding an
			// endpoint.
			if (index >= strInfo.length)
				break;

			line = strInfo[index++];

			// read Info of SMSWS

			while (index <= strInfo.length) {
				// Any line that contains the header text ends the current section.
				if (line.trim().toUpperCase().indexOf("[SMSWS]") >= 0)
					break;

				if (line.trim().length() > 0) {

					// Keys match without regard to case. For "URL=a=b" the value is "a", and for
					// "PASSWORD=" it is empty.
					String[] info = line.split("=", -1);
					if (info[0].trim().toUpperCase().equals("URL"))
						url = info[1].trim();
					if (info[0].trim().toUpperCase().equals("USERNAME"))
						user = info[1].trim();
					if (info[0].trim().toUpperCase().equals("PASSWORD"))
						pass = info[1].trim();
				}
				
				
				
				if (index >= strInfo.length)
					break;

				line = strInfo[index++];
			} // end while sms info

			// The id equals the list position. getWebservice and the failover id checks depend on
			// this.
			SmsWs smsWs = new SmsWs(listSmsInfo.size(), url, "http://tempuri.org/", user, pass, true);

			listSmsInfo.add(smsWs);

		} // end while read info

		return listSmsInfo;
	}

	// get the vi tri tiep theo trong ham lay round-robin
	public synchronized static SmsWs getWebservice() {
		
		/*
		ex : O1 , O2 , O3 
		=> get O1 , order hien tai =1
		=> get O2 , order hien tai =  2
		 =>get O3 , order hien tai = 0 (vi 3 >2)
		 */

		// Counts the locked endpoints skipped in this call. Once every one has been skipped, all
		// are unlocked and the scan starts again.
		int lockedCount = 0;
		try {
			while (true) {
				// neu tat ca deu block thi get lai tu dau 
				if (lockedCount > listSmsWs.size() - 1) {
					logger.info("All SmsWS is blocked => set active status for all");
					for (int i = 0; i < listSmsWs.size(); i++) {
						listSmsWs.get(i).setStatus(0);
					}
					lockedCount = 0;
				}
				// neu order vuot qua cuoi danh sach => tu dau
				if (order > listSmsWs.size() -1) {
					order = 0;
				}

				// With O1, O2, O3, O2 locked and order 1, O2 is skipped and O3 is returned. order
				// becomes 3 and wraps to 0 on the next call.
				if (listSmsWs.get(order).getStatus() == 0) {
					return listSmsWs.get(order++);
				} else {
					lockedCount++;
					order++;
				}

			} // end while

		} catch (Exception ex) {

			// An empty or unbuilt list ends here, so the caller gets null.
			logger.error("Get SmsWs fails, return Null:.........", ex);

			return null;
		}

	}

}
