/*
 * Builds a center's landing screen from the Firebase Realtime Database: center details, contact
 * buttons, an auto-advancing image slider, today's student birthdays, today's special notes and a
 * list of content categories. onCreate wires the views and starts three reads. The center-info
 * callback then builds the slider and its timer, and the birthday read closes the loading dialog
 * opened in init. An auth state listener, registered in onStart and removed in onStop, records in
 * authFlag whether a user is signed in and reruns readDynamicCategories, which picks between the
 * full and the public-only category list. Query and listener fields are kept in pairs so onStop
 * and onDestroy can detach each listener they started.
 */
package com.rallenix.edu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * True while a Firebase user is signed in. It is set only by the auth state listener and read
     * by readDynamicCategories to choose between the full and the public-only category query.
     */
    private Boolean authFlag = false;
    private ProgressDialog progressDialog;
    /**
     * Holds the last center info snapshot. Click listeners created in readCenterInfo read it when
     * tapped, and setImageSlider needs it to be non-null.
     */
    private CenterInfoModel centerInfo;
    private RelativeLayout relativeLayoutSlider;
    private TextView textViewSpecialTodayTitle, textViewCenterName, textViewCenterDescription, textViewCenterAddress, textViewThought, textViewThoughtAuthor, textViewCenterTiming;
    private TextView textViewBirthdayNote;
    private ImageView imageViewMap;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;
    private LinearLayout linearLayoutThought;
    private FloatingActionButton fabDashboard;
    /**
     * Raw list shared with myViewPagerAdapter, which reads it on every getCount and
     * instantiateItem. Items must be added through this reference and followed by
     * notifyDataSetChanged.
     */
    private ArrayList ImageList;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPagerSlider;
    private LinearLayout linearLayoutDots, linearLayoutDynamicContent, linearLayoutStudentBirthday, linearLayoutSpecialToday;
    /**
     * One bullet TextView per slider image, rebuilt by addBottomDots on every page change.
     */
    private TextView[] dots;
    private LayoutInflater inflater;
    private Query querySortedChild;
    /**
     * Each query is stored together with the listener attached to it, so the lifecycle methods can
     * detach exactly that listener.
     */
    private Query birthdayQuery, specialTodayQuery, categoriesQuery;
    private ChildEventListener birthdayListener, specialTodayListener;
    private ValueEventListener categoriesListener;
    /**
     * Background timer driving the slider; onDestroy cancels it.
     */
    private Timer swipeTimer;
    /**
     * Number of slider images, set once the image map has been read. The timer wraps currentPage
     * back to zero when it reaches this count.
     */
    private int NUM_PAGES = 0;
    /**
     * Index of the next page the timer will show; it is incremented after each advance.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // init must run first: every later step uses the view fields, localDB and inflater it
        // assigns, and it opens the loading dialog that readBirthdays later closes.
        init();
        setOnClickListeners();
        setLanguage();
        // Only builds the auth listener. It is registered in onStart, so the category list is
        // first loaded there, not here.
        setupAuthStateListener();

        // The three reads run at the same time and fill independent parts of the screen; their
        // callbacks arrive in no fixed order.
        readCenterInfo();
        readBirthdays();
        readSpecialToday();


    }


    /**
     * Looks up every view the screen uses, creates the local store and shows a loading dialog that
     * Back can cancel but a touch outside cannot.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown here and hidden only by the birthday read's single-value callback, on success or
        // on error.
        MyUtils.showProgress(context, progressDialog);

        relativeLayoutSlider = (RelativeLayout) findViewById(R.id.relativeLayoutSlider);

        textViewSpecialTodayTitle = (TextView) findViewById(R.id.textViewSpecialTodayTitle);
        textViewCenterName = (TextView) findViewById(R.id.textViewCenterName);
        textViewCenterTiming = (TextView) findViewById(R.id.textViewCenterTiming);
        textViewCenterDescription = (TextView) findViewById(R.id.textViewCenterDescription);
        // Inter-word justification exists only from API 26 (Android O); older devices keep the
        // layout's default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textViewCenterDescription.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        textViewCenterAddress = (TextView) findViewById(R.id.textViewCenterAddress);
        imageViewMap = (ImageView) findViewById(R.id.imageViewMap);

        imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = (ImageButton) findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = (ImageButton) findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = (ImageButton) findViewById(R.id.imageButtonJD);
        imageButtonEmail = (ImageButton) findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = (ImageButton) findViewById(R.id.imageButtonWebsite);
        imageButtonCall = (ImageButton) findViewById(R.id.imageButtonCall);

        linearLayoutThought = (LinearLayout) findViewById(R.id.linearLayoutThought);
        textViewThought = (TextView) findViewById(R.id.textViewThought);
        textViewThoughtAuthor = (TextView) findViewById(R.id.textViewThoughtAuthor);
        textViewBirthdayNote = (TextView) findViewById(R.id.textViewBirthdayNote);

        fabDashboard = (FloatingActionButton) findViewById(R.id.fabDashboard);


        viewPagerSlider = (ViewPager) findViewById(R.id.viewPagerSlider);
        linearLayoutDots = (LinearLayout) findViewById(R.id.linearLayoutDots);
        linearLayoutDynamicContent = (LinearLayout) findViewById(R.id.linearLayoutDynamicContent);
        linearLayoutStudentBirthday = (LinearLayout) findViewById(R.id.linearLayoutStudentBirthday);
        linearLayoutSpecialToday = (LinearLayout) findViewById(R.id.linearLayoutSpecialToday);

        // Kept for inflating birthday, special-today and category rows, which are built inside
        // database callbacks.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    private void setOnClickListeners() {


        // Routes to the staff or the student dashboard based on the account type stored locally.
        // It then finishes this activity so Back does not return to it.
        fabDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localDB.getIsStaffAccount()) {
                    MyUtils.logThis("User has Staff Account");
                    Intent intent = new Intent(context, StaffDashboardActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    MyUtils.logThis("User has Student Account");
                    Intent intent = new Intent(context, UserDashboardActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });


    }

    /**
     * Reads the saved language code and applies it both as the default Locale and to the
     * application resources' configuration, so later locale-dependent lookups use it.
     */
    private void setLanguage() {
        /**** Set Language ****/
        String language = localDB.getDefaultLanguage();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, null);

    }


    /**
     * Reads the info node of the locally stored center once and fills the header, thought, map and
     * contact buttons. It ends by building the image slider, so the slider appears only if this
     * read returns data.
     */
    private void readCenterInfo() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("info");
        // keepSynced keeps this node cached locally and refreshed, so the single-value read below
        // can be answered from the local cache.
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
                // A missing node deserializes to null. The screen then keeps its layout defaults,
                // and no slider or timer is created.
                if (centerInfo == null) {
                    return;
                }

                textViewCenterName.setText(centerInfo.getName());

                // Shows the start and end times converted by MyUtils.getFormattedTime, joined by a
                // fixed " to ".
                textViewCenterTiming.setText(
                        getResources().getString(R.string.timings) +
                                MyUtils.getFormattedTime(centerInfo.getStartTime()) +
                                " to " +
                                MyUtils.getFormattedTime(centerInfo.getEndTime()));

                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());

                // The map preview is made visible only when both coordinates are present;
                // otherwise its layout visibility is left unchanged.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    imageViewMap.setVisibility(View.VISIBLE);
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Appends the raw coordinates to a maps query. For example, latitude
                            // 12.5 and longitude 77.25 give loc:12.5,77.25. ACTION_VIEW lets the
                            // system choose the app that opens it.
                            String path = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(path));
                            context.startActivity(intent);
                        }
                    });
                }


                // With no thought the whole block is hidden, even if an author is set. With a
                // thought but no author, only the author line is hidden.
                if (!(TextUtils.isEmpty(centerInfo.getThought()))) {
                    textViewThought.setText(centerInfo.getThought());
                    if (TextUtils.isEmpty(centerInfo.getThoughtAuthor())) {
                        textViewThoughtAuthor.setVisibility(View.GONE);
                    } else {
                        textViewThoughtAuthor.setText(centerInfo.getThoughtAuthor());
                    }
                } else {
                    linearLayoutThought.setVisibility(View.GONE);
                }


                // Each social or contact button follows the same pattern. A non-empty value
                // attaches a click handler that reads centerInfo at tap time, and an empty one
                // hides the button. Only this button is also made visible explicitly; the others
                // rely on their layout visibility.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())) {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Web links open inside WebViewActivity, which receives the address
                            // under the "URL" extra.
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonFacebook.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getGoogle())) {
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonGoogle.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getTwitter())) {
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonTwitter.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getLinkedin())) {
                    imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonLinkedIn.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getJustdial())) {
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonJD.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getEmail())) {
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] TO = {centerInfo.getEmail()};
                            // ACTION_SENDTO with a bare mailto: URI limits the handlers to email
                            // apps. The recipient goes in EXTRA_EMAIL as an array.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            // firebaseUser is set by the auth listener. It is null until that
                            // listener has fired and whenever no one is signed in, which gives the
                            // plain greeting.
                            if (firebaseUser != null) {
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            } else {
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello ");
                            }

                            // Starting only when some activity resolves the intent avoids an
                            // ActivityNotFoundException on devices without an email app.
                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }
                        }
                    });
                } else {

                    imageButtonEmail.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getWebsite())) {
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonWebsite.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getContact())) {
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only fills the dialer with the number and the user still
                            // places the call, so no call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(intent);
                        }
                    });
                } else {

                    imageButtonCall.setVisibility(View.GONE);
                }


                // Called last because it reads centerInfo's image map.
                setImageSlider();
            }

            // Read errors are ignored; the header keeps its layout defaults.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills the pager with one page per entry of the center's image map, draws the matching dots
     * and starts the auto-advance timer. With no image map, the slider block is hidden and no
     * timer starts.
     */
    private void setImageSlider() {


        ImageList = new ArrayList();
        myViewPagerAdapter = new MyViewPagerAdapter(ImageList);
        // Turns off ViewPager's own saved-state restore, so a recreated activity starts at page
        // zero.
        viewPagerSlider.setSaveFromParentEnabled(false);
        viewPagerSlider.setAdapter(myViewPagerAdapter);
        viewPagerSlider.addOnPageChangeListener(viewPagerPageChangeListener);

        Map<String, String> mapImages = centerInfo.getImages();

        if (mapImages == null) {
            relativeLayoutSlider.setVisibility(View.GONE);
        } else {

            // Only the map values, the image URLs, are used. Page order follows the map's key-set
            // iteration order.
            for (Object key : mapImages.keySet()) {
                String imageUrl = mapImages.get(key.toString());
                PostImageModel postImageModel = new PostImageModel();
                postImageModel.setImage(imageUrl);
                ImageList.add(postImageModel);
            }
            // For example, three images give NUM_PAGES 3, so the timer cycles through pages 0, 1
            // and 2.
            NUM_PAGES = ImageList.size();

            viewPagerSlider.getAdapter().notifyDataSetChanged();
            myViewPagerAdapter.notifyDataSetChanged();
            // Dots are drawn for page 0 before any swipe; later page changes redraw them through
            // viewPagerPageChangeListener.
            addBottomDots(0);
            SetSliderAutoTimer();
        }


    }

    /**
     * Lists students whose stored birthday matches today's day and month. A single-value listener
     * handles the empty and error cases and closes the loading dialog. A child listener on the
     * same query adds one card per matching student.
     */
    private void readBirthdays() {

        Date date = new Date();
        // Builds an unpadded day-month key. getMonth is zero-based, so 5 March gives "5-3", which
        // must equal the stored bday string exactly.
        String bday = date.getDate() + "-" + (date.getMonth() + 1);

        // Reads profiles under the center named by the center_code string resource, filtered on
        // the bday child.
        Query queryBirthdays = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("student").child("profile_short").orderByChild("bday").equalTo(bday);
        queryBirthdays.keepSynced(true);
        queryBirthdays.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When nothing matches, the note shows the empty-state text. Otherwise it keeps
                // its layout text, and the cards come from the child listener below.
                if (!dataSnapshot.hasChildren()) {
                    textViewBirthdayNote.setText(getString(R.string.nothing_to_show));
                }
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                textViewBirthdayNote.setText(databaseError.getMessage());
                MyUtils.hideProgress(context, progressDialog);
            }
        });

        // Stored so onDestroy can detach the child listener; the single-value listener above
        // detaches itself after its one callback.
        birthdayQuery = queryBirthdays;
        birthdayListener = queryBirthdays.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);

                // Inflated without a parent, so the card's layout params are set explicitly below
                // before the row is added.
                View view = inflater.inflate(R.layout.row_birthday, null);
                TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
                TextView textViewProgramme = (TextView) view.findViewById(R.id.textViewProgramme);
                CardView cardViewParent = (CardView) view.findViewById(R.id.cardViewParent);
                ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);

                textViewName.setText(studentShortModel.getName());
                textViewProgramme.setText(studentShortModel.getCourseName() + " - " + studentShortModel.getBatchName());

                // Only the exact string "Female" switches to the female icon; any other value,
                // including null, keeps the layout's default image.
                if ("Female".equals(studentShortModel.getGender()))
                {
                    imageViewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_student_female));
                }

                if (studentShortModel.getImage() != null && !studentShortModel.getImage().equals(""))
                {
                    // Skips the image load once the activity is finishing, since this callback can
                    // arrive after the user has left the screen.
                    if (!((Activity) context).isFinishing()) {
                        MyUtils.loadStudentImageGlide(context, imageViewImage, studentShortModel.getImage());
                    }
                }


                cardViewParent.setBackground(getResources().getDrawable(R.drawable.border));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels: 10 above and 10 below.
                params.setMargins(0, 10, 0, 10);
                cardViewParent.setLayoutParams(params);

                linearLayoutStudentBirthday.addView(view);


            }

            // Changes, removals and moves are ignored, so cards are only ever appended while this
            // screen is open.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Lists today's special notes for the stored center. It uses the same pairing as
     * readBirthdays, a single-value listener plus a child listener, but has no loading dialog.
     */
    private void readSpecialToday() {

        Date date = new Date();
        String sDate = MyUtils.getFormattedDate(date.getTime());
        // Only the first five characters of the formatted date are compared with each entry's date
        // child.
        sDate = sDate.substring(0, 5);
        Query querySpecialToday = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("specialToday").orderByChild("date").equalTo(sDate);
        querySpecialToday.keepSynced(true);
        querySpecialToday.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChildren()) {
                    // With no entries, the section title is blanked rather than hidden.
                    textViewSpecialTodayTitle.setText("");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        specialTodayQuery = querySpecialToday;
        specialTodayListener = querySpecialToday.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                View view = inflater.inflate(R.layout.row_special_today, null);
                TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);

                DataSnapshot snapDate = dataSnapshot.child("description");
                String description = snapDate.getValue(String.class);

                textViewDescription.setText(description);

                linearLayoutSpecialToday.addView(view);


            }

            // Rows are only appended; updates, removals and moves are ignored.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows content categories as tappable cards. Signed-in users get every category of their
     * locally stored center; signed-out users get only categories whose public child is true under
     * the center_code resource. Any previous listener is detached first, so repeated auth
     * callbacks leave a single live listener.
     */
    private void readDynamicCategories() {

        Query queryCategories = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("dynamic").child("categories");
        if (!authFlag) {
            queryCategories = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("dynamic").child("categories").orderByChild("public").equalTo(true);
        }
        queryCategories.keepSynced(true);
        // categoriesQuery is null on the first run and after onStop, so removal is skipped then.
        if (categoriesQuery != null) {
            categoriesQuery.removeEventListener(categoriesListener);
        }
        categoriesQuery = queryCategories;

        // This is a continuous listener, and it replaces the previous one on every auth state
        // change. The view list is rebuilt on each update.
        categoriesListener = queryCategories.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapContentCategory) {

                // The list is cleared and rebuilt only when the snapshot has children; an empty
                // result leaves the previously shown cards in place.
                if (snapContentCategory.hasChildren()) {
                    linearLayoutDynamicContent.removeAllViews();
                    for (DataSnapshot data : snapContentCategory.getChildren()) {
                        // Declared final so the click handler for this card captures its own
                        // category key.
                        final String keyCategory = data.getKey();

                        DataSnapshot snapName = data.child("name");
                        String name = snapName.getValue(String.class);

                        DataSnapshot snapDescription = data.child("description");
                        String description = snapDescription.getValue(String.class);

                        DataSnapshot snapImage = data.child("image");
                        String image = snapImage.getValue(String.class);

                        View view = inflater.inflate(R.layout.row_dynamic_content, null);
                        CardView cardViewContainer = (CardView) view.findViewById(R.id.cardViewContainer);
                        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
                        TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
                        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);

                        textViewName.setText(name);
                        textViewDescription.setText(description);

                        MyUtils.loadFullImage(context, imageViewImage, image);

                        cardViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The detail screen receives the category's database key under the
                                // "key" extra.
                                Intent intent = new Intent(context, UserDynamicContentActivity.class);
                                intent.putExtra("key", keyCategory);
                                startActivity(intent);
                            }
                        });

                        linearLayoutDynamicContent.addView(view);

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only page selection matters here. Each selection redraws the dots with the new page
     * highlighted, whether it comes from a swipe or from the timer.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Recreates one grey bullet per image and turns the bullet at the given index black; with 3
     * images and index 1, the middle bullet is black. The parameter hides the currentPage field
     * that the timer uses.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[ImageList.size()];

        linearLayoutDots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.grey));
            linearLayoutDots.addView(dots[i]);
        }

        // Guards the empty list, where there is no bullet to highlight.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * The Timer runs on its own background thread, so each tick posts the page change to a Handler
     * created here on the main thread, where ViewPager may be touched.
     */
    private void SetSliderAutoTimer() {
        Handler handler = new Handler();
        final Runnable update = new Runnable() {
            public void run() {
                // Wraps to the first page after the last: with NUM_PAGES 3 the sequence is 0, 1,
                // 2, 0 and so on. Because of the post-increment below, currentPage already names
                // the next page after each call.
                if (currentPage == NUM_PAGES) {
                    currentPage = 0;
                }
                try {
                    viewPagerSlider.setCurrentItem(currentPage++, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(update);
            }
        }, 100, 5000);
    }

    /**
     * Holds one slider image URL.
     */
    private class PostImageModel {
        private String image;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * Pages are plain views. instantiateItem returns the inflated view itself as the page key,
     * which is why isViewFromObject compares by identity and destroyItem casts the key back to a
     * View.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<PostImageModel> adsModelArrayList;

        public MyViewPagerAdapter(ArrayList<PostImageModel> mNotesModelArrayList) {
            this.adsModelArrayList = mNotesModelArrayList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added by hand, because a PagerAdapter must
            // add each page to the container itself.
            View view = layoutInflater.inflate(R.layout.row_slider_image, container, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewSingleRecyclerImage);
            MyUtils.loadFullImage(context, imageView, adsModelArrayList.get(position).getImage());

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // Reads the shared list live, so the count changes as soon as setImageSlider adds
            // items, and notifyDataSetChanged must follow.
            return adsModelArrayList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Builds the listener only. Firebase calls it once when it is added in onStart and again on
     * each sign-in or sign-out. Every call refreshes firebaseUser and authFlag and then reloads
     * the categories with the matching query.
     */
    private void setupAuthStateListener() {

        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    if (!authFlag) {
                        authFlag = true;
                    }
                } else {
                    authFlag = false;
                }

                // Runs on every auth callback, including the first one on registration, so the
                // categories are reloaded each time the activity starts.
                readDynamicCategories();

            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering triggers an immediate callback, which loads the categories for the current
        // sign-in state.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Detaches the auth and category listeners while the screen is hidden. Clearing
     * categoriesQuery makes the next readDynamicCategories skip its removal step.
     */
    @Override
    protected void onStop() {
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        if (categoriesQuery != null) {
            categoriesQuery.removeEventListener(categoriesListener);
            categoriesQuery = null;
        }
        super.onStop();
    }

    /**
     * The birthday and special-today child listeners live for the whole activity and are removed
     * only here. Cancelling the timer stops its background thread from posting further page
     * changes.
     */
    @Override
    protected void onDestroy() {
        if (birthdayQuery != null) {
            birthdayQuery.removeEventListener(birthdayListener);
        }
        if (specialTodayQuery != null) {
            specialTodayQuery.removeEventListener(specialTodayListener);
        }
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDestroy();
    }

}
