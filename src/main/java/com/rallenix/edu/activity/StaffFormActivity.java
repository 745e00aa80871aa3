/*
 * Base class for staff form screens. onCreate builds the toolbar, LocalDB, progress dialog and
 * auth listener, then calls the subclass's init. The auth listener is attached in onStart and
 * removed in onStop. It sends a signed-out user away; otherwise it keeps firebaseUser current and
 * calls onSignedIn the first time only. readUser hands the roles to onRoles, save writes the form
 * in one updateChildren call, and finishAfter closes the screen once the user confirms.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import java.util.Map;

/**
 * A staff screen with a form that it saves in one write: the toolbar with Up, the progress dialog,
 * the signed-in user, the staff member's roles and the save.
 */
public abstract class StaffFormActivity extends AppCompatActivity {

    /**
     * Layout resource passed by the subclass constructor and applied in onCreate.
     */
    private final int layout;
    protected Context context;
    protected LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    protected FirebaseUser firebaseUser;
    /**
     * Set on the first signed-in callback. The listener is re-added on each onStart and fires
     * again, but onSignedIn runs only once per instance.
     */
    private Boolean authFlag = false;
    protected ProgressDialog progressDialog;

    protected StaffFormActivity(int layout) {
        this.layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // init runs after the shared fields exist, so subclasses can use context, localDB and
        // progressDialog there, but firebaseUser is still null until the auth listener fires after
        // onStart.
        init();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    /**
     * Finds the form's views and sets their listeners.
     */
    protected abstract void init();

    /**
     * Where a signed-out user is sent.
     */
    protected Class<?> signedOutScreen() {
        return LoginActivity.class;
    }

    /**
     * Once, when the user is first known.
     */
    protected void onSignedIn() {
    }

    /**
     * Reads the staff member's roles at this center into onRoles.
     */
    protected void readUser() {
        // Needs firebaseUser, so call it from onSignedIn or later; the roles come from
        // user/{uid}/roles/{center} for the center stored in LocalDB.
        DatabaseReference refRoles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("roles").child(localDB.getCenter());
        refRoles.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotRoles) {
                // A successful read leaves the progress dialog for onRoles to hide; only a
                // cancelled read hides it here.
                onRoles(snapshotRoles);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    protected void onRoles(DataSnapshot snapshotRoles) {
    }

    /**
     * Writes the updates under ref, with the progress shown while online (offline the user is told
     * offlineMessage); saved runs once written, a failure is shown.
     */
    protected void save(DatabaseReference ref, Map<String, Object> updates, String offlineMessage, final GetUserCallback saved) {
        if (MyUtils.handleOfflineTask(context, offlineMessage, null)) {
            progressDialog.show();
        }
        // updateChildren applies every key of updates relative to ref in one write, so keys such
        // as "a/b" set nested values while untouched siblings stay.
        ref.updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                saved.done();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                // On failure saved is not called, so the form stays open for another try.
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
            }
        });
    }

    /**
     * Tells the user, and closes the screen on OK.
     */
    protected void finishAfter(String title, String message) {
        MyUtils.notifyTask(context, title, message, new GetUserCallback() {
            @Override
            public void done() {
                finish();
            }
        });
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                if (auth.getCurrentUser() == null) {
                    // CLEAR_TOP removes screens above an existing instance of the target in the
                    // back stack, and this screen finishes as well.
                    Intent intent = new Intent(context, signedOutScreen());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = auth.getCurrentUser();
                    if (!authFlag) {
                        authFlag = true;
                        onSignedIn();
                    }
                }
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
}
