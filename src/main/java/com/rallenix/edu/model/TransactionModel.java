/*
 * Holds one recorded payment of a student (amount, receipt number, date, payment mode and
 * comments) as a bean with no logic.
 */
package com.rallenix.edu.model;

/**
 * One payment, center/{c}/transaction/byStudent/{student}/{key}; date in epoch milliseconds.
 */
public class TransactionModel {

    /**
     * Whole units in an int, so a fractional amount cannot be held.
     */
    private int amountPaid;
    private String receiptNo;
    /**
     * Epoch milliseconds as a primitive, so a payment read without a date holds 0.
     */
    private long date;
    private String paymentMode;
    private String comments;

    public int getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(int amountPaid) {
        this.amountPaid = amountPaid;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
