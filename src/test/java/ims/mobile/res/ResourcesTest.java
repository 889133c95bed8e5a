/*
 * Scans the main Java sources for R.string and R.layout references and resolves each through one
 * of the two R classes. Each string must have a matching entry name and non-empty text, and each
 * layout must inflate under the app theme. A second scan checks that every RES.get("ims.script.…")
 * key is a string resource of the package.
 */
package ims.mobile.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every string and layout that the code names, by R field or by RES key, is in the resource table. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private static TreeSet<String> grep(Pattern p) throws IOException {
		TreeSet<String> found = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java/ims/mobile"))) {
			// R.java is skipped, since it declares every field rather than using one.
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java") && !x.endsWith("R.java"))::iterator) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find()) found.add(m.group(1) + " " + m.group(2));
			}
		}
		return found;
	}

	private static int field(String type, String name) throws Exception {
		for (String r : new String[] {"ims.mobile.capi.R$", "ims.mobile.R$"}) {
			try {
				// Tries the capi R class first, then the base one; a field missing from both fails
				// the test.
				return Class.forName(r + type).getField(name).getInt(null);
			} catch (NoSuchFieldException e) {
				// in the other R class
			}
		}
		throw new AssertionError("no R field " + type + "." + name);
	}

	@Test
	public void stringsAndLayoutsOfTheCodeExist() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Resources res = ctx.getResources();
		Context themed = new ContextThemeWrapper(ctx, ims.mobile.capi.R.style.AppTheme);
		// The lookbehind drops android.R references, which belong to the platform.
		TreeSet<String> used = grep(Pattern.compile("(?<!android\\.)\\bR\\.(string|layout)\\.(\\w+)"));
		// Guards against a scan that found almost nothing, for example from a wrong source path.
		assertTrue(used.size() > 300);
		for (String u : used) {
			String[] tn = u.split(" ");
			int id = field(tn[0], tn[1]);
			if (tn[0].equals("string")) {
				// Resource names with dots appear in R with underscores, so the entry name is
				// compared after the same replacement.
				assertEquals(u, tn[1], res.getResourceEntryName(id).replace('.', '_'));
				assertNotEquals(u, "", res.getString(id));
			} else {
				// A themed context lets theme attributes used in the layouts resolve while
				// inflating.
				assertTrue(u, LayoutInflater.from(themed).inflate(id, new FrameLayout(themed), true) != null);
			}
		}
		for (String key : grep(Pattern.compile("RES\\.get\\(\"(ims\\.script)\\.([\\w.]+)\""))) {
			// Group 1 and group 2 were joined with a space by grep; putting the dot back gives the
			// full key, such as ims.script.x.
			String name = key.replace(' ', '.');
			// getIdentifier returns 0 when no such string exists.
			assertNotEquals(name, 0, res.getIdentifier(name, "string", ctx.getPackageName()));
		}
	}
}
