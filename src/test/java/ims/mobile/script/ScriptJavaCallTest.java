/*
 * Drives the navigation, skip/ask and globals calls of ScriptJavaCall on a small project. The
 * project has screen S1, an empty folder F1, and a folder F2 holding the last screen S2. script()
 * binds a ScreenForm to a screen and overrides the three execute hooks with empty bodies, so only
 * the inherited calls run. SkipAskImpl and GlobalsImpl are cleared before each test, because they
 * are used statically and would otherwise keep the previous test's labels and globals.
 */
package ims.mobile.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.res.RES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptJavaCallTest {

	private ProjectActivity pa;
	private MDItem s1, s2;

	/** Screens S1, an empty folder F1, and folder F2 holding the last screen S2. */
	@Before
	public void setUp() {
		SkipAskImpl.clear();
		GlobalsImpl.clear();
		pa = Robolectric.buildActivity(ProjectActivity.class).get();
		// RES needs the activity set before forms and scripts are built.
		RES.setCadasActivity(pa);
		s1 = new MDItem("s1", "S1");
		s1.addQuestion(new MDQuestion("q1", "Q1", 's'));
		s2 = new MDItem("s2", "S2");
		s2.addQuestion(new MDQuestion("q2", "Q2", 's'));
		MDFolder f2 = new MDFolder("f2", "F2");
		f2.addItem(s2);
		pa.addItem(s1);
		pa.addItem(new MDFolder("f1", "F1"));
		pa.addItem(f2);
	}

	private ScriptJavaCall script(MDItem screen) {
		ScreenForm form = new ScreenForm(pa);
		form.init(pa, screen);
		return new ScriptJavaCall(form, null) {
			protected void executeUncond() {
			}

			protected void executeBefore() {
			}

			protected void executeAfter() {
			}
		};
	}

	@Test
	public void goToEmptyFolderGoesToTheScreenAfterIt() throws Exception {
		try {
			script(s1).goToTest("F1");
			fail();
		} catch (ScriptGoException e) {
			// F1 has no screens, so the jump lands on S2, the first screen after it.
			assertEquals("S2", e.getInnerId());
		}
	}

	@Test
	public void breakFromTheLastFolderEndsTheInterview() throws Exception {
		try {
			script(s2).breakTo(null);
			fail();
		} catch (Exception e) {
			// The exact class is compared, so a subclass of ScriptBreakException would not pass.
			assertEquals(ScriptBreakException.class, e.getClass());
			assertEquals('E', ((ScriptBreakException) e).getStatus());
		}
	}

	@Test
	public void labelSkipAndAskTakeUpperCaseIds() throws Exception {
		ScriptJavaCall s = script(s1);
		s.skip(new String[] { "L1" }, "Q2");
		assertTrue(s.skipped(new String[] { "L1" }, "Q2"));
		// The skip of label L1 for Q2 hides it when S2 asks; ask() lifts it again.
		assertFalse(SkipAskImpl.askLabel(s2, "L1"));
		s.ask(new String[] { "L1" }, "Q2");
		assertTrue(SkipAskImpl.askLabel(s2, "L1"));
	}

	@Test
	public void restoredLanguageGlobalIsKeptWithoutForm() {
		// A null form still stores the language global, so it is readable afterwards through
		// getPub.
		GlobalsImpl.putGlobal(null, "q1", "language", "cs_CZ");
		assertEquals("cs_CZ", GlobalsImpl.getPub("language"));
	}
}
