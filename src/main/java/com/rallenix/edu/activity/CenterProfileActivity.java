/*
 * Reads the info node of the default student center once and fills a profile screen. The screen
 * shows the logo, name, timings, description, contact details and a quotation with its author. A
 * progress dialog covers the read and is hidden on success, on failure and again when the screen
 * is destroyed. A missing node shows the nothing-to-show text in the name field. The map image is
 * revealed and made clickable only when both coordinates exist.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The profile of the default student's center (center/{center}/info); opened from the student
 * dashboards and the student drawer.
 */
public class CenterProfileActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private ImageView imageViewCenterLogo, imageViewMap;
    private TextView textViewCenterName, textViewCenterTiming, textViewCenterDescription, textViewCenterAddress,
            textViewCenterContact, textViewCenterEmail, textViewCenterWebsite, textViewThought, textViewThoughtAuthor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_profile);
        init();
        readCenterInfo();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        imageViewMap = findViewById(R.id.imageViewMap);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
        textViewCenterContact = findViewById(R.id.textViewCenterContact);
        textViewCenterEmail = findViewById(R.id.textViewCenterEmail);
        textViewCenterWebsite = findViewById(R.id.textViewCenterWebsite);
        textViewThought = findViewById(R.id.textViewThought);
        textViewThoughtAuthor = findViewById(R.id.textViewThoughtAuthor);
    }

    private void readCenterInfo() {
        MyUtils.showProgress(context, progressDialog);
        // The center comes from getDefaultStudentCenter, not from getCenter, which the staff
        // screens use.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("info");
        // keepSynced keeps a local copy of the node up to date, so a later read, offline included,
        // can be served from it.
        reference.keepSynced(true);
        // The node is read once. Changes made while the screen is open are not shown.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                final CenterInfoModel centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
                // getValue gives null when the node does not exist, and only the name field is
                // then filled.
                if (centerInfo == null) {
                    textViewCenterName.setText(R.string.nothing_to_show);
                    return;
                }
                // Without a logo, the image view keeps whatever its layout sets.
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }
                textViewCenterName.setText(centerInfo.getName());
                // The timing line is the timings label, then the formatted start time, " to ", and
                // the formatted end time.
                textViewCenterTiming.setText(getString(R.string.timings) + MyUtils.getFormattedTime(centerInfo.getStartTime())
                        + " to " + MyUtils.getFormattedTime(centerInfo.getEndTime()));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                textViewCenterContact.setText(centerInfo.getContact());
                textViewCenterEmail.setText(centerInfo.getEmail());
                textViewCenterWebsite.setText(centerInfo.getWebsite());
                textViewThought.setText(centerInfo.getThought());
                textViewThoughtAuthor.setText(centerInfo.getThoughtAuthor());
                // The map opens only when both coordinates are known, as on the other center screens.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    imageViewMap.setVisibility(View.VISIBLE);
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String path = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The dialog is hidden before the error dialog opens, so the two never stack.
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is hidden here too, because a dialog still showing when its activity is
        // destroyed would outlive that activity's window.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
