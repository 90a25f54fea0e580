/*
 * Lets the user choose one of three directions for a camera entry, attach an optional photo (taken
 * or picked) and voice note, and save the entry to the local SQLite database together with a
 * Submissions row queued for upload. Entry fields such as location, type, speed and existing id
 * come from shared preferences. A list tap stores the chosen direction there and redraws the rows.
 * Each footer action first checks its runtime permissions; if any are missing it requests them and
 * sets a pending flag, which onRequestPermissionsResult uses to resume the action. Results from
 * the camera, picker and recorder arrive in onActivityResult, which stages them as camera.jpg and
 * voicenote.3gp in the app files directory. Submit renames these staged files to per-entry names,
 * and onResume can launch an action by itself when the doCamera, doPhoto or doVoiceNote preference
 * is set.
 */
package com.alvanex.cameralert;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SubmitCameraDirection extends ListActivity {
	static final String TAG = "CA_SubmitCameraDirection"; // Define a Log Tag;
	SharedPreferences settings;
	AlertDialog alert;
	Button b_submit, b_cancel, b_voicenote, b_voicenote_del, b_camera, b_picture;
	/**
	 * Used only to post closeDialog five seconds after the thank-you dialog appears.
	 */
	final Handler mHandler = new Handler();
	CustomListAdapter ad_directions;
	/**
	 * Backing list shared with the adapter: reloadDirection fills it with one semicolon-joined
	 * string per direction row, then notifies the adapter.
	 */
	ArrayList<String> results;
	MediaRecorder recorder;
	/**
	 * hasPicture and hasVoiceNote mirror whether a staged camera.jpg or voicenote.3gp exists.
	 * doMode is true when onResume launched an action by itself, so cancelling that external
	 * activity also closes this screen.
	 */
	boolean hasPicture = false, hasVoiceNote = false, doMode = false, isRecording = false;
	TextView selectedCamera;
	ImageView thumbImage; 
	
	/**
	 * The first three codes tell onActivityResult which external activity returned. Camera and
	 * photo permission requests share PERMISSION_REQUEST_CODE, so the callback relies on the
	 * pending flags below to tell them apart.
	 */
	private static final int AUDIO_RECORD_REQUEST = 1, PHOTO_PIC_REQUEST = 2, CAMERA_PIC_REQUEST = 3,
	PERMISSION_REQUEST_CODE = 100, // Camera & storage permission request code
    AUDIO_PERMISSION_REQUEST_CODE = 101; // Audio permission request code

	/**
	 * Each flag is set when a tap had to request permissions, and is cleared once the callback
	 * resumes or abandons that action.
	 */
	private boolean isCameraPermissionRequested = false, // Track if camera permission has been requested
			isFilePermissionRequested = false, // Track if file permission has been requested
			isVoicePermissionRequested = false; 


	/**
	 * Runs five seconds after showThankYou. If the user already pressed OK, the dialog is no
	 * longer showing and nothing happens, so cancelOut is not run twice. A failing dismiss is
	 * ignored and the screen is still closed.
	 */
	final Runnable closeDialog = new Runnable() {

		@Override
		public void run() {
			if (alert.isShowing()){
				try {
					alert.dismiss();
				} catch (Exception e) {
				}
				cancelOut();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.submitcameradirection);
		results = new ArrayList<String>();
		this.settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
		selectedCamera = (TextView) findViewById(R.id.selected_camera_type_speed);
		b_cancel = (Button) findViewById(R.id.cancel);
		b_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				cancelOut();
			}
		});
		// Default result for this screen; cancelOut later replaces it with RESULT_CANCELED.
		setResult(RESULT_OK);
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adview, View view, int position,	long rowid) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// The row position (0, 1 or 2) becomes camDirection. commit writes synchronously,
				// so reloadDirection reads the new value when it recolours the rows.
				final Editor editor = settings.edit();
				editor.putInt("camDirection", position);
				editor.commit();
				reloadDirection();
			}
		});
		LayoutInflater inflater = getLayoutInflater();      	
		View footerView = inflater.inflate(R.layout.submitcameradirfooter, null);        	
		b_submit = (Button) footerView.findViewById(R.id.submit);
		b_voicenote = (Button) footerView.findViewById(R.id.voice_note);
		b_voicenote_del = (Button) footerView.findViewById(R.id.voice_note_remove);
		b_camera = (Button) footerView.findViewById(R.id.camera_picture);
		b_picture = (Button) footerView.findViewById(R.id.photo);
		thumbImage = (ImageView) footerView.findViewById(R.id.thumb_image);
		// Lets the buttons inside the footer view take focus and clicks even though the footer
		// sits inside the list.
		getListView().setItemsCanFocus(true);
		getListView().addFooterView(footerView);
		// The adapter wraps the same results list, so the clear and add calls in reloadDirection
		// show up after the notify call.
		ad_directions = new CustomListAdapter(getApplication(), 0, 0, results);
		getListView().setAdapter(ad_directions);
		b_camera.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				 // When this returns false, a permission request is already on screen; the flag
				 // makes onRequestPermissionsResult run handleCameraAction once the request is
				 // granted.
				 if (checkAndRequestCameraPermissions()) {
			            // Permissions already granted, proceed with camera action
			            handleCameraAction();
			        } else {
			            // Permissions not granted, will be requested in the permission callback
			            isCameraPermissionRequested = true;
			        }
				}

		        			
		});
		b_picture.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				if (checkAndRequestFilePermissions()) {
		            // Permissions already granted, proceed with photo picker action
		            handlePictureAction();
		        } else {
		            // Permissions not granted, will be requested in the permission callback
		            isFilePermissionRequested = true;
			} 
	        }
		});
			b_voicenote.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					 if (checkAndRequestAudioPermissions()) {
				            // Permissions already granted, proceed with voice note action
				            handleVoiceNoteAction();
				        } else {
				            // Permissions not granted, will be requested in the permission callback
				            isVoicePermissionRequested = true;
				        }
					}
		});
		b_voicenote_del.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Removes only the staged recording. A per-entry voicenote file saved by an
				// earlier submission is left alone here.
				b_voicenote_del.setVisibility(View.GONE);
				b_voicenote.setText("Add voice note");
				File vn = new File(getFilesDir(), "voicenote.3gp");
				if (vn.exists()) vn.delete();
				hasVoiceNote = false;
			}
		});
		b_submit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Editor editor = settings.edit();
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// The database handle opened here is closed at the end of this click handler,
				// after both inserts.
				SQLiteDatabase myDataBase = CameraDbHelper.openDataBase();
				// A nonzero idCam means an existing entry is being edited, so the action recorded
				// in Submissions becomes 2; a new entry uses 1.
				int idCam = settings.getInt("idCam", 0);
				int mode = 1;
				if (idCam != 0) {
					mode = 2;
					// Removes earlier queued submissions and the per-entry media for this id. The
					// rename further down therefore has a free target, and an edit saved without
					// new attachments leaves the entry with none.
					myDataBase.execSQL("DELETE FROM Submissions WHERE idCam = " + idCam);
					File file = new File(getFilesDir(), "voicenote" + idCam + ".3gp");
					if (file.exists()) file.delete();
					file = new File(getFilesDir(), "camera" + idCam + ".jpg");
					if (file.exists()) file.delete();
					// Numeric fields are concatenated into the SQL while speed and specsStatus are
					// bound as arguments. The course is truncated to int, for example 123.7
					// becomes heading 123.
					myDataBase.execSQL("UPDATE cameras SET lat=" + settings.getFloat("camLatitude", 0) + ", lng=" + 
							settings.getFloat("camLongitude", 0) + ", camType=" + 
							settings.getInt("camType", 1) + ", heading=" + (int)settings.getFloat("camCourse", 0) + ", " +
							"direction=" + settings.getInt("camDirection", 0) + ", " + 
							"speed=?, " + 
							"specsStatus=?  WHERE idCam = " + idCam,
							new Object[] {settings.getString("camRecSpeed", ""), settings.getString("camSpecsStatus", "")});
				}
				else {
					// New local entries get negative ids, and subCamId remembers the last one
					// handed out. With no stored value the table is asked for its lowest negative
					// id, for example -5 gives -6; the NullPointerException path falls back to -1.
					idCam = settings.getInt("subCamId", 0);
					if (idCam == 0) {
						SQLiteStatement statement = myDataBase.compileStatement("SELECT MIN(idCam) FROM Cameras WHERE idCam<0");
						try {
						    idCam = (int) (statement.simpleQueryForLong() - 1);
						   } catch (NullPointerException e) {
						        idCam = -1;
						   }
						statement.close();
					}
					else {
						// Continues downward from the stored value without reading the table, for
						// example a stored -6 gives -7.
						idCam = settings.getInt("subCamId", 0) - 1;
					}
					// Saves the new id so the next new submission continues counting downward from
					// it.
					editor.putInt("subCamId", idCam);
					editor.commit();
					// New rows are marked pending=1 with category 'P'. The heading is written as a
					// quoted text literal, unlike the UPDATE branch.
					myDataBase.execSQL("INSERT INTO cameras (idCam,lat,lng,camType,direction,heading,speed,specsStatus,pending,camCategory) " +
							"VALUES (" + idCam + "," + settings.getFloat("camLatitude", 0) + "," + 
							settings.getFloat("camLongitude", 0) + "," + settings.getInt("camType", 1) + "," +
							settings.getInt("camDirection", 0) + ",'" + (int)settings.getFloat("camCourse", 0) + "'," +
							"?,?,1,'P')",
							new Object[] {settings.getString("camRecSpeed", ""), settings.getString("camSpecsStatus", "")});
				}
				// Links the staged attachments to this entry by name, for example id -6 gives
				// voicenote-6.3gp and camera-6.jpg. After this step cancelOut no longer finds them
				// to delete.
				File vn = new File(getFilesDir(), "voicenote.3gp");
				if (vn.exists()) vn.renameTo(new File(getFilesDir(), "voicenote" + idCam + ".3gp"));
				File im = new File(getFilesDir(), "camera.jpg");
				if (im.exists()) im.renameTo(new File(getFilesDir(), "camera" + idCam + ".jpg"));
				// Queues the upload record with action 1 (insert) or 2 (update). It stores the GPS
				// speed truncated to int, the capture time (or "unknown") and the client database
				// version.
				myDataBase.execSQL("INSERT INTO Submissions (idCam,Action,SubmitDate,GPSspeed,dbVersion,Status) " +
						"VALUES (" + idCam + "," + mode + ",?,'" + 
						(int) settings.getFloat("camSpeed", 0) + "',?," + 
						"'Ready for upload')",
						new Object[] {settings.getString("camTime", "unknown"), settings.getString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "7.000")});
				myDataBase.close();
				// Static flag read elsewhere in the app to learn that queued submissions exist.
				CamerAlert.hasPendingSubmissions = true;
				showThankYou();
			}
		});
	}

	/**
	 * Returns true when CAMERA is already granted. Otherwise it requests the missing permission
	 * and returns false, and the answer arrives later in onRequestPermissionsResult under
	 * PERMISSION_REQUEST_CODE.
	 */
	private boolean checkAndRequestCameraPermissions() {
	    String[] requiredPermissions = {Manifest.permission.CAMERA};

	    List<String> permissionsToRequest = new ArrayList<>();
	    for (String permission : requiredPermissions) {
	        if (ContextCompat.checkSelfPermission(this, permission)
	                != PackageManager.PERMISSION_GRANTED) {
	            permissionsToRequest.add(permission);
	        }
	    }

	    if (!permissionsToRequest.isEmpty()) {
	        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]),
	                PERMISSION_REQUEST_CODE);
	        return false; // Permissions not granted yet
	    }
	    // Permissions already granted
	    return true;
	}

	/**
	 * Chooses the permission set by platform level: API 34+ asks for user-selected visual media,
	 * API 33 for images and video, and older levels for read and write storage. It returns true
	 * only when every permission in the set is granted.
	 */
	private boolean checkAndRequestFilePermissions() {
	    String[] requiredPermissions;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
	        // Android 14
	        requiredPermissions = new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        // Android 13 or higher
	        requiredPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
	    } else {
	        requiredPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	    }

	    List<String> permissionsToRequest = new ArrayList<>();
	    for (String permission : requiredPermissions) {
	        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
	            permissionsToRequest.add(permission);
	        }
	    }

	    if (!permissionsToRequest.isEmpty()) {
	        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
	        return false; // Permissions not granted yet
	    }
	    return true; // Permissions already granted
	}

	/**
	 * On API 33+ it checks RECORD_AUDIO and READ_MEDIA_AUDIO; on older levels it checks the
	 * storage read/write pair instead. Missing ones are requested under
	 * AUDIO_PERMISSION_REQUEST_CODE.
	 */
	private boolean checkAndRequestAudioPermissions() {
	    String[] requiredPermissions;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO};
	    } else {
	        requiredPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	    }

	    List<String> permissionsToRequest = new ArrayList<>();
	    for (String permission : requiredPermissions) {
	        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
	            permissionsToRequest.add(permission);
	        }
	    }

	    if (!permissionsToRequest.isEmpty()) {
	        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), AUDIO_PERMISSION_REQUEST_CODE);
	        return false; // Permissions not granted yet
	    }
	    return true; // Permissions already granted
	}

	/**
	 * If grantResults is empty, neither loop body runs, the grant flag stays true and any pending
	 * action runs. If both photo flags are set, the camera action runs before the picker.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    // A single denial shows the dialog and stops the check. No pending action runs, and its
	    // flag is cleared, so a later grant for the other action starts only that one.
	    if (requestCode == PERMISSION_REQUEST_CODE) {
	        // Handle camera and file permissions
	        boolean allPermissionsGranted = true;

	        // Check if any permission is denied
	        for (int result : grantResults) {
	            if (result != PackageManager.PERMISSION_GRANTED) {
	                allPermissionsGranted = false;
	                isCameraPermissionRequested = isFilePermissionRequested = false;
	                showPermissionDialog(permissions);
	                break;
	            }
	        }

	        if (allPermissionsGranted) {
	            // Proceed with your actions
	            if (isCameraPermissionRequested) {
	                isCameraPermissionRequested = false; // Reset after handling
	                handleCameraAction();
	            }

	            if (isFilePermissionRequested) {
	                isFilePermissionRequested = false; // Reset after handling
	                handlePictureAction();
	            }
	        }
	    } else if (requestCode == AUDIO_PERMISSION_REQUEST_CODE) {
	        // Handle audio permissions
	        boolean allPermissionsGranted = true;

	        // Check if any permission is denied
	        for (int result : grantResults) {
	            // A denial here leaves isVoicePermissionRequested set, so a later granted audio
	            // request in this callback still starts the voice note.
	            if (result != PackageManager.PERMISSION_GRANTED) {
	                allPermissionsGranted = false;
	                showPermissionDialog(permissions);
	                break;
	            }
	        }

	        if (allPermissionsGranted && isVoicePermissionRequested) {
	            // Proceed with your voice note actions
	            isVoicePermissionRequested = false; // Reset after handling
	            handleVoiceNoteAction();
	        }
	    }
	}

	/**
	 * Builds one line for every permission in the request, not only the denied ones. For example,
	 * an older device's storage pair produces "Access to photos" twice.
	 */
	private void showPermissionDialog(String[] permissions) {
	    StringBuilder message = new StringBuilder();
	    for (String permission : permissions) {
	        switch (permission) {
	            case Manifest.permission.CAMERA:
	                message.append("Access to camera\n");
	                break;
	            case Manifest.permission.READ_EXTERNAL_STORAGE:
	            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
	            case Manifest.permission.READ_MEDIA_IMAGES:
	            case Manifest.permission.READ_MEDIA_VIDEO:
	            case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED:
	                message.append("Access to photos\n");
	                break;
	            case Manifest.permission.RECORD_AUDIO:
	                message.append("Access to microphone\n");
	                break;
	            default:
	                message.append("This permission\n");
	                break;
	        }
	    }

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message + "has not been granted. Would you like to allow access?")
	            .setCancelable(false)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Open app permission settings
	                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	                            Uri.parse("package:" + getPackageName()));
	                    startActivity(intent);
	                }
	            })
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            })
	            .create()
	            .show();
	}



	/**
	 * Works as a toggle. With a picture staged it deletes camera.jpg and resets the buttons and
	 * thumbnail. Otherwise it launches image capture without an output URI, so the camera app
	 * returns only a small bitmap in the "data" extra.
	 */
	private void handleCameraAction() {
		if (hasPicture) {
			b_picture.setVisibility(View.VISIBLE);
			b_camera.setText("Take picture");
			File im = new File(getFilesDir(), "camera.jpg");
			if (im.exists()) im.delete();
			thumbImage.setImageResource(0);
			hasPicture = false;
		} else {
			SharedPreferences.Editor editor = settings.edit();
			// Cleared before launching because onResume runs again when the camera returns; a
			// still-set flag would launch the camera again.
			editor.putBoolean("doCamera", false);
			editor.commit();	
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
			startActivityForResult(intent, CAMERA_PIC_REQUEST);
		}
	}

	private void handlePictureAction() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("doPhoto", false);
		editor.commit();
		Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
		chooseIntent.setType("image/*");
		Intent selectIntent = Intent.createChooser(chooseIntent, "Add photo from:");
		startActivityForResult(selectIntent, PHOTO_PIC_REQUEST);
	}

	/**
	 * Plays the staged note when one exists; otherwise it clears doVoiceNote and starts an
	 * external recorder.
	 */
	private void handleVoiceNoteAction() {
		CamerAlert.isShowingVoiceNote = true;
		if (hasVoiceNote) {
			((CamerAlert) getApplication()).playQueue("voicenote");
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("doVoiceNote", false);
			editor.commit();
			Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			// Asks the recorder to cap the recording at 65534 bytes; whether this is honoured
			// depends on the recording app.
			intent.putExtra(android.provider.MediaStore.Audio.Media.EXTRA_MAX_BYTES, 65534L);
			isRecording = true;
					startActivityForResult(intent, AUDIO_RECORD_REQUEST);	
					// Audio focus is requested here and given back in the AUDIO_RECORD_REQUEST
					// branch of onActivityResult, with the same sdkVersion guard on both sides.
					if (CamerAlert.sdkVersion > 7) CamerAlert.customAudioManager.requestAudioFocus();
		}
	}

	/**
	 * Picks its message from CamerAlert.canTransmit. The dialog cannot be cancelled, so it ends
	 * through OK or through the delayed closeDialog, and both paths call cancelOut.
	 */
	void showThankYou() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = "Thank you for your submission. It will be uploaded after you switch 'Allow transmission' on in the settings.";
		if (CamerAlert.canTransmit) message = "Thank you for your submission. It will be uploaded to our server as soon as possible.";
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancelOut();
			}
		});
		alert = builder.create();
		alert.show();
		mHandler.postDelayed(closeDialog, 5000);		
	}

	/**
	 * Positive ids are shown as plain numbers. Negative local ids are shown as "MY#" plus the
	 * absolute value, for example -6 gives "Edit MY#6". With no id, the label shows the type name
	 * indexed by camType plus speed and status.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int idCam = settings.getInt("idCam", 0);
		String camLabel = "MY#";
		if (idCam > 0) camLabel = "";
		else idCam = Math.abs(idCam);
		camLabel += idCam;
		if (settings.getInt("idCam", 0) != 0) selectedCamera.setText("Edit " + camLabel + "      ");
		else selectedCamera.setText(getApplication().getResources().getStringArray(R.array.camTypes)[settings.getInt("camType", 0)] + " " + settings.getString("camRecSpeed", "0") + " " + settings.getString("camSpecsStatus", "") +
				"      ");
		// Restores the footer buttons from hasPicture each time the screen returns, including
		// after the camera or picker returns.
		if (hasPicture) {
			b_picture.setVisibility(View.GONE);
			b_camera.setText("Remove picture");
		} else {
			b_picture.setVisibility(View.VISIBLE);
			b_camera.setText("Take picture");
		}
		
			// Only the first set do* flag acts. The hasPicture or hasVoiceNote reset makes the
			// simulated click capture or record rather than remove or play. performClick goes
			// through the permission check, and the handler clears the flag before launching. The
			// rows are not rebuilt when an action was launched.
			doMode = false;
			if (settings.getBoolean("doCamera", false)) {
				doMode = true; 
				hasPicture = false;
				b_camera.performClick();
			}
			else if (settings.getBoolean("doPhoto", false)) {
				doMode = true;
				hasPicture = false;
				b_picture.performClick();
			}
			else if (settings.getBoolean("doVoiceNote", false)) {
				doMode = true;
				hasVoiceNote = false;
				b_voicenote.performClick();
			}			
			if (!doMode) reloadDirection();
		}
	
	/**
	 * Builds exactly three rows from index 0 to 2 of the dirIcons and dirTitles arrays. The row
	 * matching camDirection gets colour 0xFF004400 and the others get 0, for example camDirection
	 * 1 marks only the middle row.
	 */
	void reloadDirection() {
		results.clear();
		for (int i=0; i < 3; i++) {
			int rowColor = 0;
			if (i == settings.getInt("camDirection", 0)) rowColor = 0xFF004400;
			String icon = getApplication().getResources().getStringArray(R.array.dirIcons)[i];
			String title = getApplication().getResources().getStringArray(R.array.dirTitles)[i];				
			results.add(icon + ";" + title + "; ;" + "-;0;" + rowColor);
		}
		MainScreen.notifyCustomDataSetChanged(ad_directions);
	}
	
	/**
	 * Deletes only the staged, unsuffixed files; per-entry files saved by a submission are kept.
	 * It then finishes with RESULT_CANCELED, replacing the RESULT_OK set in onCreate.
	 */
	void cancelOut() {
		File file = new File(getFilesDir(), "voicenote.3gp");
		if (file.exists()) file.delete();
		file = new File(getFilesDir(), "camera.jpg");
		if (file.exists()) file.delete();
		setResult(RESULT_CANCELED);
		finish();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    if (requestCode == AUDIO_RECORD_REQUEST) {
	        // Gives back the audio focus taken in handleVoiceNoteAction whether recording
	        // succeeded or was cancelled.
	        if (CamerAlert.sdkVersion > 7) {
	            CamerAlert.customAudioManager.abandonAudioFocus();
	        }

	        if (resultCode == RESULT_OK) {
	            if (data != null) {
	                Uri audioUri = data.getData();
	                if (audioUri != null) {
	                    // May return the recorder's own file path or the path of a copy written to
	                    // the cache directory (see getFilePathFromUri).
	                    String filePath = getFilePathFromUri(audioUri);
	                    Log.d(TAG, "Obtained file path: " + filePath); // Logging the file path

	                    if (filePath != null) {
	                        CamerAlert.voiceNoteFileName = filePath;
	                        File vn = new File(filePath);
	                        File vn_new = new File(getFilesDir(), "voicenote.3gp");

	                        // Log source and destination file paths
	                        Log.d(TAG, "Source file path: " + vn.getAbsolutePath());
	                        Log.d(TAG, "Destination file path: " + vn_new.getAbsolutePath());

	                        // These early returns leave onActivityResult entirely, so
	                        // isShowingVoiceNote is not reset below.
	                        if (!vn.exists()) {
	                            Log.e(TAG, "Source voice note file does not exist.");
	                            return;
	                        }

	                        // Removes any earlier staged note so the copy starts from an empty
	                        // destination.
	                        if (vn_new.exists()) {
	                            boolean deleted = vn_new.delete();
	                            if (!deleted) {
	                                Log.e(TAG, "Failed to delete existing voice note file.");
	                            }
	                        }

	                        // copyFile catches its own IO exceptions and returns normally, so this
	                        // catch sees only unchecked exceptions.
	                        try {
	                            copyFile(vn, vn_new);
	                        } catch (Exception e) {
	                            Log.e(TAG, "Error copying voice note file: ", e);
	                            return; // Exit early if copying fails
	                        }

	                        b_voicenote_del.setVisibility(View.VISIBLE);
	                        b_voicenote.setText("Play voice note");
	                        hasVoiceNote = true;
	                    } else {
	                        Log.e(TAG, "Voice file path not found.");
	                    }
	                } else {
	                    Log.e(TAG, "Data URI is null.");
	                }
	            } else {
	                Log.e(TAG, "Intent data is null.");
	            }
	        } else {
	            // In doMode a cancelled recording closes the whole screen instead of returning to
	            // the direction list.
	            if (doMode) cancelOut();
	        }

	        CamerAlert.isShowingVoiceNote = false;
	    }

	    if (requestCode == CAMERA_PIC_REQUEST) {
	        if (resultCode == RESULT_OK) {
	            if (data != null) {
	                try {
	                    // The capture intent carries only a thumbnail bitmap. It is shown at once
	                    // and saved as JPEG at quality 90 to the staged camera.jpg.
	                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
	                    thumbImage.setImageBitmap(bitmap);
	                    FileOutputStream fOut = new FileOutputStream(new File(getFilesDir(), "camera.jpg"));
	                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	                    fOut.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            } else {
	                // With no returned intent, the thumbnail falls back to whatever camera.jpg is
	                // already in the files directory.
	                thumbImage.setImageURI(Uri.fromFile(new File(getFilesDir(), "camera.jpg")));
	            }
	            // Set in both branches above, including when writing the file threw an
	            // IOException.
	            hasPicture = true;
	        } else {
	            if (doMode) cancelOut();
	        }
	    }

	    if (requestCode == PHOTO_PIC_REQUEST) {
	        if (resultCode == RESULT_OK) {
	            if (data != null) {
	                // The decoded image is scaled so its longer side becomes 640 px, keeping its
	                // proportions. For example, 3000x2000 gives a factor of about 0.213 and a
	                // 640x427 result, while 320x240 is enlarged by 2 to 640x480.
	                Uri photoUri = data.getData();
	                try {
	                    InputStream in = getContentResolver().openInputStream(photoUri);
	                    Bitmap sourceBitmap = BitmapFactory.decodeStream(in);
	                    in.close();
	                    int srcWidth = sourceBitmap.getWidth();
	                    int srcHeight = sourceBitmap.getHeight();
	                    float largestDimension = Math.max(srcWidth, srcHeight);
	                    float scaleFactor = 640 / largestDimension;
	                    Matrix scaleMatrix = new Matrix();
	                    scaleMatrix.setScale(scaleFactor, scaleFactor);
	                    Bitmap scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, srcWidth, srcHeight, scaleMatrix, true);
	                    FileOutputStream fOut = new FileOutputStream(new File(getFilesDir(), "camera.jpg"));
	                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	                    fOut.close();
	                    // Unlike the camera branch, hasPicture is set only after the scaled JPEG
	                    // has been written.
	                    hasPicture = true;
	                    thumbImage.setImageBitmap(scaledBitmap);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        } else if (doMode) {
	            cancelOut();
	        }
	    }

	    // Second pass over the recorder result that only logs the path. For a content URI without
	    // a _data column it writes another temporary copy into the cache.
	    if (requestCode == AUDIO_RECORD_REQUEST) {
	        if (resultCode == RESULT_OK && data != null) {
	            Uri audioUri = data.getData();
	            if (audioUri != null) {
	                String filePath = getFilePathFromUri(audioUri);
	                if (filePath != null) {
	                    Log.d(TAG, "File path: " + filePath);
	                } else {
	                    Log.e(TAG, "File path not found");
	                }
	            }
	        }
	    }
	}

	/**
	 * A content URI is resolved through the MediaStore _data column. If that column is absent, the
	 * stream is copied into a cache file and that file's path is returned. A file URI returns its
	 * path, and any other scheme, empty cursor or exception returns null.
	 */
	private String getFilePathFromUri(Uri uri) {
	    String filePath = null;
	    if (uri != null) {
	        String scheme = uri.getScheme();
	        if ("content".equals(scheme)) {
	            // This URI is a content URI, retrieve file path from MediaStore
	            Cursor cursor = null;
	            try {
	                // Query the content provider to retrieve the file path
	                String[] projection = {MediaStore.Audio.Media.DATA};
	                cursor = getContentResolver().query(uri, projection, null, null, null);
	                if (cursor != null && cursor.moveToFirst()) {
	                    // Check if the column index is valid
	                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
	                    if (columnIndex != -1) {
	                        filePath = cursor.getString(columnIndex);
	                    } else {
	                        Log.e(TAG, "Column '_data' not found in the cursor.");
	                        // Handle the case where the column is not found
	                        // Try to handle the content URI differently
	                        InputStream in = getContentResolver().openInputStream(uri);
	                        if (in != null) {
	                            // Save the input stream to a temporary file
	                            filePath = saveInputStreamToTempFile(in);
	                        }
	                    }
	                } else {
	                    Log.e(TAG, "Cursor is null or empty.");
	                }
	            } catch (Exception e) {
	                Log.e(TAG, "Error retrieving file path from content URI: ", e);
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        } else if ("file".equals(scheme)) {
	            // This URI is a file URI
	            filePath = uri.getPath();
	        } else {
	            Log.e(TAG, "Unsupported URI scheme: " + scheme);
	        }
	    } else {
	        Log.e(TAG, "URI is null.");
	    }
	    return filePath;
	}

	// Helper method to save input stream to a temporary file
	private String saveInputStreamToTempFile(InputStream in) {
	    // Returns null only when the temp file could not be created. If copying fails later, the
	    // path of the partly written file is still returned.
	    File tempFile = null;
	    try {
	        // The file name starts with "temp" and ends with ".tmp" in the app cache directory, so
	        // each call creates a new file.
	        tempFile = File.createTempFile("temp", ".tmp", getCacheDir());
	        FileOutputStream out = new FileOutputStream(tempFile);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = in.read(buffer)) > 0) {
	            out.write(buffer, 0, length);
	        }
	        out.close();
	        in.close();
	    } catch (IOException e) {
	        Log.e(TAG, "Error saving input stream to temp file: ", e);
	    }
	    return tempFile != null ? tempFile.getAbsolutePath() : null;
	}

	/**
	 * Copies in 8 KB chunks. Both exception types are printed and swallowed, so callers cannot
	 * tell a failed copy from a successful one.
	 */
	void copyFile(File src, File dst) {
	    try {
	        InputStream in = new FileInputStream(src);
	        OutputStream out = new FileOutputStream(dst);
	
	        // Transfer bytes from in to out
	        byte[] buf = new byte[8192];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	    }
	    catch (FileNotFoundException e) { 
	    	e.printStackTrace();
	    }
	    catch (IOException e) {e.printStackTrace(); }
	
	}


}
