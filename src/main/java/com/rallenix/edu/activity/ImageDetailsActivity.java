/*
 * Shows a post's images full screen in a swipeable pager, starting at the tapped one. With no
 * database URL, only the tapped image is shown. Otherwise the images node is read once and its
 * non-empty string children become the pages in key order. The tapped image is the fallback when
 * that node yields none. Both paths end in showImages, which closes the screen when there is
 * nothing to show.
 */
package com.rallenix.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FullScreenImageAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Full-screen images of one post: "url" is the database URL of its images node (each child an
 * image URL), "imageUrl" the tapped image, shown first.
 */
public class ImageDetailsActivity extends AppCompatActivity {

    private String url, imageUrl;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = findViewById(R.id.viewPager);

        url = getIntent().getStringExtra("url");
        imageUrl = getIntent().getStringExtra("imageUrl");
        // Without a database URL nothing is read: the list holds just the tapped image, or is
        // empty if that is missing too, and showImages then closes the screen.
        if (TextUtils.isEmpty(url)) {
            ArrayList<String> images = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl))
                images.add(imageUrl);
            showImages(images);
            return;
        }
        // Callers list these images by key: the pages follow the same order.
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ArrayList<String> images = new ArrayList<>();
                // Children whose value is null or empty are skipped, so page positions count only
                // usable URLs.
                for (DataSnapshot image : dataSnapshot.getChildren()) {
                    String value = image.getValue(String.class);
                    if (!TextUtils.isEmpty(value))
                        images.add(value);
                }
                if (images.isEmpty() && !TextUtils.isEmpty(imageUrl))
                    images.add(imageUrl);
                showImages(images);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(ImageDetailsActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showImages(ArrayList<String> images) {
        // The read completes asynchronously; if the screen is already closing by then, no adapter
        // is set and finish is not called again.
        if (isFinishing())
            return;
        if (images.isEmpty()) {
            Toast.makeText(this, getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        viewPager.setAdapter(new FullScreenImageAdapter(this, images));
        // indexOf gives -1 when the tapped URL is not among the pages, and Math.max turns that
        // into the first page; e.g. pages [a, b, c] with imageUrl b open at 1, with imageUrl d at
        // 0.
        viewPager.setCurrentItem(Math.max(0, images.indexOf(imageUrl)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
