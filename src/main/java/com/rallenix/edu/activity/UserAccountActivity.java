package com.rallenix.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The signed-in user's account: name, email and picture, as the old dashboard's drawer header
 * shows them (it opens this screen). Signed out, the user is sent to OutActivity.
 */
public class UserAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            Intent intent = new Intent(this, OutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // A display name of one character or less shows the welcome text, as in the drawer header.
        String name = firebaseUser.getDisplayName();
        ((TextView) findViewById(R.id.textViewUsername)).setText(name != null && name.length() > 1 ? name : getString(R.string.welcome));
        ((TextView) findViewById(R.id.textViewUserEmail)).setText(firebaseUser.getEmail());
        if (firebaseUser.getPhotoUrl() != null) {
            MyUtils.loadStudentImageGlide(this, (ImageView) findViewById(R.id.imageViewUser), firebaseUser.getPhotoUrl().toString());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
