/*
 * Sends SMS through one gateway web-service endpoint and fails over to the others when a send
 * fails. Each send goes to the MtStub, and a return of 0 counts as success. On any other result
 * the endpoint marks itself locked (status 1), starts its background checker and asks
 * SmsWsManager.getWebservice for the next unlocked endpoint in round-robin order. The send is
 * retried there, recursively, until one succeeds or the manager hands back the endpoint with the
 * starting id. The checker re-tests a locked endpoint with a test message every
 * SmsWsManager.periodCheck ms and sets status back to 0 once a test send works.
 */
package com.jalrolix.smsfw.smsws;

import com.jalrolix.smsfw.manager.AppManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import sendmt.MtStub;

public class SmsWs {
	private int id;
	private String url;
	private String xmlns;
	private String user;
	private String pass;
	/**
	 * Every send call goes through this stub; it stays null when the constructor gets initStub
	 * false, until setStub supplies one.
	 */
	private MtStub stub;

	private volatile int status; // 0 OK, 1 lock
	private String loggerLabel;
	private Logger logger;
	private WebserviceChecker checker;
	/**
	 * One pool per instance, used only to run this instance's checker.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * True while a checker task is queued or running; set under startChecker's lock and cleared by
	 * the checker itself when it stops.
	 */
	private volatile boolean startChecker = false;

	public SmsWs() {
		
	}

	
	public SmsWs(int id, String url, String xmlns, String user, String pass, boolean initStub) {
		this.id = id;
		this.url = url;
		this.xmlns = xmlns;
		this.user = user;
		this.pass = pass;

		if (initStub) 
			this.stub = new MtStub(url, xmlns, user, pass);

		this.status = 0;
		this.logger = Logger.getLogger(SmsWs.class);
		// The label is the URL read once here, so a later setUrl does not change the prefix of log
		// lines.
		this.loggerLabel = getInfor();
		this.checker = new WebserviceChecker();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public MtStub getStub() {
		return stub;
	}

	public void setStub(MtStub stub) {
		this.stub = stub;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getXmlns() {
		return xmlns;
	}

	public void setXmlns(String xmlns) {
		this.xmlns = xmlns;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int send(String sessionId, String serviceId, String sender, String receiver, String contentType,
			String content, String status) {
		return this.stub.send(sessionId, serviceId, sender, receiver, contentType, content, status);
	}

	public int send(String sessionId, String serviceId, String sender, String receiver, String contentType,
			byte[] content, String status) {
		return this.stub.send(sessionId, serviceId, sender, receiver, contentType, content, status);
	}

	/**
	 * Gives URL and user on separate CRLF-ended lines and leaves the password out.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("URL = ");
		buffer.append(this.url);
		buffer.append("\r\n");
		buffer.append("USER = ");
		buffer.append(this.user);
		buffer.append("\r\n");
		return buffer.toString();
	}

	public String getInfor() {
		return this.url;
	}

	/**
	 * The synchronized check-and-set keeps a second failure from submitting a second checker for
	 * the same endpoint while one is still active.
	 */
	public synchronized void startChecker() {
		if (!this.startChecker) {
			this.startChecker = true;
			executor.execute(this.checker);
		}
	}

	public int sendSmsAll(String message, String msisdn, String fromChannel) {
				
		int error = -1;
		int mainId = this.getId();


		long timeSt = System.currentTimeMillis();
		
		// Plain text goes with service "SMS", content type "0" and status "1"; a retry on another
		// endpoint in sendOther uses service "warning" with content type 0.
		error = this.send("0", "SMS", fromChannel, msisdn, "0", message, "1");

		this.logTime("Time to send sms with error " + error, timeSt);

		if (error == 0)
			return error;
		else {
			this.status = 1;
			this.startChecker();
			// getWebservice resets every status to 0 when all endpoints are locked, so the
			// endpoint it returns may be this one again.
			SmsWs other = SmsWsManager.getWebservice();
			if (mainId != other.getId()) { // not equal
				logger.info(this.loggerLabel + " Change to SmsWS " + other.getInfor());
				return sendOther(message, msisdn, fromChannel, mainId, other, 0);
			} else {
				logger.error(this.loggerLabel + " All smsws error, send: " + message + " to MSISDN " + msisdn + " ERROR");
			}
		}

		return error;
	}

	public int sendSmsUnicode(String message, String msisdn, String fromChannel) {
		
		
		int error = -1;
		int mainId = this.getId();

		long timeSt = System.currentTimeMillis();

		byte message16Bit[] = null;
		try {
			// UTF-16BE takes two bytes per BMP character, e.g. "Hi" becomes 00 48 00 69; every JVM
			// supports this charset, so the catch is not expected to run.
			message16Bit = message.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException ex) {
			logger.info("Message.getBytes(\"UTF-16BE\") is ERROR");
		}

		// Content type "1" marks the byte payload as 16-bit; the same bytes and type 1 are passed
		// on if another endpoint must take over.
		error = this.send("0", "warning", fromChannel, msisdn, "1", message16Bit, "1");
		this.logTime("Time to send sms", timeSt);

		if (error == 0)
			return error;

		this.status = 1;
		this.startChecker();
		
		SmsWs other = SmsWsManager.getWebservice();

		if (mainId != other.getId()) { // not equal
			logger.info(this.loggerLabel + " Change to SmsWS " + other.getInfor());
			return this.sendOtherUnicode(message16Bit, msisdn, fromChannel, mainId, other, 1);
		} else {
			logger.error(this.loggerLabel + " All smsws error, send: " + message + " to MSISDN " + msisdn + " ERROR");
		}

		return error;
	}
	
	
	public int sendSmsAll(String message, String msisdn, String fromChannel, int messageType) {
		
		int error = -1;
		int mainId = this.getId(); 
		
		long timeSt = System.currentTimeMillis();
		
		// The caller's messageType becomes the content type string, e.g. 2 gives "2", and this
		// first attempt sends status "0".
		error = this.send("0", "SMS", fromChannel, msisdn, messageType + "", message, "0");

		this.logTime("Time to send sms with error " + error, timeSt);

		if (error == 0)
			return error;

		else {
			
			this.status = 1;
			this.startChecker();
			SmsWs other = SmsWsManager.getWebservice(); 
			
			if (mainId != other.getId()) { // not equal
				
				logger.info(this.loggerLabel + " Change to SmsWS " + other.getInfor());
				return sendOther(message, msisdn, fromChannel, mainId, other, messageType);
				
			} else {				
				logger.error(this.loggerLabel + " All smsws error, send: " + message + " to MSISDN " + msisdn + " ERROR");				
			}
		}
		return error;	
	}

	/**
	 * The mainId given by the first caller is never changed through the recursion, so the chain
	 * stops only on a successful send or when the round-robin reaches that first endpoint again.
	 */
	public int sendOther(String message, String msisdn, String fromChannel, int mainId, SmsWs smsws, int messageType) {

		int error = -1;

		long timeSt = System.currentTimeMillis();
		error = smsws.send("0", "warning", fromChannel, msisdn, messageType + "", message, "1");

		this.logTime("Time to send sms", timeSt);

		if (error == 0)
			return error;
		else {
			// The failing endpoint, not this one, is locked and gets its own checker.
			smsws.setStatus(1);
			smsws.startChecker();
			SmsWs other = SmsWsManager.getWebservice();

			if (mainId != other.getId()) { // not equal
				logger.info(this.loggerLabel + " Change to SmsWS " + other.getInfor());
				return this.sendOther(message, msisdn, fromChannel, mainId, other, messageType);
			} else {
				logger.error(this.loggerLabel + " All smsws error, send: " + message + " to MSISDN " + msisdn + " ERROR");
			}
		}

		return error;
	}

	// send other message Unicode
	public int sendOtherUnicode(byte[] message, String msisdn, String fromChannel, int mainId, SmsWs smsws,
			int messageType) {

		int error = -1;

		long timeSt = System.currentTimeMillis();
		error = smsws.send("0", "warning", fromChannel, msisdn,messageType + "", message, "1");
		this.logTime("Time to send sms", timeSt);

		if (error == 0)
			return error;
		else {
			smsws.setStatus(1);
			smsws.startChecker();
			SmsWs other = SmsWsManager.getWebservice();

			if (mainId != other.getId()) { // not equal
				logger.info(this.loggerLabel + "Change to SmsWS " + other.getInfor());
				return this.sendOtherUnicode(message, msisdn, fromChannel, mainId, other, messageType);
			} else {
				// The bytes are decoded back with the same UTF-16BE charset so the log shows
				// readable text.
				logger.error(this.loggerLabel + "All smsws error, send: " + new String(message, StandardCharsets.UTF_16BE) + " to MSISDN " + msisdn + " ERROR");
			}
		}

		return error;
	}

	
	/**
	 * Elapsed time is now minus timeSt, e.g. 1350 - 1000 = 350 ms.
	 */
	public void logTime(String strLog, long timeSt) {
		long timeEx = System.currentTimeMillis() - timeSt;

		// Slow calls are logged as warnings with a level label from AppManager, but only once
		// AppManager.loggerSmswsMap has been set; every other call is logged at info.
		if ((timeEx >= AppManager.minTimeSmsws) && (AppManager.loggerSmswsMap != null))
			logger.warn(loggerLabel + AppManager.getTimeLevelSmsws(timeEx) + ": " + strLog + ": " + timeEx + " ms\n");
		else
			logger.info(loggerLabel + strLog + ": " + timeEx + " ms");
		
	}
	
	// kiem tra trang thai webservice
	private class WebserviceChecker implements Runnable {

		public WebserviceChecker() {
		}

		/**
		 * Sleeps first, then checks, so a locked endpoint is re-tested no sooner than one period
		 * after it failed.
		 */
		@Override
		public void run() {

			int error = -1;
			long timeSt = System.currentTimeMillis();

			String label = SmsWs.this.getInfor() + ":";
			SmsWs.this.logger.info(label + "Start thread check webservice ");

			while (true) {
				try {
					// Any exception from the sleep is ignored, and the check goes on as if the
					// sleep had finished.
					Thread.sleep(SmsWsManager.periodCheck);
				} catch (Exception ex) {
				}

				// The status may already be 0 when getWebservice has reset all endpoints, so the
				// checker simply stops without a test send.
				if (SmsWs.this.status == 0) {
					SmsWs.this.logger.info(label + " no need to check ,status =" + SmsWs.this.status);
					SmsWs.this.startChecker = false;
					break;
				} else {
					error = -1;
					timeSt = System.currentTimeMillis();
					
					// The test goes through this endpoint's own stub, to the configured test
					// number and channel.
					error = SmsWs.this.send("0", "warning", SmsWsManager.channelTest, SmsWsManager.msisdnTest, "0",
							SmsWsManager.messageTest, "1");
					SmsWs.this.logTime("Time to send sms", timeSt);

					// Only a return of 0 unlocks the endpoint; any other result leaves it locked
					// and starts another period of waiting.
					if (error == 0) {
						SmsWs.this.status = 0;
						SmsWs.this.startChecker = false;
						SmsWs.this.logger.info(label + "Test webservice  success");
						return;
					} else {
						SmsWs.this.logger.info(label + "Test webservice  fail");
					}
				}
			}
		}
		

	}



	

}
