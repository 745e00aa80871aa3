// Stand-in for the Paytm payment SDK's TransactionManager: it reaches no gateway and answers unpaid
// (the transaction is cancelled); only a test may switch it to answer paid.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TransactionManager {
    /** Set by tests only: the next transactions answer TXN_SUCCESS through onTransactionResponse. */
    public static boolean testAnswerPaid = false;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    // No payment page is shown here: the address is taken and not used.
    public void setShowPaymentUrl(String url) {
    }

    // Nothing is started for a result: the answer comes through the callback alone.
    public void startTransaction(Activity activity, Integer requestCode) {
        boolean paid = testAnswerPaid;
        Bundle bundle = new Bundle();
        bundle.putString("ORDERID", order.orderId);
        bundle.putString("TXNAMOUNT", order.amount);
        bundle.putString("STATUS", paid ? "TXN_SUCCESS" : "TXN_FAILURE");
        bundle.putString("RESPMSG", paid ? "Txn Success" : "no payment gateway here: nothing was paid");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onTransactionResponse(bundle);
            } else {
                callback.onTransactionCancel("no payment gateway here: nothing was paid", bundle);
            }
        });
    }
}
