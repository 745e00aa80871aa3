// Stand-in for Cloud Functions for Firebase (not served here): the center's callables, written from
// their callers, run in this process over the database replacement; answers arrive on the main looper.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    Task<HttpsCallableResult> dispatch(String name, Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (name) {
                case "allowExam":
                    allowExam(data, source);
                    break;
                // Billing: a token is issued here for the caller's recorded transaction, but no payment
                // gateway is reached: the payment stand-in answers unpaid and verification finds nothing paid.
                case "generatePaytmToken":
                    paytmToken(data, source);
                    break;
                case "verifyPaytmTransaction":
                    source.setResult(new HttpsCallableResult(status("FAILURE", "no payment was received")));
                    break;
                default:
                    source.setException(new FirebaseException("NOT_FOUND: no callable named " + name));
            }
        });
        return source.getTask();
    }

    /**
     * May the student start the paper now? Reads center/{center}/exam/structure/{batch}/{exam}/subjects/{subject}:
     * an open paper answers true at any time; otherwise true only on the paper's date between its start and
     * end time of day (both minutes included), else a message saying why not.
     */
    private void allowExam(Object data, TaskCompletionSource<HttpsCallableResult> source) {
        String center = arg(data, "center"), batch = arg(data, "batch"), exam = arg(data, "exam"), subject = arg(data, "subject");
        if (center.isEmpty() || batch.isEmpty() || exam.isEmpty() || subject.isEmpty()) {
            source.setResult(new HttpsCallableResult("Error: center, batch, exam and subject are needed"));
            return;
        }
        FirebaseDatabase.getInstance().getReference("center").child(center).child("exam").child("structure")
                .child(batch).child(exam).child("subjects").child(subject)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot paper) {
                        source.setResult(new HttpsCallableResult(examAnswer(paper, System.currentTimeMillis())));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        source.setException(error.toException());
                    }
                });
    }

    /**
     * The token of a Paytm transaction the signed-in caller has recorded at
     * center/{center}/transaction/byUser/{uid}/{tkey}: {"status":"SUCCESS","message":token}, else FAILURE
     * with the reason. The token is made on this machine and opens no payment.
     */
    private void paytmToken(Object data, TaskCompletionSource<HttpsCallableResult> source) {
        String center = arg(data, "center"), key = arg(data, "tkey");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || center.isEmpty() || key.isEmpty() || arg(data, "amount").isEmpty()) {
            source.setResult(new HttpsCallableResult(status("FAILURE", "a signed-in user, center, tkey and amount are needed")));
            return;
        }
        FirebaseDatabase.getInstance().getReference("center").child(center).child("transaction").child("byUser")
                .child(user.getUid()).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot transaction) {
                        source.setResult(new HttpsCallableResult(transaction.exists()
                                ? status("SUCCESS", "token-" + UUID.randomUUID())
                                : status("FAILURE", "no such transaction")));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        source.setException(error.toException());
                    }
                });
    }

    private static Object examAnswer(DataSnapshot paper, long now) {
        if (!paper.exists()) {
            return "Error: no such paper";
        }
        if (Boolean.TRUE.equals(paper.child("open").getValue(Boolean.class))) {
            return true;
        }
        Long date = paper.child("date").getValue(Long.class);
        Long start = paper.child("start").getValue(Long.class);
        Long end = paper.child("end").getValue(Long.class);
        if (date == null || start == null || end == null) {
            return "Error: the paper has no date or time";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
        int byDay = day.format(now).compareTo(day.format(date));
        if (byDay != 0) {
            return byDay < 0 ? "this paper is on " + day.format(date) : "this paper is over";
        }
        if (time.format(now).compareTo(time.format(start)) < 0) {
            return "this paper starts at " + time.format(start);
        }
        if (time.format(now).compareTo(time.format(end)) > 0) {
            return "this paper ended at " + time.format(end);
        }
        return true;
    }

    private static String arg(Object data, String key) {
        Object value = data instanceof JSONObject ? ((JSONObject) data).opt(key)
                : data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    private static String status(String status, String message) {
        return new JSONObject(Map.of("status", status, "message", message)).toString();
    }
}
