/*
 * Lists homework posts for one batch from Firebase Realtime Database and lets staff open
 * attachments, videos, images and submissions, or delete a post. The auth listener attached in
 * onStart calls readUser once a user is signed in; readUser keeps listening to that user's node,
 * storing the authorization and filling the course spinner from the roles for the local center.
 * Picking a course refills the batch spinner, and picking a batch sets selectedBatchKey and runs
 * readHomework, which does one read and then rebuilds the list adapter over refHomework.
 * Attachments go through DownloadManager, and a broadcast receiver opens each finished download
 * and records its local URI in LocalDB so later taps can open the stored file. onDestroy stops
 * every Firebase listener and adapter, releases thumbnail loaders and unregisters the receiver.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HomeworkModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawer menu selections come back through onNavigationItemSelected, which hands the item id to
 * MyUtils.navigate.
 */
public class StaffHomeworkListActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Homework node for the selected batch; reassigned on every batch pick and used both as the
	 * list query and as the parent of deletes and image queries.
	 */
	private DatabaseReference refHomework;
	private LocalDB localDB;
	private FirebaseAuth firebaseAuth;
	private FirebaseAnalytics firebaseAnalytics;
	private Context context;
	private LayoutInflater inflater;
	private Toolbar toolbar;
	private Spinner spinnerCourse, spinnerBatch;
	private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
	/**
	 * Must be set before readHomework runs, since it forms the last child of the homework path; it
	 * is also passed on as "key2" to the submissions screen.
	 */
	private String selectedBatchKey;
	private RecyclerView recyclerView;
	/**
	 * Current list adapter; each batch pick replaces it after stopping the previous one so the old
	 * batch stops delivering updates.
	 */
	private FirebaseRecyclerAdapter adapter;
	private ProgressDialog progressDialog;
	private Menu optionsMenu, navMenu;
	private ProgrammeModel programmeModel;
	/**
	 * Stays null until the user's snapshot holds an authorization entry for the local center, so
	 * row binding checks for null before reading it.
	 */
	AuthorizationModel authorization;
	private FirebaseUser firebaseUser;
	private FirebaseAuth.AuthStateListener authStateListener;
	/**
	 * Once true, later auth callbacks (one arrives on every onStart) skip readUser, keeping a
	 * single user listener attached.
	 */
	private Boolean authFlag = false;
	private DrawerLayout drawer;
	/**
	 * Maps each thumbnail view to the loader it last received, so a rebind that yields a new
	 * loader releases the old one.
	 */
	private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
	// Every started row image adapter, so that onDestroy can stop them all.
	private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
	/**
	 * Loader from the most recently initialised thumbnail, whichever row it belongs to.
	 */
	private YouTubeThumbnailLoader youTubeThumbnailLoader;
	/**
	 * DownloadManager id to source URL, so the completion receiver can store the downloaded file's
	 * local URI under the URL it came from.
	 */
	private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
	/**
	 * The receiver is registered lazily on the first download; this flag prevents a second
	 * registration and guards the unregister in onDestroy.
	 */
	private boolean attachmentReceiverRegistered = false;
	private DatabaseReference refAuth;
	/**
	 * Kept so onDestroy can detach the continuous listener from refAuth.
	 */
	private ValueEventListener userListener;
	/**
	 * Remembers that the add item must be hidden when authorization arrives before
	 * onCreateOptionsMenu has built the menu.
	 */
	private boolean hideAdd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework);
		init();
		setupNavigationDrawer();
		setupAuthStateListener();
		setOnClickListeners();
		MyUtils.internetStateListener(context);
	}

	/**
	 * Chains the two spinners: a course choice rebuilds the batch list, and a batch choice loads
	 * that batch's homework.
	 */
	private void setOnClickListeners() {
		spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position indexes straight into getCourseKeys, so course names and
				// keys from ProgrammeModel must share the same order.
				String courseKey = programmeModel.getCourseKeys()
						.get(spinnerCourse.getSelectedItemPosition());
				// A fresh adapter per course choice, so the batch spinner only offers batches of
				// the chosen course.
				spinnerAdapterBatch = new ArrayAdapter<String>(
						context, android.R.layout.simple_spinner_item,
						programmeModel.getBatchNames(courseKey));
				spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerBatch.setAdapter(spinnerAdapterBatch);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String courseKey = programmeModel.getCourseKeys()
						.get(spinnerCourse.getSelectedItemPosition());
				// Batch position is looked up in the batch keys of the currently selected course,
				// again relying on names and keys being in the same order.
				selectedBatchKey =
						programmeModel.getBatchKeys(courseKey)
								.get(spinnerBatch.getSelectedItemPosition());
				readHomework();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Receives the user's roles under the local center; with no roles it only shows a dialog, the
	 * course spinner stays empty, and no homework is ever loaded.
	 */
	private void initProgramme(final DataSnapshot snapshotRoles) {
		if (!snapshotRoles.exists()) {
			MyUtils.showSimpleDialog(context, "Permission Required",
							getString(R.string.no_roles));
		} else {
			// Runs again on every change to the user node, so the course adapter is rebuilt each
			// time.
			programmeModel = new ProgrammeModel(snapshotRoles);
			spinnerAdapterCourse = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_spinner_item,
					programmeModel.getCourseNames());
			spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCourse.setAdapter(spinnerAdapterCourse);
		}
	}

	/**
	 * The progress dialog shown here is later dismissed by the readUser or readHomework callbacks.
	 */
	private void init() {
		toolbar = findViewById(R.id.toolbar);
		drawer = findViewById(R.id.drawer_layout);
		setSupportActionBar(toolbar);

		context = this;
		localDB = new LocalDB(this);
		firebaseAuth = FirebaseAuth.getInstance();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		spinnerCourse = findViewById(R.id.spinnerCourse);
		spinnerBatch = findViewById(R.id.spinnerBatch);
		recyclerView = findViewById(R.id.recyclerView);
		mThumbnailViewToLoaderMap = new HashMap<>();

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		// Stack-from-end plus reverse layout draws the list bottom-up, so the last item in query
		// order sits at the top and is where the list opens.
		linearLayoutManager.setStackFromEnd(true);
		linearLayoutManager.setReverseLayout(true);
		recyclerView.setLayoutManager(linearLayoutManager);

		inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The date-ordered single read only drives the empty-list toast and dialog dismissal; the
	 * adapter itself queries refHomework directly, in default key order, not by date.
	 */
	private void readHomework() {
		refHomework = FirebaseDatabase.getInstance()
				.getReferenceFromUrl(getString(R.string.database_url))
				.child("center").child(localDB.getCenter())
				.child("batch").child("homework")
				.child(selectedBatchKey);
		refHomework.keepSynced(true);
		refHomework.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				progressDialog.dismiss();
				if (!dataSnapshot.hasChildren()) {
					Toast.makeText(context,
							getString(R.string.nothing_to_show),
							Toast.LENGTH_LONG).show();
				}
				setupFirebaseRecyclerAdapter();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				progressDialog.dismiss();
				Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Rebuilds the list for the current refHomework; called after each homework read.
	 */
	private void setupFirebaseRecyclerAdapter() {
		if (adapter != null) {
			adapter.stopListening();
		}
		final FirebaseRecyclerOptions<HomeworkModel> options =
				new FirebaseRecyclerOptions.Builder<HomeworkModel>()
						.setQuery(refHomework, HomeworkModel.class)
						.build();

		// FirebaseRecyclerAdapter keeps the rows in step with the homework node once
		// startListening is called.
		adapter = new FirebaseRecyclerAdapter<HomeworkModel, HomeworkViewHolder>(options) {

			@Override
			public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new HomeworkViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_bulletin_response, parent, false));
			}

			@Override
			protected void onBindViewHolder(final HomeworkViewHolder viewHolder,
											int position,
											final HomeworkModel model) {

				// Database key of this post, used for delete, the submissions screen and the
				// per-post images query.
				final String postKey = getRef(position).getKey();
				MyUtils.logThis(model.getTitle());
				viewHolder.textViewPostTitle.setText(model.getTitle());
				viewHolder.textViewDescription.setText(model.getDescription());
				viewHolder.textViewPostDate.setText(model.getDate());

				// The button is reset to hidden on every bind because holders are reused; only
				// submittable posts show it again.
				viewHolder.buttonResponse.setText("View Submissions");
				viewHolder.buttonResponse.setVisibility(View.GONE);
				if (model.isSubmittable()) {
					viewHolder.buttonResponse.setVisibility(View.VISIBLE);
				}
				viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								StaffHomeworkSubmissionActivity.class);
						intent.putExtra("key", postKey);
						intent.putExtra("key2", selectedBatchKey);
						startActivity(intent);
					}
				});

				// Every optional section is hidden first, since a recycled holder may still show
				// another post's image, video or expand button; the branches below reopen what
				// this post needs.
				viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
				viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
				viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
				viewHolder.recyclerViewImage.setVisibility(View.GONE);
				viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

				// Keeps the expand button's label and icon matching the text view's state.
				viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
					@Override
					public void onExpand(final ExpandableTextView view) {
						viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
						viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
					}

					@Override
					public void onCollapse(final ExpandableTextView view) {
						viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
						viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
					}
				});
				viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						viewHolder.textViewDescription.toggle();
					}
				});
				// Starts each bind collapsed; the toggle button only appears for descriptions over
				// 200 characters, so a 150-character description has none and one of 250 does.
				viewHolder.textViewDescription.collapse();
				if (model.getDescription().length() <= 200) {
					viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
				} else {
					viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
				}

				// Delete is offered only when the loaded authorization grants homework write
				// access.
				if (authorization != null && authorization.isW_homework()) {
					viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
					viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									new ContextThemeWrapper(context, R.style.DialogWhite));
							builder.setTitle("Confirm delete!");
							builder.setMessage("Are you sure you want to delete ?");
							builder.setPositiveButton("Confirm",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// The dialog is shown only when
											// MyUtils.handleOfflineTask returns true; the removal
											// itself is issued in both cases.
											if (MyUtils.handleOfflineTask(context, "Deleted Offline", null)) {
												progressDialog.show();
											}
											// On success the dialog is dismissed, the delete is
											// logged under the signed-in user's uid, and a
											// completion notification is posted.
											refHomework.child(postKey).removeValue()
													.addOnSuccessListener(new OnSuccessListener<Void>() {
														@Override
														public void onSuccess(Void aVoid) {
															progressDialog.dismiss();
															MyUtils.logAction(context, "delete",
																	firebaseUser.getUid(),
																	postKey,
																	"homework deleted - " + model.getTitle(),
																	"homework");
															MyUtils.notifyTask(context, "Action complete",
																	"Homework deleted successfully",
																	new GetUserCallback() {
																		@Override
																		public void done() {
																		}
																	});
														}
													});
										}
									});
							builder.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.show();
						}
					});
				}

				// Attachment rows are rebuilt from scratch each bind so a recycled holder never
				// keeps another post's files.
				viewHolder.linearLayoutAttachment.removeAllViews();
				viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
				Map<String, String> files = model.getFiles();
				if (files != null && files.size() > 0) {
					viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
					// Each map value is an attachment URL; the key is only used to fetch it.
					for (Object obj : files.keySet()) {
						final String attachmentUrl = files.get(obj.toString());
						final Uri attachmentUri = Uri.parse(attachmentUrl);
						View view = inflater.inflate(R.layout.row_attachment,
								viewHolder.linearLayoutAttachment, false);

						TextView textView = view.findViewById(R.id.textViewAttachment);
						textView.setText(MyUtils.getFileName(context, attachmentUri));

						ImageView imageButtonDownloadPdf = view.findViewById(R.id.imageButtonDownloadAttachment);
						imageButtonDownloadPdf.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Without storage permission the tap only requests it and stops,
								// so the user has to tap again after granting.
								if (!MyUtils.hasStoragePermission(context)) {
									Toast.makeText(StaffHomeworkListActivity.this.context,
											getResources().getString(R.string.requires_storage_permission),
											Toast.LENGTH_SHORT).show();
									MyUtils.requestStoragePermission(context);
									return;
								}
								// LocalDB maps an attachment URL to the local URI saved after an
								// earlier download; the stored file is opened if it still exists,
								// otherwise it is downloaded again, for example when the user
								// deleted it from Downloads.
								String attachmentStorageUriString = localDB.getString(attachmentUrl);
								if (attachmentStorageUriString == null) {
									downloadFile(attachmentUrl);
								} else {
									Uri attachmentStorageUri = Uri.parse(attachmentStorageUriString);
									if (attachmentStorageUri.getPath() == null) {
										downloadFile(attachmentUrl);
									} else {
										File file = new File(attachmentStorageUri.getPath());
										if (file.exists()) {
											// The MIME type is taken from the remote URL rather
											// than the local path.
											String attachmentMimeType = MyUtils.getMimeType(attachmentUri.toString());
											openDownloadedAttachment(context, attachmentStorageUri, attachmentMimeType);
										} else {
											downloadFile(attachmentUrl);
										}
									}
								}
							}
						});

						viewHolder.linearLayoutAttachment.addView(view);
					}
				}

				// A video id is used only when non-null and longer than one character; otherwise
				// the thumbnail container stays hidden.
				if (model.getVideo() != null) {
					if (model.getVideo().length() > 1) {
						viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
						viewHolder.youTubeThumbnailView.setTag(model.getVideo());
						// Initialisation is asynchronous; the success callback swaps this view's
						// loader in the map, releasing any different earlier one, and then loads
						// the thumbnail for this post's video.
						viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
								new YouTubeThumbnailView.OnInitializedListener() {
									@Override
									public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView,
																		YouTubeThumbnailLoader thumbnailLoader) {
										youTubeThumbnailLoader = thumbnailLoader;
										YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
										if (oldLoader != null && oldLoader != youTubeThumbnailLoader) {
											oldLoader.release();
										}
										youTubeThumbnailLoader.setVideo(model.getVideo());
									}

									@Override
									public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView,
																		YouTubeInitializationResult youTubeInitializationResult) {
									}
								});
						// Play opens ActivityVideo with the video id and the post title.
						viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context, ActivityVideo.class);
								intent.putExtra("videoId", model.getVideo());
								intent.putExtra("videoTitle", model.getTitle());
								startActivity(intent);
							}
						});
					} else {
						viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
					}
				} else {
					viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
				}

				// Without images the bind ends here; images is the last section handled.
				Map<String, String> images = model.getImages();
				if (images == null) {
					viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
					viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
					return;
				}
				final int size = images.size();
				// String form of this post's images reference, passed as "url" to
				// ImageDetailsActivity along with the tapped image URL.
				DatabaseReference ref = getRef(position).child("images");
				ref.keepSynced(true);
				final String imageDbRef = ref.getRef().toString();
				Query queryKeysList = refHomework.child(postKey)
						.child("images").orderByKey();
				queryKeysList.keepSynced(true);

				// The loop leaves images0 holding the value of the last key iterated, which for a
				// single-image post is its only image.
				Object[] keys = images.keySet().toArray();
				String images0 = "";
				for (Object key : keys) images0 = images.get(key.toString());
				// One image goes into the single image view; two or more go into a nested list fed
				// by the key-ordered images query.
				if (size == 1) {
					viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
					viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
					MyUtils.loadThumbnailGlide(
							context,
							viewHolder.imageViewPostSingleImage,
							images0);
					final String finalKeysValue = images0;
					viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ImageDetailsActivity.class);
							intent.putExtra("url", imageDbRef);
							intent.putExtra("imageUrl", finalKeysValue);
							startActivity(intent);
						}
					});
				} else {

					viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
					final FirebaseRecyclerOptions<String> optionImage = new FirebaseRecyclerOptions.Builder<String>()
							.setQuery(queryKeysList, String.class)
							.build();
					FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImage
							= new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionImage) {
						@Override
						public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
							return new ImageViewHolder(LayoutInflater.from(parent.getContext())
									.inflate(R.layout.row_image, parent, false));
						}

						@Override
						protected void onBindViewHolder(final ImageViewHolder imageViewHolder,
														int position,
														final String model) {
							MyUtils.loadThumbnailGlide(
									context,
									imageViewHolder.imageViewSingleRecyclerImage,
									model);
							imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, ImageDetailsActivity.class);
									intent.putExtra("url", imageDbRef);
									intent.putExtra("imageUrl", model);
									startActivity(intent);
								}
							});
						}
					};
					// A recycled holder may still carry an older image adapter; it is stopped and
					// dropped from imageAdapters so only one listens per holder and onDestroy
					// stops each live one.
					RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
					if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
						((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
						imageAdapters.remove(previousImageAdapter);
					}
					viewHolder.recyclerViewImage.setAdapter(adapterImage);
					adapterImage.startListening();
					imageAdapters.add(adapterImage);
				}
			}
		};
		recyclerView.setAdapter(adapter);
		adapter.startListening();
	}

	/**
	 * Downloads an attachment into the public Downloads folder and remembers its id for the
	 * completion receiver.
	 */
	private void downloadFile(String attachmentUrl) {
		MyUtils.logThis("downloadFile");
		final Uri attachmentUri = Uri.parse(attachmentUrl);
		String attachmentMimeType = MyUtils.getMimeType(attachmentUri.toString());
		File file = new File(attachmentUrl);
		String fileName = file.getName();
		// The extension comes from the last dot in the URL's final path segment, cut at any "?";
		// for "…/a%2Fnotes.pdf?alt=media" the segment is "a%2Fnotes.pdf?alt=media", giving
		// ".pdf?alt=media" and then ".pdf". A leading dot (index 0) yields no extension.
		int lastDotIndex = fileName.lastIndexOf(".");
		String extension = "";
		if (lastDotIndex > 0) {
			extension = fileName.substring(lastDotIndex); // .abc
		}
		if (extension.contains("?")) {
			extension = extension.substring(0, extension.indexOf("?"));
		}

		String slashes = "%2F";
		int lastSlashes = fileName.lastIndexOf(slashes);
		// The display name from MyUtils.getFileName replaces the URL segment; when it is null or
		// empty the name becomes "file " plus the current milliseconds plus the extension, such as
		// "file 123456.pdf".
		fileName = MyUtils.getFileName(context, attachmentUri); // file-name.jpg

		if (fileName == null) {
			fileName = "file " + System.currentTimeMillis() + extension;
		} else if (fileName.length() < 1) {
			fileName = "file " + System.currentTimeMillis() + extension;
		}

		// When download completes
		if (!attachmentReceiverRegistered) {
			context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			attachmentReceiverRegistered = true;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(attachmentUrl));
		request.setDescription(getResources().getString(R.string.downloading));

		request.setTitle(fileName);
		request.allowScanningByMediaScanner();
		request.setMimeType(attachmentMimeType);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

		// The enqueue id is mapped to the URL so the completion handler can record where this
		// URL's file landed.
		long fileDownloadedId = downloadManager.enqueue(request);
		downloadIdUrlMap.put(fileDownloadedId, attachmentUrl);

		MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
		Toast.makeText(context, getResources().getString(R.string.download_started),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turns each download-complete broadcast into an attempt to open that download; a missing id
	 * extra defaults to 0.
	 */
	BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				openDownloadedAttachment(context, downloadId);
			}
		}
	};

	/**
	 * Looks up the download by id; with no matching row nothing happens, otherwise the local URI
	 * is stored under the source URL before the status check, and the file is opened only when the
	 * download succeeded and has a local URI.
	 */
	private void openDownloadedAttachment(final Context context, final long downloadId) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

			String attachmentUrl = downloadIdUrlMap.get(downloadId);
			if (attachmentUrl != null && attachmentUrl.length() > 1) {
				localDB.setString(attachmentUrl, downloadLocalUri);
			}
			if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
				openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
			}
		}
		cursor.close();
	}

	/**
	 * A null URI is ignored; a file scheme URI is turned into a content URI through this app's
	 * FileProvider authority, since file URIs handed to other apps fail on newer Android versions.
	 */
	private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
		if (attachmentUri != null) {
			// Get Content Uri.
			if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
				// FileUri - Convert it to contentUri.
				File file = new File(attachmentUri.getPath());
				attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
			}

			Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
			openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
			// Read permission on the content URI is granted to whichever app handles the view
			// intent; if none can, a toast is shown instead.
			openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(openAttachmentIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The toggle links the toolbar's drawer icon to the drawer; navMenu is kept so renderDrawerUI
	 * can adjust items once authorization is known.
	 */
	private void setupNavigationDrawer() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.navigationView);
		navigationView.setNavigationItemSelectedListener(this);
		navMenu = navigationView.getMenu();
	}

	/**
	 * Signed out sends the user to LoginActivity and finishes this screen; signed in triggers
	 * readUser only on the first call, guarded by authFlag.
	 */
	private void setupAuthStateListener() {
		authStateListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
				if (firebaseAuth.getCurrentUser() == null) {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					//user signed in
					firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
					if (firebaseUser != null && !authFlag) {
						authFlag = true;
						readUser();
					}
				}
			}
		};
	}

	/**
	 * A continuous listener on the user node: every change reloads authorization (only if an entry
	 * exists for the center, otherwise the previous value stays), refreshes the drawer and rows,
	 * and rebuilds the course spinner from roles.
	 */
	private void readUser() {
		refAuth = FirebaseDatabase.getInstance()
				.getReferenceFromUrl(getString(R.string.database_url))
				.child("user").child(firebaseUser.getUid());
		refAuth.keepSynced(true);
		userListener = refAuth.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapUser) {
				if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
					authorization = snapUser
							.child("authorization")
							.child(localDB.getCenter())
							.getValue(AuthorizationModel.class);

					MyUtils.renderDrawerUI(navMenu, authorization);
					// Rows bound before the authorization arrived show their delete icons now.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Without homework write access the add action is hidden; hideAdd covers a
					// menu not yet created, and once set it stays set.
					if (!authorization.isW_homework()) {
						hideAdd = true;
						if (optionsMenu != null) {
							optionsMenu.findItem(R.id.action_add).setVisible(false);
						}
					}
				}
				initProgramme(
						snapUser.child("roles")
						.child(localDB.getCenter()));
				progressDialog.dismiss();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				progressDialog.dismiss();
				Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Navigation is delegated to MyUtils.navigate, then the drawer is closed.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		MyUtils.navigate(menuItem.getItemId(),
				context, firebaseAnalytics,
				toolbar, firebaseAuth);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Keeps the menu so a later authorization can hide the add item directly.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_add, menu);
		if (hideAdd) {
			menu.findItem(R.id.action_add).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The add action opens StaffHomeworkAddActivity; other items fall through to the default
		// handling.
		if (id == R.id.action_add) {
			startActivity(new Intent(context, StaffHomeworkAddActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The auth listener is attached on every start and removed on every stop, so it fires again
	 * with the current user each time the screen returns.
	 */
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

	/**
	 * Image loading is paused while the screen is not in the foreground and resumed when it
	 * returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Glide.with(context).pauseRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Glide.with(context).resumeRequests();
	}

	/**
	 * Back first closes an open drawer and only otherwise leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Releases thumbnail loaders, stops the list and nested image adapters, unregisters the
	 * download receiver and detaches the user listener before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		Glide.get(this).clearMemory();
		for (final YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
			loader.release();
		}
		if (youTubeThumbnailLoader != null) {
			youTubeThumbnailLoader.release();
		}
		if (adapter != null) {
			adapter.stopListening();
		}
		if (attachmentReceiverRegistered) {
			context.unregisterReceiver(attachmentDownloadCompleteReceive);
			attachmentReceiverRegistered = false;
		}
		if (userListener != null) {
			refAuth.removeEventListener(userListener);
		}
		for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
			imageAdapter.stopListening();
		}
		super.onDestroy();
	}

}
