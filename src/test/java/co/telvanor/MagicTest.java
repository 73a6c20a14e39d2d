/*
 * Drives the magic request screens as a user would, under Robolectric: the composer opened from
 * the reminders log, the speech recognizer and photo picker answered with canned results, and the
 * chat that follows a stored request. A backend server object is started before and stopped after
 * every test; the app's calls to it are read back by path, and Backend.await polls until work done
 * off the main thread shows up. Reminders are read from and written to the real ReminderDbManager
 * store, while the admin flag and the user id live in shared preferences and UserPrefs. Chat tests
 * build a stored request directly, then check list rows, step title colours and the pushed
 * messages.
 */
package co.telvanor;

import static co.telvanor.ComposeReminderTest.idle;
import static co.telvanor.ComposeReminderTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.telvanor.magic.MagicMessage;
import co.telvanor.magic.MessageJsonParser;
import co.telvanor.magic.stripe.GetPaymentFragment;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendStandIn;
import standin.provider.MediaStoreProviderStandIn;

/** Issue 10: magic requests, composed, pushed and followed in their chat, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MagicTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all tests to read back what the screens saved and to seed requests for the chat.
     */
    ReminderDbManager store = new ReminderDbManager(app);
    BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Every media source is reported as 2000 ms long with no preparation delay, which is why a
        // voice row shows "00:02".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Writes the flag the screens read to tell an admin from a user; commit is synchronous, so the
     * very next click already sees the new value.
     */
    void setAdmin(boolean admin) {
        app.getSharedPreferences("co.telvanor.settings", 0).edit()
                .putBoolean("co.telvanor.settings.isMagicAdmin", admin).commit();
    }

    /**
     * The stream is closed before returning, so the bytes are on disk when the screen or an upload
     * reads the file.
     */
    static File file(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The log's "Try Magic" opens the composer. */
    ReminderMagicSelectionActivity openComposer() {
        // setup() carries the log through create, start and resume; Robolectric only records the
        // intent the click starts, so the composer is built from that intent.
        RemindersLogActivity log = Robolectric.buildActivity(RemindersLogActivity.class).setup().get();
        log.findViewById(R.id.try_magic).performClick();
        Intent next = shadowOf(log).getNextStartedActivity();
        assertEquals(ReminderMagicSelectionActivity.class.getName(), next.getComponent().getClassName());
        ReminderMagicSelectionActivity screen =
                Robolectric.buildActivity(ReminderMagicSelectionActivity.class, next).setup().get();
        // Lets posted work finish, so the returned composer has settled its views.
        idle();
        return screen;
    }

    /** A tap on the magic icon asks the recognizer, which answers with the words and their audio. */
    byte[] speak(Activity screen, String words) throws IOException {
        screen.findViewById(R.id.magic_icon).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Arbitrary bytes returned to the caller, which later compares them with what was uploaded
        // as the sound file.
        byte[] audio = {7, 7, 1, 2, 3};
        Intent answer = new Intent().setData(Uri.fromFile(file(app.getCacheDir(), "speech.amr", audio)))
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words, "by milk")));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        idle();
        return audio;
    }

    /** Photo → library: the device's media store (its stand-in) hands back a picture. */
    byte[] pickPhoto(Activity screen) throws IOException {
        // The picture comes from ComposeReminderTest; image() registers it with the media store
        // provider set up here and returns the URI that the picker hands back.
        File photo = picture(app.getFilesDir(), "photo.jpg");
        Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, MediaStore.AUTHORITY);
        Uri picked = ComposeReminderTest.image(photo, 1);
        click(screen, "Photo");
        idle();
        screen.findViewById(R.id.photo_library_textview).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // Returns the photo's bytes so an upload can be compared with them.
        return Files.readAllBytes(photo.toPath());
    }

    static void click(Activity screen, String label) {
        List<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, and
        // the cast works because found is an ArrayList; if no view matches, get(0) throws.
        screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static View dialogView(int id) {
        // Only the most recently shown dialog is searched, so each call depends on the click that
        // opened it.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void composeFromTheLogAndStart() throws Exception {
        ReminderMagicSelectionActivity screen = openComposer();
        // The admin is switched on only for the start click, which is refused with a toast and
        // starts nothing; the flag is cleared before speaking.
        setAdmin(true);
        screen.findViewById(R.id.start_magic_button).performClick();
        assertEquals(app.getString(R.string.admin_canot_create_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        setAdmin(false);

        speak(screen, "buy milk");
        EditText heard = (EditText) dialogView(R.id.input_text_edit_text);
        assertEquals("buy milk", heard.getText().toString());
        // The heard text is edited before OK, and the composer is expected to take the edited
        // words, not the recognizer's.
        heard.setText("buy milk and eggs");
        dialogView(R.id.ok_image_view).performClick();
        idle();
        assertEquals("buy milk and eggs", ((EditText) screen.findViewById(R.id.reminder_magic_text)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_indicator).getVisibility());

        screen.findViewById(R.id.start_magic_button).performClick();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), main.getComponent().getClassName());
        // Start returns to the time selection screen with EXIT set and finishes the composer,
        // while the request is sent in the background.
        assertTrue(main.getBooleanExtra("EXIT", false));
        assertTrue(screen.isFinishing());

        Backend.await(() -> server.requests("/reminder/add").size() == 1);
        long id = server.requests("/reminder/add").get(0).json().getLong("reminderId");
        // Registration happens after the add, so the test waits until the stored reminder carries
        // the user id "u1" that the server gave out.
        Backend.await(() -> "u1".equals(store.getReminder(id).getMagicUserId()));
        assertEquals(1, server.requests("/users/register").size());
        assertEquals("u1", UserPrefs.getInstance().getUid(app));
        ReminderDbManager.Reminder saved = store.getReminder(id);
        assertTrue(saved.isMagic());
        assertEquals(2, saved.getMagicTaskState());
        List<MagicMessage> messages = new MessageJsonParser(app).parseMessages(saved.getMagicMessage());
        assertEquals(2, messages.size());
        assertEquals("buy milk and eggs", messages.get(0).body);
        // The stored chat holds the text message and an audio message that points at the
        // reminder's voice file.
        assertEquals(saved.getVoiceUrl(), messages.get(1).audioPath);
    }

    @Test
    public void draftVoiceAndPhoto() throws Exception {
        ReminderMagicSelectionActivity screen = openComposer();
        speak(screen, "buy milk");
        dialogView(R.id.play_imageview).performClick();
        assertTrue(screen.audioRecorderPlayer.isPlaying());
        // Text only keeps the words, stops playback and drops the audio, so the indicator is
        // hidden.
        dialogView(R.id.text_only_button_view).performClick();
        idle();
        assertFalse(screen.audioRecorderPlayer.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.audio_indicator).getVisibility());
        assertEquals("buy milk", ((EditText) screen.findViewById(R.id.reminder_magic_text)).getText().toString());

        speak(screen, "buy bread");
        // Cancel closes the dialog but keeps the recording; the indicator then reopens playback,
        // and delete removes the file.
        dialogView(R.id.cancel_image_view).performClick();
        idle();
        File voice = new File(screen.reminder.getVoiceUrl());
        assertTrue(voice.exists());
        screen.findViewById(R.id.audio_indicator).performClick();
        idle();
        dialogView(R.id.play_imageview).performClick();
        assertTrue(screen.audioRecorderPlayer.isPlaying());
        dialogView(R.id.play_delete_textview).performClick();
        idle();
        assertFalse(voice.exists());
        assertEquals(View.GONE, screen.findViewById(R.id.audio_indicator).getVisibility());

        pickPhoto(screen);
        ImageView icon = screen.findViewById(R.id.magic_icon);
        // Once a photo is picked, the magic icon shows it cropped and a tap opens a viewer instead
        // of the recognizer.
        assertEquals(ImageView.ScaleType.CENTER_CROP, icon.getScaleType());
        icon.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // Clear drops both the photo and the text, so the icon goes back to starting speech.
        click(screen, "Clear");
        assertNull(screen.reminder.getImageUrl());
        assertEquals("", ((EditText) screen.findViewById(R.id.reminder_magic_text)).getText().toString());
        icon.performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    /** After a photo is picked, the Photo button opens the picker again. */
    @Test
    public void photoButtonOpensThePickerAgain() throws Exception {
        ReminderMagicSelectionActivity screen = openComposer();
        pickPhoto(screen);
        click(screen, "Photo");
        idle();
        assertNotNull(screen.findViewById(R.id.photo_library_textview));
    }

    /** A library image with no file on the device is refused with a message that survives a rotation. */
    @Test
    public void imageWithoutFileWarnsAlsoAfterRotation() throws Exception {
        ReminderMagicSelectionActivity screen = openComposer();
        Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        // The row has only a date taken and no file behind it, which the composer is expected to
        // refuse.
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1L);
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        click(screen, "Photo");
        idle();
        screen.findViewById(R.id.photo_library_textview).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // Recreating the activity mimics a rotation; the warning must then be shown on the new
        // instance.
        screen.recreate();
        idle();
        Context shownOn = ShadowDialog.getLatestDialog().getContext();
        // A dialog's context may be wrapped, for example by a theme wrapper, so wrappers are
        // peeled until the activity is reached.
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertFalse(((Activity) shownOn).isDestroyed());
        assertEquals(app.getString(R.string.error_no_image_file_on_device),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pushUploadsTheFilesOnceRegistered() throws Exception {
        ReminderMagicSelectionActivity screen = openComposer();
        byte[] audio = speak(screen, "fix the bike");
        dialogView(R.id.ok_image_view).performClick();
        byte[] photo = pickPhoto(screen);
        // No admin flag and no user id are set, so starting has to register a user before the push
        // goes out.
        screen.findViewById(R.id.start_magic_button).performClick();

        Backend.await(() -> server.requests("/reminder/pushmessage").size() == 1);
        JSONObject push = server.requests("/reminder/pushmessage").get(0).json();
        assertEquals("u1", push.getString("uid"));
        assertEquals("0500000000", push.getString("destPhone"));
        assertEquals(2, push.getInt("taskState"));
        // msgToShare is itself a JSON string: "c" holds the text, "d" the image address and "e"
        // the sound address.
        JSONObject message = new JSONObject(push.getString("msgToShare"));
        assertEquals("fix the bike", message.getString("c"));
        String bucket = "https://s3-eu-west-1.amazonaws.com";
        String image = message.getString("d");
        String sound = message.getString("e");
        // Both addresses sit under the user's folder with one path segment between the user id and
        // the file name.
        assertTrue(image, image.matches(bucket + "/example-user-uploads/u1/[^/]+/image\\.jpg"));
        assertTrue(sound, sound.matches(bucket + "/example-user-uploads/u1/[^/]+/sound\\.3gp"));
        // Uploads may finish after the push, so the test waits until the server holds both paths,
        // taken without the host prefix.
        Backend.await(() -> server.upload(image.substring(bucket.length())) != null
                && server.upload(sound.substring(bucket.length())) != null);
        assertArrayEquals(photo, server.upload(image.substring(bucket.length())));
        // The recording written as speech.amr is uploaded unchanged under the name sound.3gp.
        assertArrayEquals(audio, server.upload(sound.substring(bucket.length())));
        assertEquals(1, server.requests("/users/register").size());
    }

    /** A request as the composer stores it, with the service's offer card come in after it. */
    ReminderDbManager.Reminder storedRequest(String moreMessages) throws IOException {
        File voice = file(app.getCacheDir(), "voice.3gp", new byte[]{1, 2, 3});
        File photo = picture(app.getCacheDir(), "photo.jpg");
        // Formatted in the default locale from the current time, so the offer looks freshly made
        // when the chat opens.
        String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
        ReminderDbManager.Reminder r = new ReminderDbManager.Reminder();
        r.setMagic(true);
        r.setMagicTaskState(2);
        r.setPhoneNumber("0500000000");
        r.setMagicUserId("u9");
        r.setFreeText("buy milk");
        // Each entry of "a" is a message whose own "a" gives its type: 1 text, 3 voice path, 2
        // image path, 4 the offer stamped with now; moreMessages is appended inside the array, so
        // it must start with a comma.
        r.setMagicMessage("{\"a\":[{\"a\":1,\"c\":\"buy milk\",\"f\":\"10:00 AM\"},{\"a\":3,\"e\":\"" + voice.getPath()
                + "\"},{\"a\":2,\"d\":\"" + photo.getPath() + "\"},{\"a\":4,\"b\":true,\"c\":\"" + now
                + "\",\"g\":0.25,\"i\":\"5\"}" + moreMessages + "]}");
        // Saving the reminder gives it the id that the chat and the later assertions use.
        store.addReminder(r);
        return r;
    }

    ReminderMagicActivity openChat(ReminderDbManager.Reminder r) {
        // The intent comes from the chat activity's own factory, and idle lets the chat finish
        // loading its messages.
        ReminderMagicActivity chat = Robolectric.buildActivity(ReminderMagicActivity.class,
                ReminderMagicActivity.getMagicViewIntent(app, r)).setup().get();
        idle();
        return chat;
    }

    /** The row of the list showing the message at position; the list scrolls to it. */
    static View row(ListView list, int position) {
        // A ListView keeps views only for the rows on screen, so the list is scrolled first and
        // the index is made relative to the first visible row; with position 4 and first visible
        // 2, the child is getChildAt(2).
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> stepTitles(Activity chat, int color) {
        // The whole window is drawn onto an off-screen 320 × 470 bitmap before the title colours
        // are read.
        chat.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        ViewGroup titles = chat.findViewById(R.id.rl_text_container);
        // The circles and their gaps fit the bar that the titles span (issue 18).
        assertTrue(chat.findViewById(R.id.steps_indicator).getMeasuredWidth() <= titles.getWidth());
        List<String> found = new ArrayList<>();
        for (int i = 0; i < titles.getChildCount(); i++) {
            TextView title = (TextView) titles.getChildAt(i);
            // Only titles whose text colour is exactly the given ARGB value are kept, in the bar's
            // order; callers pass opaque white.
            if (title.getCurrentTextColor() == color) {
                found.add(title.getText().toString());
            }
        }
        return found;
    }

    @Test
    public void chatConfirm() throws Exception {
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        ReminderDbManager.Reminder r = storedRequest("");
        ReminderMagicActivity chat = openChat(r);
        ListView list = chat.findViewById(R.id.magic_chat_list);
        // Four rows, one for each stored message: text, voice, image and offer.
        assertEquals(4, list.getCount());
        assertEquals("buy milk", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString());
        assertEquals("00:02", ((TextView) row(list, 1).findViewById(R.id.playing_length_textview)).getText().toString());
        assertNotNull(((ImageView) row(list, 2).findViewById(R.id.image)).getDrawable());
        TextView countdown = row(list, 3).findViewById(R.id.time_display);
        // The countdown updates over time, so the test polls until it shows 04 or 05 minutes.
        Backend.await(() -> countdown.getText().toString().matches("0[45]:[0-5]\\d"));
        assertEquals(Arrays.asList("Request"), stepTitles(chat, 0xffffffff));
        // No payment fragment is shown before the offer is answered.
        assertNull(chat.getSupportFragmentManager().findFragmentByTag("payment"));

        // Confirming appends a confirmation row, moves the request to task state 3 and opens the
        // payment fragment.
        row(list, 3).findViewById(R.id.confirm_image_view).performClick();
        idle();
        assertEquals(5, list.getCount());
        View confirmation = row(list, 4);
        assertEquals(app.getString(R.string.confirmation_number_s, String.valueOf(r.getReminderId())),
                ((TextView) confirmation.findViewById(R.id.confirm_number_text_view)).getText().toString());
        // The done control is hidden here because the admin flag is not set.
        assertEquals(View.GONE, confirmation.findViewById(R.id.confirmation_done_layput).getVisibility());
        assertEquals(Arrays.asList("Request", "Analyzing"), stepTitles(chat, 0xffffffff));
        assertTrue(chat.getSupportFragmentManager().findFragmentByTag("payment") instanceof GetPaymentFragment);
        ReminderDbManager.Reminder saved = store.getReminder(r.getReminderId());
        assertEquals(3, saved.getMagicTaskState());
        assertEquals(5, new MessageJsonParser(app).parseMessages(saved.getMagicMessage()).size());

        Backend.await(() -> server.requests("/reminder/pushmessage").size() == 1);
        JSONObject push = server.requests("/reminder/pushmessage").get(0).json();
        // The pushed message is the new confirmation, of type 5, and it asks for payment.
        assertEquals(5, new JSONObject(push.getString("msgToShare")).getInt("a"));
        assertEquals(3, push.getInt("taskState"));
        assertTrue(push.getBoolean("isMagicPaymentNeeded"));

        // Opened again, the answered offer stays closed (issue 18).
        ListView again = openChat(r).findViewById(R.id.magic_chat_list);
        assertFalse(row(again, 3).findViewById(R.id.confirm_image_view).isEnabled());
    }

    @Test
    public void chatVoiceCancelAndEdit() throws Exception {
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created from here on is recorded; the list is cleared after the chat
        // opens, so only players created by the clicks below are counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ReminderDbManager.Reminder r = storedRequest("");
        ReminderMagicActivity chat = openChat(r);
        ListView list = chat.findViewById(R.id.magic_chat_list);

        players.clear();
        View voiceRow = row(list, 1);
        // Clicking the voice row opens the voice dialog, and its play button creates exactly one
        // player for the stored voice file.
        list.performItemClick(voiceRow, 1, list.getItemIdAtPosition(1));
        idle();
        dialogView(R.id.play_imageview).performClick();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(new File(app.getCacheDir(), "voice.3gp").getPath()), players.get(0).getDataSource());
        dialogView(R.id.cancel_image_view).performClick();
        idle();
        assertNull(chat.getSupportFragmentManager().findFragmentByTag("voice"));

        // Cancelling the offer appends a cancel row and marks the reminder completed.
        row(list, 3).findViewById(R.id.cancel_image_view).performClick();
        idle();
        assertNotNull(row(list, 4).findViewById(R.id.cancel_date));
        assertTrue(store.getReminder(r.getReminderId()).isCompleted());

        // Editing appends an edit row, reopens the composer with the request's text and finishes
        // the chat.
        row(list, 3).findViewById(R.id.edit_image_view).performClick();
        idle();
        assertNotNull(row(list, 5).findViewById(R.id.edit_message_date));
        Intent composer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ReminderMagicSelectionActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("buy milk", composer.getStringExtra("freeText"));
        assertTrue(chat.isFinishing());
        Backend.await(() -> server.requests("/reminder/pushmessage").size() == 2);
        List<Integer> types = new ArrayList<>();
        for (BackendStandIn.Received push : server.requests("/reminder/pushmessage")) {
            types.add(new JSONObject(push.json().getString("msgToShare")).getInt("a"));
        }
        // The two pushes run in the background and may arrive in either order, so their message
        // types are sorted before comparing.
        types.sort(null);
        assertEquals(Arrays.asList(6, 7), types);
    }

    @Test
    public void adminMarksDoneAndUserRates() throws Exception {
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        setAdmin(true);
        // The stored chat already holds a confirmation (type 5) with "j" set to false, so it opens
        // with five rows.
        ReminderDbManager.Reminder r = storedRequest(",{\"a\":5,\"c\":\"Request confirmed\",\"j\":\"false\",\"k\":\"42\"}");
        ReminderMagicActivity chat = openChat(r);
        ListView list = chat.findViewById(R.id.magic_chat_list);
        row(list, 3).findViewById(R.id.confirm_image_view).performClick();
        assertEquals(app.getString(R.string.admin_cant_do_toast), ShadowToast.getTextOfLatestToast());
        // The admin's confirm click is refused with a toast and adds no row.
        assertEquals(5, list.getCount());

        row(list, 4).findViewById(R.id.confirmation_done_layput).performClick();
        idle();
        // Marking done moves the request to task state 4 and lights a third step.
        assertEquals(4, store.getReminder(r.getReminderId()).getMagicTaskState());
        assertEquals(Arrays.asList("Request", "Analyzing", "In process"), stepTitles(chat, 0xffffffff));
        Backend.await(() -> server.requests("/reminder/pushmessage").size() == 1);
        JSONObject push = server.requests("/reminder/pushmessage").get(0).json();
        // The done push is addressed to the request's owner, "u9", and carries a type 8 message.
        assertEquals("u9", push.getString("userID"));
        assertEquals(8, new JSONObject(push.getString("msgToShare")).getInt("a"));

        setAdmin(false);
        chat = openChat(r);
        list = chat.findViewById(R.id.magic_chat_list);
        // As a user, OK on the type 8 row opens a store page ending in the app's package id,
        // started from the application context.
        row(list, 5).findViewById(R.id.ok_image_view).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=co.telvanor"));
    }

    /** A confirmation stored without its resolved flag ("j") shows the admin its done control (issue 27). */
    @Test
    public void adminSeesAConfirmationWithoutResolvedFlag() throws Exception {
        setAdmin(true);
        ListView list = openChat(storedRequest(",{\"a\":5,\"c\":\"Request confirmed\",\"k\":\"42\"}"))
                .findViewById(R.id.magic_chat_list);
        // With no "j" in the stored confirmation, the done control is still enabled for the admin.
        assertTrue(row(list, 4).findViewById(R.id.confirmation_done_layput).isEnabled());
    }

    /** Play on a second voice row while the first plays: the first stops, the second plays (issue 27). */
    @Test
    @Config(qualifiers = "h2000dp")
    public void secondVoiceRowPlaysInsteadOfTheFirst() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File second = file(app.getCacheDir(), "second.3gp", new byte[]{4, 5, 6});
        ListView list = openChat(storedRequest(",{\"a\":3,\"e\":\"" + second.getPath() + "\"}"))
                .findViewById(R.id.magic_chat_list);
        row(list, 1).findViewById(R.id.play_imageview).performClick();
        row(list, 4).findViewById(R.id.play_imageview).performClick();
        List<DataSource> playing = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only players still started are collected, so exactly one, the second file's, is
            // expected.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                playing.add(player.getDataSource());
            }
        }
        assertEquals(Arrays.asList(DataSource.toDataSource(second.getPath())), playing);
    }
}
