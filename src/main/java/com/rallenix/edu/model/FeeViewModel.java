/*
 * Collects what one fee card shows as plain properties with no constructor or logic: receipt
 * details, the stage, amounts as text and as whole numbers, a completion flag, and the particulars
 * both as a map and as two prepared strings. Nothing here derives one value from another, so
 * balance is whatever the caller set, not a result of amount, discount or fine.
 */
package com.rallenix.edu.model;

import java.util.HashMap;

/**
 * What a fee card shows: one fee stage with its particulars, payments and balance.
 */
public class FeeViewModel {

    private String feeType;
    private String receiptNo;
    private String receiptUrl;
    /**
     * Values are typed Object, so each must be cast by its reader; null until set, and the getter
     * returns this same map, not a copy.
     */
    private HashMap<String, Object> particularsMap;
    /**
     * Like discount and fine, reads 0 when unset, so a zero balance alone does not show a stage as
     * paid; complete is kept separately.
     */
    private int balance;
    private String stageKey;
    private String stageName;
    private String userID;
    /**
     * Text while balance, discount and fine are ints; arithmetic across them needs amount parsed
     * first, and Integer.parseInt throws NumberFormatException on non-numeric text.
     */
    private String amount;
    private String description;
    private boolean complete;
    private int discount;
    private int fine;
    /**
     * The two strings are independent of particularsMap; changing the map leaves them as they
     * were.
     */
    private String particularsNameString;
    private String particularsAmountString;
    private String transactionKey;

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public HashMap<String, Object> getParticularsMap() {
        return particularsMap;
    }

    public void setParticularsMap(HashMap particularsMap) {
        this.particularsMap = particularsMap;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getStageKey() {
        return stageKey;
    }

    public void setStageKey(String stageKey) {
        this.stageKey = stageKey;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getFine() {
        return fine;
    }

    public void setFine(int fine) {
        this.fine = fine;
    }

    public String getParticularsNameString() {
        return particularsNameString;
    }

    public void setParticularsNameString(String particularsNameString) {
        this.particularsNameString = particularsNameString;
    }

    public String getParticularsAmountString() {
        return particularsAmountString;
    }

    public void setParticularsAmountString(String particularsAmountString) {
        this.particularsAmountString = particularsAmountString;
    }

    public String getTransactionKey() {
        return transactionKey;
    }
}
