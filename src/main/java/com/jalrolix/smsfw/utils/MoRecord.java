/*
 * Carries one incoming row through processing together with what processing adds to it, such as
 * the answer message, the error code and the handling node. It implements the queue's Record
 * interface: getID gives the numeric id as a decimal string, and setBatchId records the batch the
 * record was handed out in. String constants hold column names (MO_ID, MSISDN and others).
 */
package com.jalrolix.smsfw.utils;

import com.jalrolix.cluster.agent.integration.Record;

import java.sql.Timestamp;

/**
 * One MO row (incoming SMS) with what processing adds to it: the answer message, the error code
 * and the node that handled it. Boxed fields stay null when no value is known.
 */
public class MoRecord implements Record {

    public static final String MO_ID = "MO_ID";
    public static final String MSISDN = "MSISDN";
    public static final String COMMAND = "COMMAND";
    public static final String PARAM = "PARAM";
    public static final String RECEIVE_TIME = "RECEIVE_TIME";
    public static final String CHANNEL = "CHANNEL";
    public static final String ACTION_TYPE = "ACTION_TYPE";

    /**
     * A primitive long, so it is 0 until setId runs, and getID then gives "0"; the boxed fields
     * start as null instead.
     */
    private long id;
    private String msisdn;
    private Long subId;
    private String productCode;
    private Integer subType;
    private String command;
    private String param;
    private Timestamp receiveTime;
    private String channel;
    /**
     * Boxed so that a missing value can be held as null; unboxing a null getActionType result into
     * an int throws NullPointerException.
     */
    private Integer actionType;
    private String errCode;
    private String errOcs;
    private Long fee;
    private String message;
    private String nodeName;
    private String clusterName;
    /**
     * The only field written through the Record interface; it is printed by toString.
     */
    private String batchId;

    @Override
    public String getID() {
        // Long.toString gives the plain decimal form, so id 21 gives "21"; ids passed around as
        // strings, such as "11" and "13" in DbProcessorFWTest, take this form.
        return Long.toString(id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public Long getSubId() {
        return subId;
    }

    public String getProductCode() {
        return productCode;
    }

    public Integer getSubType() {
        return subType;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Timestamp getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Timestamp receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrOcs() {
        return errOcs;
    }

    public Long getFee() {
        return fee;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getBatchId() {
        return batchId;
    }

    @Override
    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    @Override
    public String toString() {
        // Prints only some fields, leaving out subId, productCode, subType, receiveTime, errOcs,
        // fee, nodeName and clusterName; unset fields print as null, so a record with only id 22
        // set starts MoRecord{id=22, msisdn=null, ...}.
        return "MoRecord{" +
                "id=" + id +
                ", msisdn=" + msisdn +
                ", command=" + command +
                ", param=" + param +
                ", channel=" + channel +
                ", actionType=" + actionType +
                ", batchId=" + batchId +
                ", errCode=" + errCode +
                ", message=" + message +
                '}';
    }
}
