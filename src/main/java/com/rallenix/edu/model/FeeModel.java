/*
 * Holds one fee payment: the amount paid, a timestamp in epoch milliseconds, what it paid for, and
 * a map of particulars from item name to amount. getDate returns display text rather than the
 * stored timestamp.
 */
package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FeeModel {

    private int amountPaid;
    /**
     * Epoch milliseconds; boxed, so it stays null until it is set.
     */
    private Long date;
    private String paymentFor;
    private Map<String,Integer>particulars ;

    public FeeModel(){}

    public FeeModel(int amountPaid, Long date, String paymentFor, Map<String, Integer> particulars) {
        this.amountPaid = amountPaid;
        this.date = date;
        this.paymentFor = paymentFor;
        this.particulars = particulars;
    }

    public int getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(int amount) {
        this.amountPaid = amount;
    }

    /**
     * Uses the default locale and time zone, so 0 becomes "1 Jan 1970" under UTC; a null date
     * fails when it is unboxed.
     */
    public String getDate() {
        Date date=new Date(this.date);
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date);
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Map<String,Integer> getparticulars() {
        return particulars;
    }

    public void setparticulars(Map<String,Integer> particulars) {
        this.particulars = particulars;
    }

    public String getPaymentFor() {
        return paymentFor;
    }

    public void setPaymentFor(String paymentFor) {
        this.paymentFor = paymentFor;
    }
}
