/*
 * Exercises the question controls on one ScreenForm over a FilesActivity: buttons, text, numbers,
 * ratings, search fields, hotmaps, tables, media and labels. setUp clears the ask rules, starts
 * the activity, gives it a project id and binds the form to an empty screen item. quest adds an
 * MDQuestion with answers to that screen, and show appends a control to the form and builds its
 * views. Tests that check stored state before any views exist call the constructor alone. Results
 * are read from the control's store or from getAnswersSet, and answerOther fills in and closes the
 * dialog that an Other answer opens.
 */
package ims.mobile.ctrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import ims.mobile.capi.R;
import ims.mobile.common.ctrls.MultiSearchACTV;
import ims.mobile.common.ctrls.SingleSearchACTV;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CtrlSlipsTest {
	/** Reads project files from its files dir, as a dynamic project reads them from its project dir. */
	public static class FilesActivity extends ProjectActivity {
		@Override
		public InputStream openProjectFile(String file) throws IOException {
			// Tests that need a project file, such as the dictionary, write it into getFilesDir()
			// before the control opens it.
			return new FileInputStream(new File(getFilesDir(), file));
		}

		/** No navigation runs while a question is tapped. */
		@Override
		public Boolean isNaviNext() {
			return null;
		}
	}

	private ProjectActivity pa;
	private MDItem screen;
	private ScreenForm sf;

	@Before
	public void setUp() {
		// SkipAskImpl is called statically, so its ask rules are cleared before each test;
		// otherwise answers hidden by one test would stay hidden in the next.
		SkipAskImpl.clear();
		pa = Robolectric.buildActivity(FilesActivity.class).setup().get();
		pa.setProjectId("5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f");
		screen = new MDItem("s1", "s1");
		sf = new ScreenForm(pa);
		// init binds the form to the activity and to the screen item that quest fills with
		// questions.
		sf.init(pa, screen);
	}

	private MDQuestion quest(String id, char type, String... texts) {
		MDQuestion q = new MDQuestion(id, id, type);
		for (int i = 0; i < texts.length; i++)
			q.addAnswer(texts[i].equals("Other") ? new MDOtherAnswer("o", i + 1, "Other") : new MDAnswer("a" + i, i + 1, texts[i], null));
		screen.addQuestion(q);
		return q;
	}

	private <T extends AbstractQuest> T show(T quest) {
		// The control goes into the form first and then builds its views.
		sf.append(quest);
		quest.initGUI();
		return quest;
	}

	/**
	 * Depth-first search that checks v itself before its children and returns the first view of
	 * the given type, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	private static void answerOther(String text, int button) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's first EditText takes the typed text before the given button is pressed.
		find(dlg.getWindow().getDecorView(), EditText.class).setText(text);
		dlg.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the test reads the fields.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioRecordingIsReadBackFromLocalFilesDir() throws IOException {
		File rec = new File(pa.getLocalFilesDir(), "audio_recordings/rec.mp4");
		rec.getParentFile().mkdirs();
		rec.createNewFile();
		AudioRecCtrl c = show(new AudioRecCtrl(sf, quest("q1", 'T')));
		MDSetAnswer sa = new MDSetAnswer();
		sa.response = "file://audio_recordings/rec.mp4";
		c.setStore(c.getStoreKey(), new MDSetAnswer[]{sa});
		// readAns loads the stored answer back into the control; the check is that the response
		// comes out exactly as it went in.
		c.readAns();
		assertEquals("file://audio_recordings/rec.mp4", c.getAnswersSet(null)[0].response);
	}

	@Test
	public void scriptSetOfButtonBeforeInitStoresTheCode() {
		ButtonQuest b = new ButtonQuest(sf, quest("q2", 'B', "Yes"));
		// set runs before initGUI, so no views exist yet, and the code "1" must still end up in
		// the store.
		b.set(null, new String[]{"1"});
		assertEquals("1", b.getStore(b.getStoreKey())[0].response);
	}

	@Test
	public void tapOnHotmapMakesItTheActiveQuestion() {
		ButtonQuest first = new ButtonQuest(sf, quest("q3", 'B', "Yes"));
		first.setAnswerRequired('N');
		HotmapQuest hot = new HotmapQuest(sf, quest("q4", 'M', "A"));
		sf.append(first);
		sf.append(hot);
		first.initGUI();
		// first is active and selected, so its answer "1" is stored by the time the tap moves the
		// focus away.
		sf.setActive(first);
		first.setSelected(true);
		long t = SystemClock.uptimeMillis();
		// A down and then an up at (5,5) make a tap; obtain takes the down time, event time,
		// action, x, y and meta state.
		hot.onTouch(hot, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		hot.onTouch(hot, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(hot, sf.getActive());
		// Leaving first by tapping elsewhere keeps its stored answer.
		assertEquals("1", first.getStore(first.getStoreKey())[0].response);
	}

	@Test
	public void textTableScriptSetUsesSubQuestionKeyAndDictionaryVars() throws IOException {
		try (FileWriter w = new FileWriter(new File(pa.getFilesDir(), "dict_en.txt"))) {
			// Two lines in the dictionary, so the suggestion adapter should end up with two
			// entries.
			w.write("alpha\nbeta\n");
		}
		MDQuestion q = quest("q5", 't');
		MDSubQuest sq = new MDSubQuest("s1", "Row");
		q.addSubQuest(sq);
		TextTableQuest t = new TextTableQuest(sf, q);
		// %lang% in the file name is filled from the screen variable lang set next, which gives
		// dict_en.txt.
		t.setProperty("dictionary", "dict_%lang%.txt");
		GlobalsImpl.putVar(sf, "lang", "en");
		// The sub-question is addressed by its number "1", as a script would do it; setting ""
		// afterwards empties the entry, so the store under the sub-question's key is null.
		t.set("1", new String[]{"x"});
		t.set("1", new String[]{""});
		assertNull(t.getStore(t.getStoreKey(sq)));
		sf.append(t);
		t.initGUI();
		// With a dictionary set, the row's edit field is an AutoCompleteTextView fed from that
		// file.
		assertEquals(2, ((AutoCompleteTextView) t.getEdit4Sq(sq)).getAdapter().getCount());
	}

	@Test
	public void textTableLinesSkipsSubQuestionsNotAsked() {
		MDQuestion q = quest("q6", 't');
		MDSubQuest[] sqs = {new MDSubQuest("s1", "A"), new MDSubQuest("s2", "B"), new MDSubQuest("s3", "C")};
		for (MDSubQuest sq : sqs) q.addSubQuest(sq);
		// The rule hides sub-question s1 of q6, so only B and C can get lines.
		SkipAskImpl.setAsk(screen, "", "!q6s1");
		TextTableLinesQuest t = show(new TextTableLinesQuest(sf, q));
		// Clicking the last child must bring out C's line: with s1 not asked, C is the next one
		// after B.
		t.onClick(t.getChildAt(t.getChildCount() - 1));
		assertEquals(View.VISIBLE, t.getCmp4Sq(sqs[2]).getVisibility());
	}

	@Test
	public void maxDiffHeadersFollowColumnOrder() {
		MDQuestion q = quest("q7", 's', "A", "B");
		final MDSubQuest best = new MDSubQuest("s1", "Best"), worst = new MDSubQuest("s2", "Worst");
		q.addSubQuest(best);
		q.addSubQuest(worst);
		MaxDiffQuest m = show(new MaxDiffQuest(sf, q) {
			@Override
			public MDSubQuest[] getOrderSubQuest() {
				// The override puts Worst ahead of Best, and the header row must follow this order
				// rather than the order in which they were added.
				return new MDSubQuest[]{worst, best};
			}
		});
		// The control's first child is the header row, and its first cell is the first column's
		// title.
		assertEquals("Worst", ((TextView) ((ViewGroup) m.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void ratingHasOneStarPerShownAnswer() {
		MDQuestion q = quest("q8", 'S', "A", "B", "C");
		// Answer 2, B, is not asked, which leaves two of the three answers and so two stars.
		SkipAskImpl.setAsk(screen, "", "!q8i2");
		SingleRatingQuestion r = show(new SingleRatingQuestion(sf, q));
		RatingBar bar = find(r, RatingBar.class);
		assertEquals(2, bar.getNumStars());
		bar.setRating(2);
		r.onRatingChanged(bar, 2, true);
		// Two stars select the second shown answer, C, whose code is 3.
		assertEquals(Integer.valueOf(3), r.getAnswersSet(null)[0].code);
	}

	@Test
	public void multiSearchOtherKeepsAnswerOrder() {
		MultiSearchQuest m = show(new MultiSearchQuest(sf, quest("q9", 'M', "A", "Other", "B")));
		MultiSearchACTV actv = find(m, MultiSearchACTV.class);
		// setText with filter false puts the text in without filtering the suggestions; ", " ends
		// the token.
		actv.getMultiAutoCompleteTextView().setText("Other, ", false);
		// Position 1 in the unfiltered list is Other, so picking it opens the Other dialog.
		m.onItemSelected(null, null, 1, 1);
		// Cancelling with empty text takes the Other entry out of the field again.
		answerOther("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", actv.getMultiAutoCompleteTextView().getText().toString());
		actv.getMultiAutoCompleteTextView().setText("Other, ", false);
		m.onItemSelected(null, null, 1, 1);
		answerOther("blue", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Other - blue", actv.getMultiAutoCompleteTextView().getText().toString());
		// The adapter still has B at position 2, so the answers keep their order after Other was
		// answered.
		assertEquals("B", actv.getAdapter().getItem(2).toString());
		// The text typed in the dialog becomes the stored response.
		assertEquals("blue", m.getAnswersSet(null)[0].response);
	}

	@Test
	public void singleSearchOtherKeepsAnswerOrder() {
		SingleSearchQuest s = show(new SingleSearchQuest(sf, quest("q10", 'S', "A", "Other", "B")));
		SingleSearchACTV actv = find(s, SingleSearchACTV.class);
		// The same steps as the multi search, for a single-answer field with no separator.
		actv.getAutoCompleteTextView().setText("Other", false);
		s.onItemSelected(null, null, 1, 1);
		answerOther("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", actv.getAutoCompleteTextView().getText().toString());
		actv.getAutoCompleteTextView().setText("Other", false);
		s.onItemSelected(null, null, 1, 1);
		answerOther("blue", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Other - blue", actv.getAutoCompleteTextView().getText().toString());
		assertEquals("B", actv.getAdapter().getItem(2).toString());
		assertEquals("blue", s.getAnswersSet(null)[0].response);
	}

	/** Typing narrows the suggestion list as the field does: the adapter then holds only the matching rows. */
	private static void narrow(AutoCompleteTextView field, String typed) throws InterruptedException {
		((ArrayAdapter<?>) field.getAdapter()).getFilter().filter(typed);
		// The filter works off the main thread and publishes its result on the main looper, so
		// this loops, sleeping and idling, until one row is left, up to 100 rounds of 20 ms.
		for (int i = 0; i < 100 && field.getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, field.getAdapter().getCount());
	}

	@Test
	public void searchOtherAndAnswersArePickedFromANarrowedList() throws InterruptedException {
		MultiSearchQuest m = show(new MultiSearchQuest(sf, quest("q11", 'M', "English", "French", "Other")));
		AutoCompleteTextView multi = find(m, MultiSearchACTV.class).getMultiAutoCompleteTextView();
		multi.setText("French, ", false);
		// French is at position 1 in the full list.
		m.onItemSelected(null, null, 1, 1);
		// Narrowed to "Oth", the list has Other at position 0, so the picks below pass 0 and the
		// control must map that position back to Other.
		narrow(multi, "Oth");
		multi.setText("French, Other, ", false);
		m.onItemSelected(null, null, 0, 0);
		answerOther("", DialogInterface.BUTTON_NEGATIVE);
		// Cancelling takes out only the Other token and leaves French.
		assertEquals("French", multi.getText().toString());
		multi.setText("French, Other, ", false);
		m.onItemSelected(null, null, 0, 0);
		answerOther("Czech", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Other - Czech", multi.getText().toString());
		// Other was chosen second, so its response is at index 1.
		assertEquals("Czech", m.getAnswersSet(null)[1].response);

		SingleSearchQuest s = show(new SingleSearchQuest(sf, quest("q12", 'S', "A", "B", "Other")));
		AutoCompleteTextView single = find(s, SingleSearchACTV.class).getAutoCompleteTextView();
		narrow(single, "Oth");
		single.setText("Other", false);
		s.onItemSelected(null, null, 0, 0);
		answerOther("Czech", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Other - Czech", single.getText().toString());
		// Narrowed to "B", position 0 is B, whose code is 2.
		narrow(single, "B");
		single.setText("B", false);
		s.onItemSelected(null, null, 0, 0);
		assertEquals(Integer.valueOf(2), s.getAnswersSet(null)[0].code);
		// The adapter holds all three answers again, with Other still third.
		assertEquals("Other", single.getAdapter().getItem(2).toString());
	}

	@Test
	public void videoShowsNoRecordButtonUnlessRecordingIsEnabled() {
		VideoViewButton video = new VideoViewButton(pa);
		// A view built in code, with recording never enabled, has its record button gone.
		assertEquals(View.GONE, video.findViewById(R.id.video_ctrl_start_recording_btn).getVisibility());
	}

	@Test
	public void multiSearchPicksAOneLetterAnswer() {
		MultiSearchQuest m = show(new MultiSearchQuest(sf, quest("q13", 'M', "S", "M", "L")));
		find(m, MultiSearchACTV.class).getMultiAutoCompleteTextView().setText("M, ", false);
		m.onItemSelected(null, null, 1, 1);
		assertEquals(Integer.valueOf(2), m.getAnswersSet(null)[0].code);
	}

	@Test
	public void videoBuiltFromLayoutStartsRecording() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 faces back and, with the high-quality profile below, lets recording start.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		// The two-argument constructor is the one used when the view is inflated from a layout;
		// here the attributes are null.
		VideoViewButton video = new VideoViewButton(pa, null);
		video.setEnableRecord(true);
		video.findViewById(R.id.video_ctrl_start_recording_btn).performClick();
		assertTrue(video.isRecording());
	}

	/** The player fails, as on a device, when it is stopped while idle. */
	@Test
	public void audioWithoutVolumeOrAutostartIsBuiltStoppedAndClosed() {
		// With ASSERT, any call that puts a player into a wrong state fails the test, so building,
		// stopping and closing a control that has no volume or autostart set must avoid those
		// calls.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		AudioCtrl audio = new AudioCtrl(sf);
		// Nothing named media/none.wav was written to the files dir.
		audio.setProperty("file", "media/none.wav");
		sf.append(audio);
		audio.initGUI();
		audio.findViewById(R.id.audio_ctrl_stop_recording_btn).performClick();
		audio.close();
	}

	public void dragNDropRankingFollowsSubQuestionSequence() {
		MDQuestion q = quest("q13", 'D', "A", "B", "C");
		MDSubQuest[] sqs = {new MDSubQuest("s1", "1"), new MDSubQuest("s2", "2")};
		for (MDSubQuest sq : sqs) q.addSubQuest(sq);
		SkipAskImpl.setAsk(screen, "", "!q13i2");
		DragNDropSortQuest d = show(new DragNDropSortQuest(sf, q));
		d.setStore(d.getStoreKey(sqs[0]), new MDSetAnswer[]{new MDSetAnswer(3, "3")});
		d.setStore(d.getStoreKey(sqs[1]), new MDSetAnswer[]{new MDSetAnswer(2, "2")});
		d.readAns();
		assertEquals(Integer.valueOf(3), d.getAnswersSet(sqs[0])[0].code);
		d.set(sqs[0], q.getAnswerForCode(1));
		assertEquals(Integer.valueOf(1), d.getAnswersSet(sqs[0])[0].code);
	}

	private static void tap(HotmapQuest hot, int x, int y) {
		// The down and the up share the same point and time.
		long t = SystemClock.uptimeMillis();
		hot.onTouch(hot, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		hot.onTouch(hot, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void hotmapMarksAfterClearAndRemoval() {
		// The answer describes one rectangle, r1, covering 0,0 to 100,100.
		HotmapQuest hot = show(new HotmapQuest(sf, quest("q14", 'M', "r1;rect;0,0,100,100")));
		hot.setProperty("oneclick", "no");
		HotmapQuest.Shape shape = find(hot, HotmapQuest.Shape.class);
		tap(hot, 10, 10);
		hot.clear();
		// clear must unselect the shape as well.
		assertFalse(shape.selected);
		tap(hot, 10, 10);
		tap(hot, 90, 90);
		tap(hot, 90, 90);
		// After clear, three taps inside the shape leave it selected with two stored answers.
		assertTrue(shape.selected);
		assertEquals(2, hot.getAnswersSet(null).length);
	}

	@Test
	public void formattedTextIsRestoredIntoItsFields() {
		// Each case pairs a format with a value written in it. After readAns puts the value into
		// the fields, the stored response must read the same.
		String[][] cases = {{"(###)###", "(123)456"}, {"##??", "12ab"}};
		for (int i = 0; i < cases.length; i++) {
			TextFormattedQuest t = new TextFormattedQuest(sf, quest("q13_" + i, 'T'));
			t.setProperty("format", cases[i][0]);
			MDSetAnswer sa = new MDSetAnswer();
			sa.response = cases[i][1];
			t.setStore(t.getStoreKey(), new MDSetAnswer[]{sa});
			show(t).readAns();
			MDSetAnswer[] stored = t.getStore(t.getStoreKey());
			// A null store means the value was lost on restore; the conditional turns that into a
			// normal mismatch instead of a NullPointerException.
			assertEquals(cases[i][1], stored == null ? null : stored[0].response);
		}
	}

	@Test
	public void ratingDraggedBackToZeroStarsStoresNoAnswer() {
		SingleRatingQuestion r = show(new SingleRatingQuestion(sf, quest("q14", 'S', "A", "B")));
		RatingBar bar = find(r, RatingBar.class);
		bar.setRating(1);
		r.onRatingChanged(bar, 1, true);
		bar.setRating(0);
		r.onRatingChanged(bar, 0, true);
		// One star stores answer A; dragging back to zero must leave no answer at all rather than
		// some code for zero.
		assertNull(r.getAnswersSet(null));
	}

	@Test
	public void numberSpinnerKeepsTheDecimalPlaces() {
		NumberSpinnQuest n = new NumberSpinnQuest(sf, quest("q15", 'N'));
		// round 2 asks for two decimal places.
		n.setProperty("round", "2");
		show(n);
		// activeAction followed by inactiveAction plays focus gained and lost: "3.05" stays as
		// typed and "3.5" is padded to "3.50".
		for (String[] c : new String[][]{{"3.05", "3.05"}, {"3.5", "3.50"}}) {
			n.text.setText(c[0]);
			n.activeAction();
			n.inactiveAction();
			assertEquals(c[1], n.text.getText().toString());
		}
	}

	@Test
	public void inlineOneBreaksTheRowAndZeroJoinsIt() {
		Label label = new Label(sf, "Age");
		label.setProperty("inline", "0");
		assertFalse(label.isInline());
		label.setProperty("inline", "1");
		assertTrue(label.isInline());
	}

	@Test
	public void buttonColourGivenAsRGBIsOpaqueAndDarkerWhenChosen() {
		ButtonToggleQuest b = new ButtonToggleQuest(sf, quest("q16", 'B', "Yes"));
		// Red 200 is C8 in hex, and the tint has a full FF alpha: 0xFFC80000.
		b.setButtonColor(new ims.mobile.common.Color(200, 0, 0));
		show(b);
		assertEquals(0xFFC80000, ViewCompat.getBackgroundTintList(b.button).getDefaultColor());
		b.setSelected(true);
		// Once selected, the red drops from 200 to 160 (0xA0), which is 0.8 of it.
		assertEquals(0xFFA00000, ViewCompat.getBackgroundTintList(b.button).getDefaultColor());
	}

	@Test
	public void signOrPointAloneFailsTheFinalNumberCheck() {
		NumberQuest n = new NumberQuest(sf, quest("q17", 'N'));
		NumberTableQuest t = new NumberTableQuest(sf, quest("q18", 'N'));
		// With false as the second argument the check is final, and a lone minus fails with the
		// quest_func message in both controls.
		assertEquals(pa.getString(R.string.quest_func), n.checkContent("-", false));
		assertEquals(pa.getString(R.string.quest_func), t.checkContent("-", false));
		assertNull(t.checkContent("-", true)); // while typing it may go on
	}
}
