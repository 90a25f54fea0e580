/*
 * Walks the camera submission screens under Robolectric and checks the rows they write to the
 * Cameras and Submissions tables, the files they keep in the app's files directory, and the
 * dialogs and toasts they show. The chain runs from MainScreen through SubmitCameraType and
 * SubmitCameraSpeed to SubmitCameraDirection, each started for a result; Robolectric does not
 * deliver those results by itself, so returnTo and answer pass them back through the parent's
 * shadow. Submission state moves between screens through CamerAlert.settings keys such as idCam,
 * camType and camSpecsStatus, so several tests store those keys and open a later screen directly
 * instead of walking the chain.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Submit, photo/picture/voice note, camera actions, submission log. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionJobsTest {
	/**
	 * Kept beside screen so a test can drive MainScreen's lifecycle, as the new-camera test does
	 * with pause and resume.
	 */
	ActivityController<MainScreen> controller;
	MainScreen screen;

	@Before
	public void setUp() {
		// Set before MainScreen is built so it does not open ManageCameras at start-up.
		CamerAlert.skipManageCameras = true;
		controller = Robolectric.buildActivity(MainScreen.class).setup();
		screen = controller.get();
		CamerAlert.settings.edit().putString("show_map", "Never").commit();
	}

	/** Hands a finished child's result back to its parent. */
	static void returnTo(Activity parent, Activity child) {
		// The child must already be finishing; its result code reaches the parent under the intent
		// the parent started, which getNextStartedActivityForResult removes, so calls go from the
		// innermost child outward, as in cancelClosesEveryStepOfTheChain.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent, shadowOf(child).getResultCode(), null);
	}

	/**
	 * The cursor comes back on its first row and the caller closes it; on an empty result
	 * moveToFirst returns false and reading a column throws.
	 */
	static Cursor query(String sql) {
		Cursor c = CamerAlert.getCamerasDb().rawQuery(sql, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * A camera submitted at 51.5, -0.12 with heading 90 becomes camera -1 with category P, pending
	 * 1, speed 30 and direction 2 from the clicked row, and is logged as action 1 Ready for
	 * upload; with transmission off, the dialog names the setting, and after five seconds the
	 * direction screen finishes with RESULT_CANCELED.
	 */
	@Test
	public void newCameraIsSubmittedAsOwnPendingCameraWithItsLogRow() {
		CamerAlert.myLatitude = 51.5f;
		CamerAlert.myLongitude = -0.12f;
		CamerAlert.myHeading = 90;
		// "Allow transmission" and "Mirror display" changed in Settings apply on the return to MainScreen
		CamerAlert.settings.edit().putBoolean("allow_transmission", false).putBoolean("mirror_display", true).commit();
		// Pausing and resuming is what makes MainScreen read the two changed settings.
		controller.pause().resume();
		assertTrue(CamerAlert.isMirroring);
		SubmitCameraDirection direction = User.submitFromMenu(screen, 0, 2);
		User.click(direction.getListView(), 2);
		direction.b_submit.performClick();
		Cursor c = query("SELECT idCam, camType, CamCategory, lat, lng, pending, speed, heading, direction FROM Cameras");
		assertEquals("-1 1 P 51.5 -0.12 1 30 90 2", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getFloat(3) + " "
				+ c.getFloat(4) + " " + c.getInt(5) + " " + c.getString(6) + " " + c.getString(7) + " " + c.getInt(8));
		c.close();
		c = query("SELECT Action, Status FROM Submissions WHERE idCam = -1");
		assertEquals("1 Ready for upload", c.getInt(0) + " " + c.getString(1));
		c.close();
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("'Allow transmission'"));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(direction.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(direction).getResultCode());
	}

	/**
	 * Own cameras get negative ids: with -3 present, the first new one is -4, one below the
	 * lowest; after -3 is deleted the lowest is -4 again, yet the next is -5, one below the id
	 * handed out last, so the freed id is not used again here.
	 */
	@Test
	public void ownCameraIdsCountDownFromTheLowestThenFromTheLastHandedOut() {
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending) VALUES (-3,1,'P',51.5,-0.12,1)");
		SubmitCameraDirection first = Robolectric.buildActivity(SubmitCameraDirection.class).setup().get();
		first.b_submit.performClick();
		CamerAlert.getCamerasDb().execSQL("DELETE FROM Cameras WHERE idCam = -3");
		SubmitCameraDirection second = Robolectric.buildActivity(SubmitCameraDirection.class).setup().get();
		second.b_submit.performClick();
		// ORDER BY idCam DESC in the subquery makes group_concat list -4 before -5.
		Cursor c = query("SELECT group_concat(idCam) FROM (SELECT idCam FROM Cameras ORDER BY idCam DESC)");
		assertEquals("-4,-5", c.getString(0));
		c.close();
	}

	/**
	 * An existing positive id taken from idCam is edited in place: camType and speed come from the
	 * camType and camRecSpeed settings, 5 and 50, and its log row gets action 2.
	 */
	@Test
	public void editingACameraUpdatesItsRowAndLogsActionTwo() {
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,speed) VALUES (700,1,'F',51.5,-0.12,0,'30')");
		CamerAlert.settings.edit().putInt("idCam", 700).putInt("camType", 5).putString("camRecSpeed", "50").commit();
		Robolectric.buildActivity(SubmitCameraDirection.class).setup().get().b_submit.performClick();
		Cursor c = query("SELECT camType, speed, (SELECT Action FROM Submissions WHERE idCam = 700) FROM Cameras WHERE idCam = 700");
		assertEquals("5 50 2", c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
	}

	/**
	 * Type row 3 stores camSpecsStatus S, which the speed line shows; the next camera, type row 1
	 * giving camType 3, must not carry over that speed, flag or direction.
	 */
	@Test
	public void averageTypeFollowsTypeFourAndRowOneSkipsTheSpeedOfANewCamera() {
		SubmitCameraDirection direction = User.submitFromMenu(screen, 3, 2);
		assertEquals("S", CamerAlert.settings.getString("camSpecsStatus", ""));
		assertTrue(((TextView) direction.findViewById(R.id.selected_camera_type_speed)).getText().toString().startsWith("Average 30 S"));
		User.click(direction.getListView(), 2);
		direction.b_submit.performClick();
		// the next camera, a redlight, keeps no speed, average flag or direction of the one before
		shadowOf(screen).clickMenuItem(R.id.submit);
		SubmitCameraType type = User.next(screen);
		User.click((ListView) type.findViewById(R.id.submit_camera_type_list), 1);
		assertEquals(3, CamerAlert.settings.getInt("camType", 0));
		((SubmitCameraDirection) User.next(type)).b_submit.performClick();
		// In SQLite a NULL operand makes the whole concatenation NULL, so reading [] shows speed
		// and specsStatus are both stored as empty strings, not NULL.
		Cursor c = query("SELECT '[' || speed || specsStatus || ']', direction FROM Cameras WHERE camType = 3");
		assertEquals("[] 0", c.getString(0) + " " + c.getInt(1));
		c.close();
	}

	/**
	 * Cancel finishes the direction screen; each cancel result handed back then finishes its
	 * parent too, up to the type screen.
	 */
	@Test
	public void cancelClosesEveryStepOfTheChain() {
		shadowOf(screen).clickMenuItem(R.id.submit);
		SubmitCameraType type = User.next(screen);
		User.click((ListView) type.findViewById(R.id.submit_camera_type_list), 0);
		SubmitCameraSpeed speed = User.next(type);
		User.click((ListView) speed.findViewById(R.id.leftSpeedList), 3);
		SubmitCameraDirection direction = User.next(speed);
		direction.findViewById(R.id.cancel).performClick();
		returnTo(speed, direction);
		returnTo(type, speed);
		assertTrue(type.isFinishing());
	}

	/** Answers the external app started for a result. */
	static void answer(Activity activity, int resultCode, Intent data) {
		// Removes the next intent started for a result and hands it back with the given code and
		// data, as the external app would.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/**
	 * A denied camera permission shows a dialog, and a granted photo permission starts only the
	 * chooser; a capture result is kept as camera.jpg, a picked 1280x960 image is kept at 640x480,
	 * and a voice note turns its button into playback. On submit the working files get the new
	 * camera's id, -1, as camera-1.jpg and voicenote-1.3gp.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureAndVoiceNoteAreAskedForKeptAndRenamedOnSubmit() throws Exception {
		SubmitCameraDirection direction = Robolectric.buildActivity(SubmitCameraDirection.class).setup().get();
		direction.b_camera.performClick();
		User.answerPermissionRequest(direction, false);
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Access to camera\nhas not been granted"));
		// the photos' own grant then starts the picker alone
		direction.b_picture.performClick();
		User.answerPermissionRequest(direction, true);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(direction).getNextStartedActivityForResult().intent.getAction());
		// Null here shows the chooser was the only start, with nothing queued by the denied camera
		// request either.
		assertNull(shadowOf(direction).getNextStartedActivityForResult());

		direction.b_camera.performClick();
		User.answerPermissionRequest(direction, true);
		// The capture result carries a small bitmap under the data extra, as a thumbnail capture
		// returns it.
		answer(direction, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		File picture = new File(direction.getFilesDir(), "camera.jpg");
		assertTrue(picture.exists());

		File photo = new File(direction.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		direction.b_picture.performClick();
		answer(direction, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Bitmap kept = BitmapFactory.decodeFile(picture.getPath());
		// The kept picture is scaled from 1280x960 to 640x480, half each side, with the same 4:3
		// shape.
		assertEquals(640 + "x" + 480, kept.getWidth() + "x" + kept.getHeight());

		File recording = new File(direction.getCacheDir(), "recording.3gp");
		Files.write(recording.toPath(), new byte[] {1, 2, 3});
		direction.b_voicenote.performClick();
		User.answerPermissionRequest(direction, true);
		answer(direction, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
		assertEquals("Play voice note", direction.b_voicenote.getText().toString());
		assertEquals(View.VISIBLE, direction.b_voicenote_del.getVisibility());

		direction.b_submit.performClick();
		assertFalse(picture.exists());
		assertTrue(new File(direction.getFilesDir(), "camera-1.jpg").exists());
		assertTrue(new File(direction.getFilesDir(), "voicenote-1.3gp").exists());
	}

	/**
	 * With doCamera set and camera permission granted, the direction screen starts an image
	 * capture as soon as it is created; cancelling that capture finishes the screen and deletes a
	 * leftover camera.jpg.
	 */
	@Test
	public void cameraShortcutLeavesWhenCancelledAndCancelRemovesWorkingFiles() throws Exception {
		File picture = new File(screen.getFilesDir(), "camera.jpg");
		Files.write(picture.toPath(), new byte[] {1});
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		CamerAlert.settings.edit().putBoolean("doCamera", true).commit();
		SubmitCameraDirection direction = Robolectric.buildActivity(SubmitCameraDirection.class).setup().get();
		// peek leaves the intent queued, so answer below can remove and answer it.
		Intent capture = shadowOf(direction).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		answer(direction, Activity.RESULT_CANCELED, null);
		assertTrue(direction.isFinishing());
		assertFalse(picture.exists());
	}

	/**
	 * Inserts a confirmed camera, category F and pending 0, at 51.5, -0.12 with heading 90; the
	 * values are bound as execSQL arguments, so the speed is stored as given.
	 */
	void camera(int id, int type, String speed) {
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,speed,heading,direction,specsStatus) "
				+ "VALUES (?,?,'F',51.5,-0.12,0,?,'90',0,'')", new Object[] {id, type, speed});
	}

	/**
	 * CameraActions reads the camera to show from the idCam setting, so the id is stored before
	 * the activity is built.
	 */
	CameraActions openActions(int idCam) {
		CamerAlert.settings.edit().putInt("idCam", idCam).commit();
		return Robolectric.buildActivity(CameraActions.class).setup().get();
	}

	/**
	 * For server camera 501, confirming removal logs action 3 and keeps the row; for own camera -7
	 * the same row deletes it and closes the screen. Row 1 cancels the pending submission with a
	 * toast, and row 5 sets doCamera and opens SubmitCameraDirection.
	 */
	@Test
	public void cameraActionsConfirmSubmitAndCancelThemselves() {
		camera(501, 2, "40");
		camera(-7, 1, "30");
		CameraActions actions = openActions(501);
		// Type name and speed, then a two-letter type code, the id, and the heading padded to
		// three digits: heading 90 shows as 090.
		assertTrue(actions.t_cameraDetails.getText().toString().startsWith("Mobile 40 \nMB:501 @ 090"));
		assertEquals(6, actions.l_cameraActions.getAdapter().getCount());
		// the action rows have no bearing to show
		ListView list = actions.l_cameraActions;
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.cameraBearing).getVisibility());
		User.click(actions.l_cameraActions, 2);
		assertEquals("Message: Camera 501 should be removed.", User.answerDialog(DialogInterface.BUTTON_POSITIVE));
		Cursor c = query("SELECT Action, (SELECT count(*) FROM Cameras WHERE idCam = 501) FROM Submissions WHERE idCam = 501");
		assertEquals("3 1", c.getInt(0) + " " + c.getInt(1));
		c.close();
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Thank you"));

		actions = openActions(501);
		User.click(actions.l_cameraActions, 1);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(actions.alert.isShowing());
		assertEquals("Submission canceled.", ShadowToast.getTextOfLatestToast());
		list = actions.l_cameraActions;
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		assertTrue(CamerAlert.settings.getBoolean("doCamera", false));
		assertEquals(SubmitCameraDirection.class.getName(), shadowOf(actions).getNextStartedActivityForResult().intent.getComponent().getClassName());

		actions = openActions(-7);
		User.click(actions.l_cameraActions, 2);
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		c = query("SELECT count(*) FROM Cameras WHERE idCam = -7");
		assertEquals(0, c.getInt(0));
		c.close();
		assertTrue(actions.isFinishing());

		// a type this version doesn't know reads as unknown
		camera(502, 9, "50");
		assertTrue(openActions(502).t_cameraDetails.getText().toString().startsWith("Unknown 50 \nUN:502"));

		// An id with no Cameras row hides the action list entirely.
		actions = openActions(999);
		assertEquals("No details found for camera 999", actions.t_cameraDetails.getText().toString());
		assertEquals(View.GONE, actions.l_cameraActions.getVisibility());
	}

	/**
	 * Camera 602, with no Cameras row and status x, is not listed; -8's row comes first, having
	 * the later SubmitDate. Deleting -8 also deletes its voice note, and the confirmed delete-all
	 * empties the table.
	 */
	@Test
	public void submissionLogListsOpensDeletesAndClears() throws Exception {
		camera(601, 1, "30");
		camera(-8, 3, "");
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Submissions (idCam, Action, SubmitDate, Status) VALUES "
				+ "(601, 4, '2026-12-01 10:00:00', 'Ready for upload'), (-8, 1, '2026-12-02 10:00:00', 'Ready for upload'), (602, 3, '2026-12-03', 'x')");
		File note = new File(screen.getFilesDir(), "voicenote-8.3gp");
		Files.write(note.toPath(), new byte[] {1});
		Submissions log = Robolectric.buildActivity(Submissions.class).setup().get();
		ListView list = log.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// An own camera shows as MY# followed by its id's digits, so -8 shows as MY#8.
		assertEquals("New camera:Redlight  (MY#8)", ((TextView) row.findViewById(R.id.cameraDescription)).getText().toString());
		assertEquals("Ready for upload\n2026-12-02 10:00:00 ", ((TextView) row.findViewById(R.id.cameraDetails)).getText().toString());

		User.click(list, 1);
		assertEquals(CameraActions.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
		// Clicking row 1 stores camera 601 under idCam before CameraActions opens.
		assertEquals(601, CamerAlert.settings.getInt("idCam", 0));

		// The id is passed as text and the matching voice note file is removed with it; the
		// adapter count drops only after refreshList.
		log.deleteSubmission("-8");
		log.refreshList();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(note.exists());

		log.findViewById(R.id.delete_all).performClick();
		// Only the positive answer to the confirmation clears the log and the list.
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		Cursor c = query("SELECT count(*) FROM Submissions");
		assertEquals(0, c.getInt(0));
		c.close();
	}
}
