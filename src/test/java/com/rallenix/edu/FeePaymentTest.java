/*
 * Drives the student's fee screens under Robolectric, seeding one set of fee data under different
 * center keys to take each payment path. The ACADEMY key uses the in-app merchant flow with the
 * info node's env and mid, NOORUL the web gateway page and outcome screen, and SPARADISE the
 * checkout centers. Each test signs in, seeds FEES, makes s1 and the center the defaults, and
 * opens a screen. Paying means selecting rows, pressing pay now and confirming the dialog, and
 * results are read back from the database through read(). The row, rowText, tap, text and read
 * helpers are static and shared with FeeAccountingTest.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.FeeActivity;
import com.rallenix.edu.activity.ProcessPayment;
import com.rallenix.edu.activity.UserFeeActivity;
import com.rallenix.edu.activity.UserShowPayment;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's fee account and the three ways of paying it (Paytm, NOORUL's web gateway, the checkout centers). */
@RunWith(RobolectricTestRunner.class)
public class FeePaymentTest {

    /**
     * A center's fee data: Term 1 paid (3500); Term 2 (3000) paid 1000 and 500 with a discount of 200, so 1300
     * pending; transport Term 1 pending (700).
     */
    static final String FEES = "{"
            + "\"info\":{\"name\":\"Academy\",\"env\":\"pay.example\",\"mid\":\"M1\"},"
            + "\"student\":{\"profile\":{\"s1\":{\"name\":\"Anu\",\"id\":\"A1\",\"roll\":\"1\",\"course\":\"c1\",\"batch\":\"b1\",\"courseName\":\"Class 10\","
            + "\"batchName\":\"Morning\",\"contact\":\"+91 98\",\"email\":\"anu@x.example\",\"father\":{\"name\":\"Thomas\"}}}},"
            + "\"discountStudents\":{\"s1\":\"d1\"},"
            + "\"discountCategory\":{\"d1\":{\"name\":\"Sibling\",\"on\":\"PARTICULAR\",\"type\":\"AMOUNT\",\"particulars\":{\"Tuition\":200}}},"
            + "\"course\":{\"details\":{\"c1\":{\"fee\":\"f1\"}}},"
            + "\"feeStructure\":{\"f1\":{\"stages\":{"
            + "\"t1\":{\"name\":\"Term 1\",\"dueDate\":1775001600000,\"particulars\":{\"Tuition\":3000,\"Books\":500}},"
            + "\"t2\":{\"name\":\"Term 2\",\"dueDate\":1785001600000,\"particulars\":{\"Tuition\":3000}}}}},"
            + "\"transport\":{\"feeStructure\":{\"stages\":{\"r1\":{\"name\":\"Term 1\",\"dueDate\":1775001600000}}},"
            + "\"attendees\":{\"s1\":{\"stoppage\":\"p1\"}},\"stoppage\":{\"p1\":{\"name\":\"Lake Road\",\"fare\":700}}},"
            + "\"transaction\":{\"byStage\":{\"s1\":{\"t1\":{\"x1\":{\"amountPaid\":3500,\"discount\":0,\"fine\":0,\"date\":1775101600000}},"
            + "\"t2\":{\"x2\":{\"amountPaid\":1000,\"discount\":-200,\"fine\":0,\"date\":1775201600000},"
            + "\"x3\":{\"amountPaid\":500,\"discount\":-200,\"fine\":0,\"date\":1775301600000}}}},"
            + "\"byStudent\":{\"s1\":{"
            + "\"x1\":{\"amountPaid\":3500,\"receiptNo\":\"R1\",\"date\":1775101600000,\"paymentMode\":\"Cash\",\"comments\":\"\","
            + "\"paymentStages\":{\"t1\":\"Term 1\"},\"particulars\":{\"Tuition\":3000,\"Books\":500}},"
            + "\"x2\":{\"amountPaid\":1000,\"receiptNo\":\"R2\",\"date\":1775201600000,\"paymentMode\":\"Cash\",\"comments\":\"\","
            + "\"paymentStages\":{\"t2\":\"Term 2\"},\"particulars\":{\"Tuition\":1000}},"
            + "\"x3\":{\"amountPaid\":500,\"receiptNo\":\"R3\",\"date\":1775301600000,\"paymentMode\":\"Cash\",\"comments\":\"\","
            + "\"paymentStages\":{\"t2\":\"Term 2\"},\"particulars\":{\"Tuition\":500}}}}}"
            + "}";

    /**
     * Set by the sign-in in setUp; payments are recorded under it in transaction/byUser and
     * transaction/initiated.
     */
    private String uid;

    @Before
    public void setUp() {
        TestData.reset();
        uid = TestData.signIn("parent@x.example");
    }

    @Test
    public void feeAccountShowsStagesTotalsAndReceipt() {
        // Rows are ordered by fee stage, then transport: 0 is Term 1, 1 is Term 2, and 2 is
        // transport Term 1.
        UserFeeActivity activity = openFees(UserFeeActivity.class, "ACADEMY", FEES);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("PAID 3500", rowText(list, 0, R.id.textViewAmount));
        assertEquals("PENDING 1300", rowText(list, 1, R.id.textViewAmount));
        // Only the prefix is compared; the last date follows it.
        assertTrue(rowText(list, 1, R.id.textViewDescription).startsWith("for Term 2\nlast date "));
        // The Discount line appears once, as -200, although both Term 2 transactions carry -200,
        // so the pending sum is 3000 - 1000 - 500 - 200 = 1300.
        assertEquals("Tuition\nPayment R2\nPayment R3\nDiscount", rowText(list, 1, R.id.textViewNames));
        assertEquals("3000 INR\n-1000 INR\n-500 INR\n-200 INR", rowText(list, 1, R.id.textViewAmounts));
        assertEquals(activity.getString(R.string.transport_fee), rowText(list, 2, R.id.textViewFeeType));
        assertEquals("PENDING 700", rowText(list, 2, R.id.textViewAmount));

        tap(list, 1);
        tap(list, 2);
        // Tapping adds rows to the selection: 1300 + 700 = 2000, printed as a double.
        assertEquals("Total : 2000.0", text(activity, R.id.bottomSheetHeading));
        // Selected names are joined with " , ", and the transport row is named Transport followed
        // by its stage name.
        assertTrue(text(activity, R.id.textViewPaymentFor).contains("Term 2 , Transport Term 1"));

        row(list, 0).findViewById(R.id.imageButtonReceipt).performClick();
        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), receipt.getComponent().getClassName());
        // The center key names the receipt page, here ACADEMY.html, and receipt number R1 is in
        // its query.
        assertTrue(receipt.getStringExtra("URL").contains("/ACADEMY.html?") && receipt.getStringExtra("URL").contains("R1"));
        assertTrue(receipt.getStringExtra("URL").contains(Uri.encode("paymentFor=Term 1&")));

        // A student without the full profile is told there is nothing to show.
        TestData.seed("center/ACADEMY/student/profile", "{\"s1\": null}");
        // A second screen is built on the same defaults, and the toast is read after it loads.
        Robolectric.buildActivity(UserFeeActivity.class).setup();
        TestData.idle();
        assertEquals(activity.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderFeeCopyOpensOnItsData() {
        FeeActivity activity = openFees(FeeActivity.class, "ACADEMY", FEES);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The older screen lists the same three rows from the same data.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("PAID 3500", rowText(list, 0, R.id.textViewAmount));
        assertEquals("PENDING 700", rowText(list, 2, R.id.textViewAmount));
    }

    @Test
    public void paytmWithoutMerchantDetailsIsNotAvailable() {
        // With env removed from the info node, the confirmed payment shows a toast and writes
        // nothing under byUser.
        UserFeeActivity activity = openFees(UserFeeActivity.class, "ACADEMY", FEES.replace("\"env\":\"pay.example\",", ""));
        payFor(activity, 1);
        confirm();
        assertEquals("online payment is not available for this institute", ShadowToast.getTextOfLatestToast());
        assertNull(read("center/ACADEMY/transaction/byUser/" + uid));
    }

    @Test
    public void paytmPaymentIsRecordedAndEndsUnpaid() {
        UserFeeActivity activity = openFees(UserFeeActivity.class, "ACADEMY", FEES);
        payFor(activity, 1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The first confirmation was declined with its negative button, so pay now is pressed
        // again before confirming.
        activity.findViewById(R.id.buttonPayNow).performClick();
        confirm();

        // One confirmed attempt makes exactly one byUser record, under a generated key.
        Map<?, ?> byUser = (Map<?, ?>) read("center/ACADEMY/transaction/byUser/" + uid);
        assertEquals(1, byUser.size());
        String key = (String) byUser.keySet().iterator().next();
        Map<?, ?> record = (Map<?, ?>) byUser.get(key);
        // The amount is the pending 1300, while the particulars list Tuition at the stage's full
        // 3000.
        assertEquals(1300L, record.get("amountPaid"));
        assertEquals(3000L, ((Map<?, ?>) record.get("particulars")).get("Tuition"));
        // The outcome is a platform AlertDialog whose message ends with the record key.
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment Failed", shadowOf(answer).getTitle().toString());
        assertTrue(shadowOf(answer).getMessage().toString().endsWith("Key = " + key));
        // byStage for Term 2 still holds only x2 and x3: an unpaid outcome adds no stage
        // transaction.
        assertEquals(2, ((Map<?, ?>) read("center/ACADEMY/transaction/byStage/s1/t2")).size());
    }

    @Test
    public void noorulPaysOnTheGatewayPageAndShowsItsAnswer() {
        UserFeeActivity activity = openFees(UserFeeActivity.class, "NOORUL", FEES);
        payFor(activity, 1);
        confirm();
        // Under NOORUL, confirming writes an initiated record under the user, and its key is what
        // the outcome screen later receives.
        Map<?, ?> initiated = (Map<?, ?>) read("center/NOORUL/transaction/initiated/" + uid);
        String key = (String) initiated.keySet().iterator().next();

        Intent gateway = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessPayment.class.getName(), gateway.getComponent().getClassName());
        ProcessPayment payment = Robolectric.buildActivity(ProcessPayment.class, gateway).setup().get();
        WebView page = payment.findViewById(R.id.webView);
        // The gateway screen loads exactly the URL it was given.
        assertEquals(gateway.getStringExtra("URL"), shadowOf(page).getLastLoadedUrl());
        // A page that is not the response address starts nothing.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://pay.example/checkout", null);
        assertNull(shadowOf(payment).getNextStartedActivity());

        // The response address with status=failure hands the record key to UserShowPayment.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://payments.example/response?status=failure", null);
        Intent outcome = shadowOf(payment).getNextStartedActivity();
        assertEquals(key, outcome.getStringExtra("key"));
        UserShowPayment shown = Robolectric.buildActivity(UserShowPayment.class, outcome).setup().get();
        TestData.idle();
        // The failed status line ends with the record key, and the amount is the pending 1300.
        assertEquals("Transaction Failed\nStatus : " + key, text(shown, R.id.textViewStatus));
        assertEquals("Amount : 1300 INR", text(shown, R.id.textViewAmount));
        // A failed gateway payment leaves Term 2's stage transactions unchanged.
        assertEquals(2, ((Map<?, ?>) read("center/NOORUL/transaction/byStage/s1/t2")).size());
    }

    /** The gateway's paid answer is played by this test alone. */
    @Test
    public void paidOutcomeShowsTheTransactionAndItsReceipt() {
        // The initiated record k1 is seeded directly, with receipt number, date, mode, stage and
        // particulars under byAll.
        TestData.seed("center/NOORUL", FEES);
        TestData.seed("center/NOORUL/transaction/initiated/" + uid, "{\"k1\":{\"byAll\":{\"receiptNo\":\"17760000\",\"date\":1776000000000,"
                + "\"paymentMode\":\"Online\",\"paymentStages\":{\"t2\":\"Term 2\"},\"particulars\":{\"Tuition\":3000}}}}");
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudent("s1");
        // The intent carries a response URL with status=success, the record key k1 and an otpCode
        // of 1300.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserShowPayment.class)
                .putExtra("URL", "https://payments.example/response?status=success").putExtra("key", "k1").putExtra("otpCode", "1300");
        UserShowPayment shown = Robolectric.buildActivity(UserShowPayment.class, intent).setup().get();
        TestData.idle();
        assertEquals("Transaction Complete", text(shown, R.id.textViewStatus));
        assertEquals("Reference No. : k1", text(shown, R.id.textViewReferenceNo));
        assertEquals("Receipt No. : 17760000", text(shown, R.id.textViewReceipt));
        shown.findViewById(R.id.imageButtonReceipt).performClick();
        String receipt = shadowOf(shown).getNextStartedActivity().getStringExtra("URL");
        // The receipt URL is built from the seeded profile and stage: the father's name and the
        // encoded stage name Term 2 both appear in it.
        assertTrue(receipt.contains("Thomas") && receipt.contains("Term%202"));
    }

    @Test
    public void checkoutCentersRecordTheTransactionAndOpenNothing() {
        // Position 2 is the 700 transport stage.
        UserFeeActivity activity = openFees(UserFeeActivity.class, "SPARADISE", FEES);
        payFor(activity, 2);
        confirm();
        Map<?, ?> initiated = (Map<?, ?>) read("center/SPARADISE/transaction/initiated/" + uid);
        Map<?, ?> record = (Map<?, ?>) initiated.values().iterator().next();
        // The initiated record keeps the amount under byAll.
        assertEquals(700L, ((Map<?, ?>) record.get("byAll")).get("amountPaid"));
        // Checkout centers start no screen and leave no alert dialog showing once the record is
        // written.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---- helpers ----

    private static <T extends Activity> T openFees(Class<T> screen, String center, String json) {
        // Seeds the whole center at its key, then makes s1 and that center the defaults before
        // building, so the screen reads the data just seeded.
        TestData.seed("center/" + center, json);
        LocalDB localDB = new LocalDB(RuntimeEnvironment.getApplication());
        localDB.setDefaultStudent("s1");
        localDB.setDefaultStudentCenter(center);
        T activity = Robolectric.buildActivity(screen).setup().get();
        TestData.idle();
        return activity;
    }

    private static void payFor(Activity activity, int position) {
        // Selects one row, then presses pay now, which raises the confirmation dialog.
        tap(activity.findViewById(R.id.recyclerView), position);
        activity.findViewById(R.id.buttonPayNow).performClick();
    }

    /**
     * The confirmation is an androidx AlertDialog, taken from the latest dialog and cast. Its
     * positive button starts the payment, and an idle follows before the caller reads the
     * database.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    static View row(RecyclerView list, int position) {
        // Measuring and laying the list out at 1080 by 6000 gives a view holder to every row of
        // these short lists. A position without a holder makes the call fail.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        // Rows are selected by clicking their cardViewParent, followed by an idle.
        row(list, position).findViewById(R.id.cardViewParent).performClick();
        TestData.idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Object read(String path) {
        // The same one-slot read as ExamTest.value: null when the node is empty or the read is
        // cancelled, with an idle before the slot is returned.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestData.idle();
        return value[0];
    }
}
