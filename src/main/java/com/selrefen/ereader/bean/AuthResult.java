/*
 * Serializable holder for the result of an authentication call: user name, user token, customer
 * code, and the reply's status and message strings, each with a plain getter and setter.
 */
package com.selrefen.ereader.bean;

import java.io.Serializable;

public class AuthResult implements Serializable {
    public static final long serialVersionUID = 1L;
    public String userName;
    public String uToken;
    public String message;
    public String status;
    public String customerCode;

    public String getCustomerCode() {
        return customerCode;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public String getuToken() {
        return uToken;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setuToken(String uToken) {
        this.uToken = uToken;
    }

    /**
     * Prints every field, including the raw uToken value, so the output contains the token text.
     */
    @Override
    public String toString() {
        return "AuthResult [userName=" + userName + ", uToken=" + uToken
                + ", message=" + message + ", status=" + status
                + ", customerCode=" + customerCode + "]";
    }
}
