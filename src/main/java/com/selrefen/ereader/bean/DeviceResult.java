/*
 * Serializable result of a device registration or token call: the device token and its time, the
 * device id, and the reply's status, message and error code. Two of the getters replace a null
 * field with a default and store it, so reading them changes the object.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

public class DeviceResult implements Serializable {
    public static final long serialVersionUID = 1L;
    public String dToken;
    public String message;
    public String status;
    public String deviceId;
    public String dTokenTime;
    public String errorCode;


    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * The first call on a null errorCode writes "" into the field, so later toString output shows
     * an empty value instead of null.
     */
    public String getErrorCode() {
        if(errorCode == null)
           errorCode = "";
        return errorCode;
    }

    /**
     * A null message becomes "server is unavailable" and is kept, so a reply with no message reads
     * as that text to every later caller and to toString.
     */
    public String getMessage()
    {
        if(message==null)
            message="server is unavailable";
        return message;
    }

    public String getStatus()
    {
        return status;
    }

    public String getdToken()
    {
        return dToken;
    }

    public String getdTokenTime()
    {
        return dTokenTime;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setdToken(String dToken)
    {
        this.dToken = dToken;
    }

    public void setdTokenTime(String dTokenTime)
    {
        this.dTokenTime = dTokenTime;
    }

    @Override
    public String toString() {
        return "DeviceResult [dToken=" + dToken + ", message=" + message
                + ", status=" + status + ", deviceId=" + deviceId
                + ", dTokenTime=" + dTokenTime + ", errorCode=" + errorCode
                + "]";
    }
}
