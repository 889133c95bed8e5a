/*
 * Runs SQL-like queries through ConvertCSVToArray over small semicolon-separated CSV texts read as
 * UTF8. Columns are named by letter, A being the first, and each result row holds the selected
 * columns.
 */
package ims.mobile.csvdb;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSVToXMLTest {

	private static String[][] query(String csv, String query) throws Exception {
		return new CSVToXML().ConvertCSVToArray(new CSV(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF8"), query);
	}

	@Test
	public void lowerCaseColumnLettersNameTheSameColumns() throws Exception {
		// Only the second line has a > 1, so its second column, y, is returned.
		assertArrayEquals(new String[][] { { "y" } }, query("1;x\r\n2;y\r\n", "SELECT b WHERE a > 1"));
	}

	@Test
	public void likeWithCaretMatchesFromTheStart() throws Exception {
		// The case-insensitive pattern anchored at the start matches "A" but not "xA".
		assertArrayEquals(new String[][] { { "A" } }, query("xA\r\nA\r\n", "SELECT A WHERE A LIKE '/^a/i'"));
	}

	@Test
	public void linesEndedByLineFeedOnlyAreSeparateRows() throws Exception {
		assertArrayEquals(new String[][] { { "Apple" }, { "Banana" } }, query("1;Apple;fruit\n2;Banana;fruit\n11;Berlin;city\n", "SELECT B WHERE C = 'fruit'"));
	}

	@Test
	public void conditionsGoLeftToRightAndKeepTheSign() throws Exception {
		// Read left to right with no precedence, A = 5 & A = 1 is false for every row; | A = 2
		// then adds y, and | A < 0 adds z because the minus sign of -3 is kept.
		assertArrayEquals(new String[][] { { "y" }, { "z" } }, query("1;x\r\n2;y\r\n-3;z\r\n", "SELECT B WHERE A = 5 & A = 1 | A = 2 | A < 0"));
	}
}
