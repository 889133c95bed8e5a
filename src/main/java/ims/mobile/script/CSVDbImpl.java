/*
 * Runs a query against a CSV project file and turns the rows into answer choices. loaddb opens the
 * file through the project activity, picks the encoding from the implementation version and hands
 * the CSV and query to CSVToXML. loadForQ reduces rows to (text, code) pairs using the query's
 * CODE and TEXT select columns; loadans stores those pairs in the screen set's content under "ca_"
 * plus the control id, where dynaAns later reads them to build dynamic answers. Query, condition
 * and other failures are rethrown as ScriptRunException with a translated message.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.csvdb.CSV;
import ims.mobile.csvdb.CSVConditionException;
import ims.mobile.csvdb.CSVQueryException;
import ims.mobile.csvdb.CSVQueryParser;
import ims.mobile.csvdb.CSVToXML;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetScreen;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Script access to a CSV file used as a database.
 * 
 * It uses CSVQueryParser to query this database.
 */
public class CSVDbImpl
{
	/**
	 * Name of the project CSV file; loaddb rewrites a .imsdb suffix to .csv in this field, so the
	 * change persists for later calls.
	 */
	private String db;
	
	public CSVDbImpl(String p_db)
	{
		db = p_db;
	}

	/**
	 * Load db FOR QUESTION
	 * 
	 * Result is for question, not direct db
	 * 
	 * @param DB2 query
	 * @param parms script call
	 * @return ANSWERS (TEXT,CODE)
	 * @throws ScriptRunException
	 */
	public String[][] loadForQ(String DB2, ScriptJavaCall parms) throws ScriptRunException {
		try {
			final String[][] vd = loaddb(DB2, parms);

			// map resultsets
			CSVQueryParser query = new CSVQueryParser(DB2);
			int idcode = -1, idtext = -1;
			// Finds the select-list positions named CODE and TEXT, case-insensitively; if a name
			// repeats, the last one wins.
			for (int i = 0; i < query.getSelectCellNames().length; i++) {
				if (query.getSelectCellNames()[i] == null)
					continue;
				else if (query.getSelectCellNames()[i].equalsIgnoreCase("CODE")) {
					idcode = i;
				}
				else if (query.getSelectCellNames()[i].equalsIgnoreCase("TEXT")) {
					idtext = i;
				}
			}

			if (idcode == -1 && idtext == -1) {
				throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF1"));
			}

			// When only one of CODE or TEXT is selected, that column serves as both; e.g.
			// selecting only TEXT at position 0 gives pairs (row[0], row[0]).
			if (idcode == -1) {
				idcode = idtext;
			}

			if (idtext == -1) {
				idtext = idcode; // the same
			}
			final String[][] result = new String[vd.length][2];
			// Row values are read by select-list position, so each output row is {text, code}.
			for (int i = 0; i < vd.length; i++) {
				final String[] dval = vd[i];
				final String text = dval[idtext];
				final String code = dval[idcode];
				result[i][0] = text;
				result[i][1] = code;
			}
			return result;
		} catch (CSVQueryException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(DB2),
						String.valueOf(e.getMessage())));
		} catch (CSVConditionException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(DB2),
						String.valueOf(e.getMessage())));
		}
		catch (Exception e) {
			// Other failures are logged and reported with the file name rather than the query.
			DebugMessage.println(e);
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF3", db, String.valueOf(e.getMessage())));
		}		
	}

	/**
	 * LOAD CSV
	 * 
	 * @param DB2 query
	 * @param call script call
	 * @return rows
	 * @throws ScriptRunException
	 */
	public String[][] loaddb(String DB2, ScriptJavaCall call) throws ScriptRunException {
		try {
			return loaddb(DB2, call.getScreen().getProjectActivity());
		} catch (CSVQueryException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(DB2),
						String.valueOf(e.getMessage())));
		} catch (CSVConditionException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(DB2),
						String.valueOf(e.getMessage())));
		}
		catch (Exception e) {
			DebugMessage.println(e);
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF3", db, String.valueOf(e.getMessage())));
		}		
	}

	/**
	 * LOAD CSV
	 * 
	 * @param DB2 query
	 * @param ca project activity
	 * @return rows
	 * @throws CSVConditionException 
	 * @throws CSVQueryException 
	 * @throws IOException 
	 */
	public String[][] loaddb(String DB2, ProjectActivity ca)
			throws CSVQueryException, CSVConditionException, IOException {
		DebugMessage.println(db + ", " + DB2, DebugMessage.MESSAGE);

		// The six-character suffix is replaced, e.g. "shops.imsdb" becomes "shops.csv".
		if (db.toLowerCase().endsWith(".imsdb")) {
			db = db.substring(0, db.length() - 6) + ".csv";
		}

		// Load CSV
		InputStream f = null;
		CSV csv = null;
		try {
			f = ca.openProjectFile(db);

			// Implementation version 1.1 and later reads UTF8; older projects read Cp1250.
			final String encoding =  ca.getImplVersion() >= 1.1 ? "UTF8" : "Cp1250";
			csv = new CSV(f, encoding);

			return new CSVToXML().ConvertCSVToArray(csv, DB2);
		} finally {
			if (f != null) {
				try {
					f.close();
				}
				catch (IOException e) {
				}
			}

			if (csv != null) {
				try {
					csv.close();
				}
				catch (IOException e) {
				}
			}
		}

	}
	
	/**
	 * Load to answers of the given control.
	 * 
	 * @param DB2
	 * @param js
	 * @param ctrlId
	 * @throws ScriptRunException 
	 */
	public void loadans(final String DB2, final ScriptJavaCall js, final String ctrlId) throws ScriptRunException {
		String[][] res = loadForQ(DB2, js);
		addAns(js, res, ctrlId);
	}

	private static void addAns(ScriptJavaCall js, String[][] res, String ctrlId) {
		// The "ca_" key matches what dynaAns reads back using the question id.
		js.getScreen().getSetScreen().content.put("ca_" + ctrlId, res);
	}

	static public MDAnswer[] dynaAns(MDSetScreen setScreen, MDQuestion question) {
		String[][] res = (String[][]) setScreen.content.get("ca_" + question.getQuestId());
		// No answers were loaded for this question.
		if (res == null) {
			return null;
		}
		MDAnswer[] result = new MDDynaAnswer[res.length];
		for (int i = 0; i < res.length; i++) {
			// Column 0 supplies the answer text and column 1 its code.
			result[i] = new MDDynaAnswer(-1, res[i][0], res[i][1]);
		}
		return result;
	}

}
