/*
 * Builds the home screen for a signed-in staff member. Once Firebase Auth reports a user, it loads
 * that user's record, the center info, the staff profile and today's attendance from the Realtime
 * Database, all under the center key kept in LocalDB. readUser drives most of the rest: per-role
 * counts, linked student profiles, topic subscriptions, the token record and the latest circulars.
 * readCenterInfo fills the center card and starts the holiday and attendance counts, whose two
 * completion flags gate the attendance percentage. Persistent listeners are kept in fields so each
 * loader can detach its old one before re-attaching, which the center switcher relies on, and
 * onDestroy detaches them all.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CircularRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.HolidayModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StaffModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own drawer item listener; readUser passes the drawer menu and the current
 * AuthorizationModel to MyUtils.renderDrawerUI, and item clicks go through MyUtils.navigate.
 */
public class StaffDashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private Context context;
	private TextView textViewStaffId, textViewContact, textViewDesignation, textViewCenter;
	private ImageView imageViewStaff;

	private TextView textViewEmail, textViewCenterName, textViewCenterTiming;
	private ImageView imageViewCenterLogo;
	private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedin, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonChat;
	private ImageView imageViewShare;
	private TextView textViewCenterDescription, textViewCenterAddress;
	private ImageView imageViewMap;
	private TableLayout tableLayoutBatchCount;
	private CardView cardViewBatchStudentList;
	private TextView textViewCircularCount, textViewCircularDescription;
	private Button buttonViewAllCircular;
	private RecyclerView recyclerViewCircular;
	private LayoutInflater inflater;
	/**
	 * Replaced with a new list, not cleared, on each circular read, so the adapter built in
	 * readCircular gets a fresh list every time.
	 */
	private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
	private CircularRecyclerAdapter circularAdapter;
	private LocalDB localDB;
	/**
	 * Latest snapshot of user/<uid>. showBatchesStudentCount reads roles from it, which works
	 * because readAllStudentsShort is started only from readUser after this is assigned.
	 */
	private DataSnapshot snapUser;
	/**
	 * Permissions for the current center, set in readUser from user/<uid>/authorization/<center>;
	 * the count loaders read isAdmin on it.
	 */
	private AuthorizationModel authorization;
	private TextView textViewAllStudentsCount, textViewAllAnnouncementsCount, textViewAllStaffCount, textViewAllUsersCount, textViewSmsLeftCount;
	private ProgrammeModel programmeModel;

	private ProgressDialog progressDialog;

	private FirebaseUser firebaseUser;
	private FirebaseAuth firebaseAuth;
	private FirebaseAuth.AuthStateListener authStateListener;
	/**
	 * Guards addStudentsToNavigationDrawer so the student submenu is added only the first time
	 * every requested student profile has arrived.
	 */
	private Boolean isCurrentStudentReadCompletedOnce = false;

	private NavigationView navigationView;
	private Menu navMenu;
	private DrawerLayout drawer;
	private Toolbar toolbar;
	private LinearLayout linearLayoutScheduleContainer;
	private WrapContentHeightViewPager viewPagerSchedule;
	private TabLayout tabLayoutSchedule;
	/**
	 * Center keys the user is authorized for, rebuilt from user/<uid>/authorization on every user
	 * update and listed by the options-menu center switcher.
	 */
	private ArrayList<String> centers = new ArrayList<>();
	private HashMap<String, String> mapUserStudentsCenter = new HashMap<>();
	private HashMap<String, String> mapUserStudentsName = new HashMap<>();
	/**
	 * Set when the holiday query first delivers; together with hasAttendancePresents it lets
	 * calculateAttendancePercentage run only once both loads are in, whichever finishes last.
	 */
	private Boolean hasHolidays = false;
	/**
	 * Past holidays after session start, and past non-Sunday presents after session start; each is
	 * reset to zero when its count method starts.
	 */
	private int countPreviousHolidays = 0, countAttendancePresents;
	private Boolean hasAttendancePresents = false;
	private TextView textViewAttendancePercentage, textViewAttendanceStatus;
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Assigned in readCenterInfo before countHolidays and countAttendancePresents are called,
	 * since both compare entry dates against it.
	 */
	private long sessionStartDate;
	/**
	 * Batch key to the number of students in that batch, built by readAllStudentsShort and read by
	 * showBatchesStudentCount.
	 */
	private HashMap<String, Integer> hashMapBatchKeyStudentsCount = new HashMap<>();
	private SubMenu subMenu;
	private ArrayList<StudentShortModel> arrayListUsersStudent = new ArrayList<>();
	/**
	 * Profile requests issued versus replies received; when a reply with data makes them equal,
	 * the student submenu can be built.
	 */
	int toReadStudent = 0, readStudentShortProfile = 0;
	/**
	 * Holds the delayed rating prompt; onPause clears it, so the prompt opens only if the screen
	 * stays in front for the whole delay.
	 */
	private Handler appRatingHandler = new Handler();
	/**
	 * Makes the initial loads in the auth listener run once per activity instance, although the
	 * listener is re-added on every onStart and Firebase calls it on each registration.
	 */
	private Boolean authFlag = false;
	private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	/**
	 * References and listeners for the persistent reads are kept in pairs, so each loader and
	 * onDestroy can detach the right listener from the right reference.
	 */
	private DatabaseReference refUser, refStaff;
	private Query queryTodaysAttendance, queryHolidays, queryAttendancePresents;
	private ValueEventListener userListener, staffListener, todaysAttendanceListener, holidaysListener, attendancePresentsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_dashboard);
		// init must run first, because the later setup steps use the views, context and
		// FirebaseAuth instance it assigns.
		init();
		setOnClickListeners();
		// Only builds the listener; it is registered in onStart, after onCreate has finished.
		setupAuthStateListener();
		setupNavigationDrawer();
		MyUtils.internetStateListener(context);
	}

	private void init() {
		toolbar = findViewById(R.id.toolbar);
		drawer = findViewById(R.id.drawer_layout);
		setSupportActionBar(toolbar);
		context = this;
		localDB = new LocalDB(StaffDashboardActivity.this);
		firebaseAuth = FirebaseAuth.getInstance();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		localDB.setOpen();
		// On an open count that is a multiple of 40, such as 40 or 80, and with no rating stored,
		// the rating screen is scheduled five seconds later.
		if ((localDB.getOpen() % 40) == 0 && !localDB.getRating()) {
			appRatingHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent in = new Intent(StaffDashboardActivity.this.context, AppRatingActivity.class);
					startActivity(in);
				}
			}, (5000));
		}
		// Makes the stored language code the JVM default Locale.
		String languageToLoad = localDB.getDefaultLanguage();
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The loading dialog stays up until readUser delivers, a load fails, the percentage is
		// computed or onStop runs. Back can cancel it, but a touch outside cannot.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		imageViewStaff = findViewById(R.id.imageViewStaff);
		textViewAttendanceStatus = findViewById(R.id.textViewAttendanceStatus);
		textViewAttendancePercentage = findViewById(R.id.textViewAttendancePercentage);
		textViewStaffId = findViewById(R.id.textViewStaffId);
		textViewContact = findViewById(R.id.textViewContact);
		textViewDesignation = findViewById(R.id.textViewDesignation);
		textViewCenter = findViewById(R.id.textViewCenter);
		textViewCenter.setText(localDB.getCenter());
		textViewEmail = findViewById(R.id.textViewEmail);
		textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
		textViewCenterName = findViewById(R.id.textViewCenterName);
		imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
		imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
		imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
		imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
		imageButtonLinkedin = findViewById(R.id.imageButtonLinkedin);
		imageButtonJD = findViewById(R.id.imageButtonJD);
		imageButtonEmail = findViewById(R.id.imageButtonEmail);
		imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
		imageButtonChat = findViewById(R.id.imageButtonChat);
		imageViewShare = findViewById(R.id.imageViewShare);
		textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
		textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
		imageViewMap = findViewById(R.id.imageViewMap);
		tableLayoutBatchCount = findViewById(R.id.tableLayoutBatchCount);
		cardViewBatchStudentList = findViewById(R.id.cardViewBatchStudentList);
		textViewCircularDescription = findViewById(R.id.textViewCircularDescription);
		textViewCircularCount = findViewById(R.id.textViewCircularCount);
		buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
		recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		// With reverse layout, adapter position 0 is drawn at the bottom. The last circular in the
		// list, which is the latest by date from readCircular's ascending query, therefore shows
		// at the top.
		mLinearLayoutManager.setStackFromEnd(true);
		mLinearLayoutManager.setReverseLayout(true);
		recyclerViewCircular.setLayoutManager(mLinearLayoutManager);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		textViewAllStudentsCount = findViewById(R.id.textViewAllStudentsCount);
		textViewAllStaffCount = findViewById(R.id.textViewAllStaffCount);
		textViewAllAnnouncementsCount = findViewById(R.id.textViewAllAnnouncementsCount);
		textViewAllUsersCount = findViewById(R.id.textViewAllUsersCount);
		textViewSmsLeftCount = findViewById(R.id.textViewSmsLeftCount);
		linearLayoutScheduleContainer = findViewById(R.id.linearLayoutScheduleContainer);
		viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
		tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);
	}

	/**
	 * Wires the count labels, share icon and shortcut buttons to their screens; the count labels
	 * are made visible only by the loaders that fill them.
	 */
	private void setOnClickListeners() {
		buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentCircular = new Intent(context, StaffCircularActivity.class);
				startActivity(intentCircular);
			}
		});

		imageButtonChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentSms = new Intent(context, StaffChatActivity.class);
				startActivity(intentSms);
			}
		});

		imageViewShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appName = context.getPackageName();
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				// The Play Store link is built from this package name, so the shared text points
				// at whichever package is running.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this app " + getString(R.string.app_name) + " it's awesome. Download at: https://play.google.com/store/apps/details?id=" + appName);
				sharingIntent.setType("text/plain");
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
				// Logs the share as a SELECT_CONTENT analytics event before the send intent is
				// started.
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				context.startActivity(sharingIntent);
			}
		});


		textViewAllStudentsCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentStudents = new Intent(StaffDashboardActivity.this, StudentListActivity.class);
				startActivity(intentStudents);
			}
		});

		textViewAllStaffCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentStaffs = new Intent(StaffDashboardActivity.this, StaffListActivity.class);
				startActivity(intentStaffs);
			}
		});

		textViewAllAnnouncementsCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentCirculars = new Intent(StaffDashboardActivity.this, StaffCircularActivity.class);
				startActivity(intentCirculars);
			}
		});

		// Both attendance labels open the staff calendar.
		textViewAttendancePercentage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentCircular = new Intent(StaffDashboardActivity.this, CalendarStaffActivity.class);
				startActivity(intentCircular);
			}
		});

		textViewAttendanceStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentCircular = new Intent(StaffDashboardActivity.this, CalendarStaffActivity.class);
				startActivity(intentCircular);
			}
		});
	}

	private void setupAuthStateListener() {
		authStateListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				// With no user, the loader is hidden and OutActivity is started with CLEAR_TOP
				// while this screen finishes. The sign-outs in readStaffInfo and readCenterInfo
				// end up here.
				if (firebaseAuth.getCurrentUser() == null) {
					MyUtils.logThis("user not logged in");
					MyUtils.hideProgress(context, progressDialog);
					Intent intent = new Intent(context, OutActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
					if (firebaseUser != null) {
						// The four loaders all read firebaseUser, so they start only after it is
						// set; authFlag stops a later onStart from starting them again.
						if (!authFlag) {
							MyUtils.logThis(firebaseUser.getUid() + " " + firebaseUser.getEmail() + " " + firebaseUser.getDisplayName());
							authFlag = true;
							// Breadcrumbs for crash reports: the built-in center code and the uid.
							crashlytics.log("center " + getResources().getString(R.string.center_code) + " Local App");
							crashlytics.log("user " + firebaseUser.getUid());
							readUser();
							readCenterInfo();
							readStaffInfo();
							showTodaysAttendance();
						}
					}
				}
			}
		};
	}

	/**
	 * Keeps a live listener on center/<center>/staff/profile/<uid> to fill the profile card. The
	 * old listener is removed from the old reference first, so a center switch leaves only one
	 * attached.
	 */
	private void readStaffInfo() {
		if (staffListener != null) {
			refStaff.removeEventListener(staffListener);
		}
		refStaff = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("staff").child("profile")
				.child(firebaseUser.getUid());
		refStaff.keepSynced(true);
		staffListener = refStaff.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull final DataSnapshot dataSnapshotStaff) {
				// A staff member with no profile in this center is told so and is signed out from
				// the dialog's callback. The auth listener then moves to OutActivity.
				if (!dataSnapshotStaff.exists()) {
					MyUtils.showSimpleDialog(context, "Error", "you don't have a profile in this center contact admin", new GetUserCallback() {
						@Override
						public void done() {
							firebaseAuth.signOut();
						}
					});
					return;
				}
				StaffModel model = dataSnapshotStaff.getValue(StaffModel.class);
				((CollapsingToolbarLayout) findViewById(R.id.toolbar_layout)).setTitle(model.getName());
				toolbar.setTitle(model.getName());
				textViewEmail.setText(model.getEmail());
				textViewStaffId.setText(model.getId());
				textViewContact.setText(model.getContact());
				textViewDesignation.setText(model.getDesignation());
				imageViewStaff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent staffProfile = new Intent(context, StaffProfileActivity.class);
						staffProfile.putExtra("key", firebaseUser.getUid());
						startActivity(staffProfile);
					}
				});
				// Copies the profile name into the Auth display name when that is null or empty,
				// so later uses such as the email greeting have a name.
				if (firebaseUser.getDisplayName() == null || firebaseUser.getDisplayName().length() < 1) {
					MyUtils.logThis("Update Name");
					UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
							.setDisplayName(model.getName()).build();
					firebaseUser.updateProfile(profileUpdate);
				}
				// If Auth has no photo, the profile image, when present, is pushed to Auth and
				// shown. Otherwise the Auth photo is shown and the profile image is not checked.
				if (firebaseUser.getPhotoUrl() == null) {
					if (model.getImage() != null && !model.getImage().equals("")) {
						MyUtils.logThis("Update Photo");
						UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
								.setPhotoUri(Uri.parse(model.getImage())).build();
						firebaseUser.updateProfile(profileUpdate);
						MyUtils.loadStudentImageGlide(context, imageViewStaff, model.getImage());
					}
				} else {
					MyUtils.loadStudentImageGlide(context, imageViewStaff, firebaseUser.getPhotoUrl().toString());
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Keeps a live listener on user/<uid>. On every update it rebuilds the center list, applies
	 * permissions, requests the linked students and starts the permission-gated counts. It also
	 * handles topics and the token record, reloads circulars and closes the loading dialog.
	 */
	private void readUser() {
		if (userListener != null) {
			refUser.removeEventListener(userListener);
		}
		refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("user").child(firebaseUser.getUid());
		refUser.keepSynced(true);
		userListener = refUser.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot mSnapUser) {
				snapUser = mSnapUser;
				centers = new ArrayList<>();
				for (DataSnapshot snapshot : snapUser.child("authorization").getChildren()) {
					String s = snapshot.getKey();
					centers.add(s);
				}

				// The drawer is rendered and the center query topic subscribed only when the user
				// has an authorization entry for this center. Otherwise a dialog explains the
				// missing permission, and authorization keeps its earlier value.
				if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
					authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
					MyUtils.renderDrawerUI(navMenu, authorization);
					FirebaseMessaging.getInstance().subscribeToTopic(localDB.getCenter() + "query").addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								localDB.setSubscription(localDB.getCenter() + "Query");
							}
						}
					});
				} else {
					MyUtils.showSimpleDialog(context, "Permission Denied", "You don't have proper permissions. Ask institute's admin to authorize this account", null);
				}
				crashlytics.log("accessing center " + localDB.getCenter());

				// Each entry under students maps a student key to its center. Every entry
				// increments toReadStudent before its profile request, so the reply count can be
				// compared against it.
				if (snapUser.child("students").exists()) {
					for (DataSnapshot snapshot : snapUser.child("students").getChildren()) {
						String studentKeyString = snapshot.getKey();
						String studentCenterString = snapshot.getValue(String.class);
						toReadStudent++;
						readStudentShortProfile(studentKeyString, studentCenterString);
					}
				}

				// The batch table needs both student-read permission and admin, the staff count
				// needs staff-read permission, and the circular and app-user counts need admin.
				if (authorization != null && authorization.isR_student() && authorization.isAdmin()) {
					readAllStudentsShort();
				}
				if (authorization != null && authorization.isR_staff()) {
					readAllStaffShort();
				}
				if (authorization != null && authorization.isAdmin()) {
					readAllCircular();
					readAppUsers();
				}
				// Records this install's messaging token for the staff member in the current
				// center.
				handleFcmToken();
				// Topic subscriptions are recorded in LocalDB when they succeed, so later opens
				// skip them.
				if (!localDB.getSubscription(firebaseUser.getUid())) {
					FirebaseMessaging.getInstance().subscribeToTopic(firebaseUser.getUid()).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								localDB.setSubscription(firebaseUser.getUid());
							}
						}
					});
				}
				if (!localDB.getSubscription("staff" + localDB.getCenter())) {
					FirebaseMessaging.getInstance().subscribeToTopic("staff" + localDB.getCenter()).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								localDB.setSubscription("staff" + localDB.getCenter());
							}
						}
					});
				}
				// Circulars are reloaded on every user update, and the loading dialog is closed
				// here even while other reads are still running.
				readCircular();
				progressDialog.dismiss();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				progressDialog.dismiss();
				Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reads every short student profile of the current center once and counts them per batch, then
	 * draws the batch table. For example, batches b1, b1, b2 give {b1=2, b2=1}.
	 */
	private void readAllStudentsShort() {
		DatabaseReference refStudentsShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("student").child("profile_short");
		refStudentsShort.keepSynced(true);
		refStudentsShort.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapStudents) {
				// A fresh map each time, so counts from an earlier center or read do not add up.
				hashMapBatchKeyStudentsCount = new HashMap<>();
				for (DataSnapshot snapshot : snapStudents.getChildren()) {
					MyUtils.logThis(snapshot.toString());
					StudentShortModel studentShortModel = snapshot.getValue(StudentShortModel.class);
					if (hashMapBatchKeyStudentsCount.get(studentShortModel.getBatch()) == null) {
						hashMapBatchKeyStudentsCount.put(studentShortModel.getBatch(), 1);
					} else {
						int count = hashMapBatchKeyStudentsCount.get(studentShortModel.getBatch());
						hashMapBatchKeyStudentsCount.put(studentShortModel.getBatch(), count + 1);
					}
				}
				showBatchesStudentCount();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Shows the number of staff profiles in the current center; for example, 7 children give "7
	 * Staff". The label is made visible only for admins.
	 */
	private void readAllStaffShort() {
		DatabaseReference refStaffsShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("staff").child("profile_short");
		refStaffsShort.keepSynced(true);
		refStaffsShort.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapStaffs) {
				// authorization is read without a null check; readUser calls this method only
				// after confirming it is non-null.
				if (authorization.isAdmin()) {
					textViewAllStaffCount.setVisibility(View.VISIBLE);
				}
				textViewAllStaffCount.setText(String.valueOf(snapStaffs.getChildrenCount() + " Staff"));
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Counts every announcement circular of the center once and shows "N Announcements". It is
	 * called only for admins, so it makes the label visible without checking.
	 */
	private void readAllCircular() {
		DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("announcements").child("circular");
		refCircular.keepSynced(true);
		refCircular.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				textViewAllAnnouncementsCount.setVisibility(View.VISIBLE);
				textViewAllAnnouncementsCount.setText(String.valueOf(snapshot.getChildrenCount() + " Announcements"));
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Sums the entries under each student's relation/<student>/user node. For example, two
	 * students with two and one entries give "3 using App".
	 */
	private void readAppUsers() {
		DatabaseReference refRelations = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("student").child("relation");
		refRelations.keepSynced(true);
		refRelations.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				int j = 0;
				for (DataSnapshot snapshot1 : snapshot.getChildren()) {
					if (snapshot1.child("user").exists()) {
						for (DataSnapshot snapshot2 : snapshot1.child("user").getChildren()) {
							j++;
						}
					}
				}
				if (authorization.isAdmin()) {
					textViewAllUsersCount.setVisibility(View.VISIBLE);
				}
				textViewAllUsersCount.setText(String.valueOf(j + " using App"));
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Fetches this install's messaging token. If center/<center>/staff/relation/<uid>/user/<token>
	 * does not exist yet, it writes the uid there, so each token is recorded once per center.
	 */
	private void handleFcmToken() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String tokenNow = instanceIdResult.getToken();
				final DatabaseReference userToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
						.child("center").child(localDB.getCenter()).child("staff").child("relation")
						.child(firebaseUser.getUid()).child("user").child(tokenNow);
				userToken.keepSynced(true);
				userToken.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
						MyUtils.logThis("firebaseUser.getUid() = " + firebaseUser.getUid());
						MyUtils.logThis("current token = " + tokenNow);
						// The snapshot key is the token itself, so this log shows it whether or
						// not a value is saved.
						MyUtils.logThis("saved fcm is = " + dataSnapshot2.getKey());
						if (!dataSnapshot2.exists()) {
							userToken.setValue(firebaseUser.getUid());
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {
					}
				});
			}
		});
	}

	/**
	 * Draws one table row per batch of each course in the user's roles for this center, with its
	 * student count, and sums the counts into the students label. A batch missing from the map
	 * shows 0 and adds nothing; for example, b1=12 with b2 absent gives rows 12 and 0 and "12
	 * Students".
	 */
	private void showBatchesStudentCount() {
		DataSnapshot snapRoles = snapUser.child("roles").child(localDB.getCenter());

		// Without roles for this center no table is drawn, but the card is still made visible
		// below.
		if (!snapRoles.exists()) {
			MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
		} else {
			programmeModel = new ProgrammeModel(snapRoles);
			tableLayoutBatchCount.removeAllViews();
			String courseKey;
			String courseName;
			String batchKey;
			String batchName;
			int totalStudentCount = 0;
			for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
				courseKey = programmeModel.getCourseKeys().get(i);
				courseName = programmeModel.getCourseNames().get(i);
				for (int j = 0; j < programmeModel.getBatchKeys(courseKey).size(); j++) {
					batchKey = programmeModel.getBatchKeys(courseKey).get(j);
					// Names are read at the same index as their keys, so ProgrammeModel's key and
					// name lists must line up.
					batchName = programmeModel.getBatchNames(courseKey).get(j);
					View view = getLayoutInflater().inflate(R.layout.row_table, null);
					TextView textViewCol1 = view.findViewById(R.id.textViewCol1);
					TextView textViewCol2 = view.findViewById(R.id.textViewCol2);
					textViewCol1.setText(String.valueOf(courseName + " - " + batchName));
					if (hashMapBatchKeyStudentsCount.get(batchKey) == null) {
						textViewCol2.setText("0");
					} else {
						textViewCol2.setText(String.valueOf(hashMapBatchKeyStudentsCount.get(batchKey)));
						totalStudentCount = totalStudentCount + hashMapBatchKeyStudentsCount.get(batchKey);
					}
					// Copied into finals so each row's click listeners keep their own course and
					// batch keys rather than the loop variables.
					final String CBK = courseKey;
					final String BBK = batchKey;
					textViewCol1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(StaffDashboardActivity.this.context, StudentListActivity.class);
							intent.putExtra("courseKey", CBK);
							intent.putExtra("batchKey", BBK);
							startActivity(intent);
						}
					});
					textViewCol2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(StaffDashboardActivity.this.context, StudentListActivity.class);
							intent.putExtra("courseKey", CBK);
							intent.putExtra("batchKey", BBK);
							startActivity(intent);
						}
					});
					tableLayoutBatchCount.addView(view);
				}
			}
			if (authorization.isAdmin()) {
				textViewAllStudentsCount.setVisibility(View.VISIBLE);
			}
			textViewAllStudentsCount.setText(String.valueOf(totalStudentCount + " Students"));
		}
		cardViewBatchStudentList.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the four latest staff circulars by date once. With none, a placeholder text is shown
	 * and the view-all button is hidden; the adapter is rebuilt either way, so an empty result
	 * clears the list.
	 */
	private void readCircular() {
		final DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("staff").child("circular");
		refCircular.keepSynced(true);
		Query lastCircularQuery = refCircular.orderByChild("date").limitToLast(4);
		lastCircularQuery.keepSynced(true);
		lastCircularQuery.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				arrayCircular = new ArrayList<>();
				if (!dataSnapshot.exists()) {
					textViewCircularDescription.setVisibility(View.VISIBLE);
					buttonViewAllCircular.setVisibility(View.GONE);
				} else {
					for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
						CircularModel model = snapshot.getValue(CircularModel.class);
						// The key is not part of the stored value, so it is set on the model by
						// hand.
						model.setKey(snapshot.getKey());
						arrayCircular.add(model);
					}
				}
				circularAdapter = new CircularRecyclerAdapter(context, arrayCircular, refCircular, inflater);
				recyclerViewCircular.setAdapter(circularAdapter);
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Connects the toggle to the drawer and keeps the drawer menu in navMenu. This runs in
	 * onCreate, before any auth callback, so navMenu is set by the time readUser hands it to
	 * MyUtils.renderDrawerUI.
	 */
	private void setupNavigationDrawer() {
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		navigationView = findViewById(R.id.navigationView);
		navigationView.setNavigationItemSelectedListener(this);
		navMenu = navigationView.getMenu();
	}

	/**
	 * Adds a student submenu with one item per loaded student, using the list index as the item id
	 * and order.
	 */
	private void addStudentsToNavigationDrawer() {
		subMenu = navigationView.getMenu().addSubMenu(getResources().getString(R.string.my_students));
		for (int i = 0; i < arrayListUsersStudent.size(); i++) {
			final StudentShortModel myStudent = arrayListUsersStudent.get(i);
			MenuItem item = subMenu.add(R.id.nav_group_students, i, i, myStudent.getName());
			item.setIcon(R.drawable.ic_face);
			final int j = i;
			// Choosing a student stores it and its center as the defaults and opens the user
			// dashboard. Returning false leaves the click unconsumed, so the menu's normal item
			// handling may also run.
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					Toast.makeText(context, getResources().getString(R.string.switched_to) + " " + myStudent.getName(), Toast.LENGTH_SHORT).show();
					localDB.setDefaultStudent(arrayListUsersStudent.get(j).key);
					localDB.setDefaultStudentCenter(arrayListUsersStudent.get(j).center);
					Intent i = new Intent(StaffDashboardActivity.this.context, UserDashboardActivity.class);
					startActivity(i);
					return false;
				}
			});
		}
	}

	/**
	 * Reads one linked student's short profile from that student's own center, which may differ
	 * from the current one. Every reply counts toward readStudentShortProfile; a missing profile
	 * unlinks the student, while a found one joins arrayListUsersStudent.
	 */
	private void readStudentShortProfile(final String studentKey, final String studentCenter) {
		DatabaseReference refStudentShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(studentCenter).child("student").child("profile_short").child(studentKey);
		refStudentShort.keepSynced(true);
		refStudentShort.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				readStudentShortProfile++;
				if (!dataSnapshot.exists()) {
					applyStudentDeletion(studentKey);
				} else {
					StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
					studentShortModel.key = studentKey;
					studentShortModel.center = studentCenter;
					arrayListUsersStudent.add(studentShortModel);
					// Only the reply that makes both counters equal builds the submenu; with three
					// students, that is the third reply. The flag keeps later user updates from
					// adding a second submenu.
					if (toReadStudent == readStudentShortProfile) {
						if (!isCurrentStudentReadCompletedOnce) {
							addStudentsToNavigationDrawer();
						}
						isCurrentStudentReadCompletedOnce = true;
					}
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Removes a student whose profile no longer exists from user/<uid>/students in one multi-path
	 * update, where null values delete their paths.
	 */
	private void applyStudentDeletion(String studentKey) {
		MyUtils.logThis("no student - deleting student " + studentKey);
		DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
		MyUtils.logThis("localDB.getDefaultStudent() " + localDB.getDefaultStudent());
		Map<String, Object> map = new HashMap<>();
		map.put("students/" + studentKey, null);
		// The default student is also cleared, both in the database and in LocalDB, when none is
		// set or when it is the removed one.
		if (localDB.getDefaultStudent() == null || localDB.getDefaultStudent().equals(null) || (localDB.getDefaultStudent()).equals(studentKey)) {
			map.put("profile/defaultStudent", null);
			map.put("profile/defaultStudentCenter", null);
			localDB.setDefaultStudent(null);
			localDB.setDefaultStudentCenter(null);
		}
		refUser.updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				progressDialog.dismiss();
				// On success the screen restarts with its own intent, so every read runs again
				// without the removed student.
				Intent i = getIntent();
				finish();
				startActivity(i);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Toast.makeText(StaffDashboardActivity.this.context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Reads center/<center>/info once to fill the center card, check the app version and set
	 * sessionStartDate. It then starts the holiday and attendance counts that depend on that date.
	 */
	private void readCenterInfo() {
		if (localDB.getCenter() == null) {
			firebaseAuth.signOut();
		}
		DatabaseReference refCenterInfo = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("info");
		refCenterInfo.keepSynced(true);
		refCenterInfo.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapCenterInfo) {
				// A missing info node stops here, so the attendance percentage is not computed for
				// this center.
				if (!snapCenterInfo.exists()) {
					Toast.makeText(context, "Admin panel is not configured properly", Toast.LENGTH_LONG).show();
					return;
				}
				final CenterInfoModel center = snapCenterInfo.getValue(CenterInfoModel.class);
				checkAppVersion(center);
				sessionStartDate = center.getSessionStart();
				textViewCenterName.setText(center.getName());
				// The launcher icon is shown first and replaced only when a logo URL is set.
				imageViewCenterLogo.setImageResource(R.mipmap.ic_launcher);
				if (!TextUtils.isEmpty(center.getLogo())) {
					MyUtils.loadStudentImageGlide(StaffDashboardActivity.this.context, imageViewCenterLogo, center.getLogo());
				}
				textViewCenterTiming.setText(String.valueOf("Timings : " + MyUtils.getFormattedTime(center.getStartTime()) + " to " + MyUtils.getFormattedTime(center.getEndTime())));
				textViewCenterDescription.setText(center.getDescription());
				textViewCenterAddress.setText(center.getAddress());
				// The map opens only when both coordinates are set.
				if (center.getLatitude() != null && center.getLongitude() != null) {
					imageViewMap.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String latitudeLongitute = "http://maps.google.com/maps?q=loc:" + center.getLatitude() + "," + center.getLongitude();
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(latitudeLongitute));
							context.startActivity(mapIntent);
						}
					});
				}

				// Each link button is shown only for a value of at least two characters, so "-"
				// hides it. Every link except email opens in WebViewActivity.
				if (center.getFacebook().length() > 1) {
					imageButtonFacebook.setVisibility(View.VISIBLE);
					imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getFacebook());
							startActivity(i);
						}
					});
				} else {
					imageButtonFacebook.setVisibility(View.GONE);
				}

				if (center.getGoogle().length() > 1) {
					imageButtonGoogle.setVisibility(View.VISIBLE);
					imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getGoogle());
							startActivity(i);
						}
					});
				} else {
					imageButtonGoogle.setVisibility(View.GONE);
				}

				if (center.getTwitter().length() > 1) {
					imageButtonTwitter.setVisibility(View.VISIBLE);
					imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getTwitter());
							startActivity(i);
						}
					});
				} else {
					imageButtonTwitter.setVisibility(View.GONE);
				}

				if (center.getLinkedin().length() > 1) {
					imageButtonLinkedin.setVisibility(View.VISIBLE);
					imageButtonLinkedin.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getLinkedin());
							startActivity(i);
						}
					});
				} else {
					imageButtonLinkedin.setVisibility(View.GONE);
				}

				if (center.getJustdial().length() > 1) {
					imageButtonJD.setVisibility(View.VISIBLE);
					imageButtonJD.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getJustdial());
							startActivity(i);
						}
					});
				} else {
					imageButtonJD.setVisibility(View.GONE);
				}

				if (center.getEmail().length() > 1) {
					imageButtonEmail.setVisibility(View.VISIBLE);
					imageButtonEmail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] TO = {center.getEmail()};
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
							emailIntent.setData(Uri.parse("mailto:"));
							emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
							emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
							// The mail intent is started only if some app can handle mailto, so on
							// a device without one the tap does nothing.
							if (emailIntent.resolveActivity(getPackageManager()) != null) {
								startActivity(emailIntent);
							}
						}
					});
				} else {
					imageButtonEmail.setVisibility(View.GONE);
				}

				if (center.getWebsite().length() > 1) {
					imageButtonWebsite.setVisibility(View.VISIBLE);
					imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, WebViewActivity.class);
							i.putExtra("URL", center.getWebsite());
							startActivity(i);
						}
					});
				} else {
					imageButtonWebsite.setVisibility(View.GONE);
				}
				// Called after sessionStartDate is set above, because both counts compare dates
				// against it.
				countHolidays();
				countAttendancePresents();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Listens for this staff member's attendance entries dated within one day after today's date
	 * plus 5 hours 30 minutes, and shows PRESENT or ABSENT.
	 */
	private void showTodaysAttendance() {
		long today = MyUtils.getLongDate(MyUtils.getSimpleDate(System.currentTimeMillis()));
		// 5 hours 30 minutes is 19,800,000 ms, and the window ends 86,400,000 ms (one day) later.
		// For example, a day start of T gives [T+19,800,000, T+106,200,000].
		today = today + ((5 * 60 * 60 * 1000) + (30 * 60 * 1000));
		if (todaysAttendanceListener != null) {
			queryTodaysAttendance.removeEventListener(todaysAttendanceListener);
		}
		queryTodaysAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("staff").child("attendance").child(firebaseUser.getUid())
				.orderByChild("date").startAt(today).endAt(today + 86400000);
		todaysAttendanceListener = queryTodaysAttendance.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				// Every matching entry sets the label in turn, so with several entries the last
				// one delivered wins; with none, the label is left as it was.
				for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
					Boolean status = snapshot.child("status").getValue(Boolean.class);
					if (status) {
						textViewAttendanceStatus.setBackgroundResource(R.drawable.round_green);
						textViewAttendanceStatus.setText("PRESENT");
					} else {
						textViewAttendanceStatus.setBackgroundResource(R.drawable.round_red);
						textViewAttendanceStatus.setText("ABSENT");
					}
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				MyUtils.logThis("error = " + databaseError.getMessage());
			}
		});
	}

	/**
	 * Attaches a live listener that counts calendar entries that are past, marked as holidays and
	 * after session start. A one-shot listener on the same query marks holidays as loaded and
	 * tries the percentage.
	 */
	private void countHolidays() {
		// The flag and count are cleared before attaching, so a center switch starts from zero.
		hasHolidays = false;
		countPreviousHolidays = 0;
		Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("calendar").orderByChild("date");
		query.keepSynced(true);
		if (holidaysListener != null) {
			queryHolidays.removeEventListener(holidaysListener);
		}
		queryHolidays = query;
		holidaysListener = query.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
					HolidayModel model = snapshot.getValue(HolidayModel.class);
					// With session start S and now N, a holiday dated strictly between S and N
					// counts; one dated exactly S, or after N, does not.
					if (model.getDate() < System.currentTimeMillis()) {
						if (model.getIsHoliday()) {
							if (model.getDate() > sessionStartDate) {
								countPreviousHolidays++;
							}
						}
					}
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				hasHolidays = true;
				calculateAttendancePercentage();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Runs only once both loads have delivered. Working days are the days from session start to
	 * now, less past holidays and Sundays, raised to 1 when zero. Presents are then scaled with
	 * whole-number division; for example, 45 presents over 48 days give 4500 / 48 = 93, shown as
	 * "93.0%".
	 */
	private void calculateAttendancePercentage() {
		if (hasHolidays && hasAttendancePresents) {
			long countSundaysBetween = MyUtils.countSundaysBetween(sessionStartDate, System.currentTimeMillis());
			long totalDays = MyUtils.countDaysBetween(sessionStartDate, System.currentTimeMillis()) - (countPreviousHolidays + countSundaysBetween);
			if (totalDays == 0) {
				totalDays = 1;
			}
			double i = ((countAttendancePresents * 100) / totalDays);
			textViewAttendancePercentage.setText(String.valueOf(getResources().getString(R.string.attendance) + " " + i + "% "));
			// The loading dialog is closed here too, since this is the last step of the
			// center-info path.
			progressDialog.dismiss();
		}
	}

	/**
	 * Counts this staff member's attendance entries with status true, dated before now, not on a
	 * Sunday and after session start. This matches the divisor above, which subtracts Sundays.
	 */
	private void countAttendancePresents() {
		hasAttendancePresents = false;
		countAttendancePresents = 0;
		Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter()).child("staff").child("attendance").child(firebaseUser.getUid())
				.orderByChild("date");
		query.keepSynced(true);
		if (attendancePresentsListener != null) {
			queryAttendancePresents.removeEventListener(attendancePresentsListener);
		}
		queryAttendancePresents = query;
		attendancePresentsListener = query.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
					AttendanceModel model = snapshot.getValue(AttendanceModel.class);
					if (model.getStatus()) {
						if (model.getDate() < System.currentTimeMillis() && !MyUtils.isSunday(model.getDate())) {
							if (model.getDate() > sessionStartDate) {
								countAttendancePresents++;
							}
						}
					}
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				hasAttendancePresents = true;
				calculateAttendancePercentage();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}

	/**
	 * Runs only for the center built into the app and compares the installed versionCode with the
	 * center's stable and latest versions. Below stable, a non-cancellable update dialog is shown;
	 * otherwise, below latest, a dismissible one appears on open counts divisible by 3. For
	 * example, versionCode 10 with stable 12 forces the update, while versionCode 12 with stable
	 * 12 and latest 14 prompts on open 9 but not on open 10.
	 */
	public void checkAppVersion(CenterInfoModel center) {
		if (!localDB.getCenter().equals(getResources().getString(R.string.center_code))) {
			return;
		}
		// If the package info cannot be read, pinfo stays null and neither dialog is shown.
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			MyUtils.logThis("cant get package info");
		}
		Boolean h = true;
		if (pinfo != null) {
			long versionNumber = center.getStableVersion();
			if (pinfo.versionCode < versionNumber) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
				builder.setTitle("Update Required");
				builder.setCancelable(false);
				builder.setMessage("A newer version of this application is available, please update for latest features");
				builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.show();
				h = false;
			}
		}
		// h is false only when the required dialog was shown, so the two dialogs are not both
		// shown in one call.
		if (h) {
			if (pinfo != null) {
				if (pinfo.versionCode < center.getLatestVersion() && ((localDB.getOpen() % 3) == 0)) {
					AlertDialog.Builder
							builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
					builder.setTitle("Update Available");
					builder.setCancelable(true);
					builder.setMessage("A newer version of this application is available, please update for latest features");
					builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Uri uri = Uri.parse("market://details?id=" + getPackageName());
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
							}
						}
					});
					builder.show();
				}
			}
		}
	}


	/**
	 * Firebase calls an AuthStateListener when it is added, so registering here triggers the first
	 * loads or the redirect to OutActivity each time the screen starts.
	 */
	@Override
	protected void onStart() {
		firebaseAuth.addAuthStateListener(authStateListener);
		super.onStart();
	}

	/**
	 * The listener is removed while the screen is stopped, so a sign-out made elsewhere is acted
	 * on at the next onStart.
	 */
	@Override
	protected void onStop() {
		progressDialog.dismiss();
		if (authStateListener != null) {
			firebaseAuth.removeAuthStateListener(authStateListener);
		}
		super.onStop();
	}

	/**
	 * Pausing Glide stops image loads while the screen is hidden; clearing the handler cancels a
	 * pending rating prompt.
	 */
	@Override
	protected void onPause() {
		Glide.with(context).pauseRequests();
		appRatingHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Glide.with(context).resumeRequests();
	}

	/**
	 * Drawer items are handled by MyUtils.navigate with their id, then the drawer is closed.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dropdown, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Detaches the five persistent listeners; the one-shot reads detach themselves after
	 * delivering.
	 */
	@Override
	protected void onDestroy() {
		Glide.get(this).clearMemory();
		if (circularAdapter != null) {
			circularAdapter.onDestroy();
		}
		if (userListener != null) {
			refUser.removeEventListener(userListener);
		}
		if (staffListener != null) {
			refStaff.removeEventListener(staffListener);
		}
		if (todaysAttendanceListener != null) {
			queryTodaysAttendance.removeEventListener(todaysAttendanceListener);
		}
		if (holidaysListener != null) {
			queryHolidays.removeEventListener(holidaysListener);
		}
		if (attendancePresentsListener != null) {
			queryAttendancePresents.removeEventListener(attendancePresentsListener);
		}
		super.onDestroy();
	}

	/**
	 * The dropdown lists the centers from the latest user snapshot. Choosing a different one
	 * stores it and reruns the four initial loaders, each of which detaches its own old listener.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.action_dropdown) {
			PopupMenu popup = new PopupMenu(context, findViewById(R.id.action_dropdown));
			for (int i = 0; i < centers.size(); i++) {
				popup.getMenu().add(centers.get(i));
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					String centerItem = item.getTitle().toString();
					// Picking the current center does nothing.
					if (!localDB.getCenter().equals(centerItem)) {
						Toast.makeText(context, "center changed to " + centerItem, Toast.LENGTH_LONG).show();
						localDB.setCenter(centerItem);
						textViewCenter.setText(centerItem);
						readUser();
						readCenterInfo();
						readStaffInfo();
						showTodaysAttendance();
					}
					return true;
				}
			});
			popup.show();
		}
		return false;
	}

}
