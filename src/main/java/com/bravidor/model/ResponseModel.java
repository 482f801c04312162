/*
 * A mutable record that a parser fills field by field through its setters, one instance for each
 * reply or record. No field is required: each keeps its Java default of 0, false or null until
 * set, so a reader can't tell a set 0 from an unset one and must go by cmdId to know which fields
 * apply.
 */
package com.bravidor.model;

/**
 * One band reply or data record, as ResponseParser reads it.
 */
public class ResponseModel {

    private int cmdId;
    /**
     * false is also the unset value, so a reply whose parser never sets status reads as failed.
     */
    private boolean status;
    private int errorCode;
    private String errorMessage;
    private String userId;
    private int numberOfData;
    private int dataNumber;
    private String macAddress;
    private String typeOfDevice;

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getNumberOfData() {
        return numberOfData;
    }

    public void setNumberOfData(int numberOfData) {
        this.numberOfData = numberOfData;
    }

    public int getDataNumber() {
        return dataNumber;
    }

    public void setDataNumber(int dataNumber) {
        this.dataNumber = dataNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setTypeOfDevice(String typeOfDevice) {
        this.typeOfDevice = typeOfDevice;
    }
}
