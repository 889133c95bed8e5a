package ims.mobile.script;

import android.os.RemoteException;
import android.util.Log;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDLoop;
import ims.mobile.quest.MDLoopElem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.res.RES;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;
import ims.mobile.script.types.Time;
import ims.mobile.script.types.Timestamp;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base of a script. Subclasses supply the three phase bodies and call the public helpers below,
 * which read and change the current screen and interview. Jumps and interview ends leave the
 * script by throwing ScriptGoException or ScriptBreakException.
 */
public abstract class ScriptJavaCall {

	private ScreenForm screen;

	protected AbstractQuest quest;

	protected IsAnswerImpl isAnswerImpl;

	protected OrderImpl orderImpl;

	public static final String TAG = "ims.mobile.script";

	/**
	 * Row indices into the array returned by quota(). They must stay distinct and below the 7 rows
	 * allocated there.
	 */
	protected static final int target = 0;

	protected static final int completed = 1;

	protected static final int interrupted = 2;

	protected static final int progress = 3;

	protected static final int appointment = 4;

	protected static final int remain = 5;

	protected static final int filter = 6;

	/**
	 * True pokud jsme ve virtualnim rezimu
	 */
	protected boolean virtual = false;

	/**
	 * True pokud jsme v CAPI rezimu
	 */
	protected boolean capi = false;

	/**
	 * True pokud jsme v CATI rezimu
	 */
	protected boolean cati = false;

	/**
	 * True pokud jsme v CAWI rezimu
	 */
	protected boolean cawi = false;

	/**
	 * True pokud jsme v CASI rezimu
	 */
	protected boolean casi = false;

	/**
	 * True pokud jsme v PAPI rezimu
	 */
	protected boolean papi = false;

	/**
	 * True pokud jsme na mobilnim klientovi
	 */
	protected boolean mobi = true;

	/**
	 * funkcni promena, viz public ScriptType getScriptType()
	 */
	private ScriptJavaCall.ScriptType scriptType = null;

	public ScriptJavaCall.ScriptType getScriptType() {
		return scriptType;
	}

	private enum ScriptType {
		UNC, BEFORE, AFTER
	}

	/**
	 * konstruktor
	 * @param screen
	 * @param quest
	 */
	public ScriptJavaCall(ScreenForm screen, AbstractQuest quest) {
		this.screen = screen;
		this.quest = quest;
		this.isAnswerImpl = new IsAnswerImpl(this);
		this.orderImpl = new OrderImpl(this);
	}

	public ScreenForm getScreen() {
		return screen;
	}

	public AbstractQuest getQuest() {
		return quest;
	}

	public String getString(int resId) {
		return getScreen().getProjectActivity().getString(resId);
	}

	protected MDQuestion getQuestForInnerId(String innerId) throws ScriptRunException {
		try {
			// Any lookup failure, not only a missing id, becomes a ScriptRunException with the
			// original message.
			return getScreen().getMidlet().getQuestForInnerId(innerId);
		} catch (Exception e) {
			DebugMessage.println(e);
			throw new ScriptRunException(e.getMessage());
		}
	}

	public ProjectActivity getProjectActivity() {
		return getScreen().getProjectActivity();
	}

	/**
	 * @param projectId id projektu nebo null (aktualni)
	 * @return targetStorage pro cteni dat
	 */
	public TargetStorage getTargetStorage(String projectId) throws RemoteException {
		if (projectId == null) {
			projectId = getProjectActivity().getProjectId(); // aktualni projekt
		}
		return new TargetStorage(getProjectActivity(), projectId, true); //writeable
	}

	public void executeScriptUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		this.scriptType = ScriptType.UNC;
		executeUncond();
	}

	protected abstract void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException;

	public void executeScriptBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// The phase is recorded before the body runs, because isAfter() decides inside the go and
		// break helpers whether the current screen gets flagged.
		this.scriptType = ScriptType.BEFORE;
		executeBefore();
		// This runs only when executeBefore returns normally; a jump or break thrown from the
		// script skips it. Its own failures are logged and do not stop the screen.
		try {
			orderImpl.finalizeOrder();
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	protected abstract void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException;

	public void executeScriptAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		this.scriptType = ScriptType.AFTER;
		executeAfter();
	}

	protected abstract void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException;

	public boolean isAfter() {
		return this.getScriptType() == ScriptType.AFTER;
	}

	/**
	 * Pokud nelze provest prevod tak vraci 0
	 * 
	 * @param intStr String, ktery obsahuje reprezentaci integeru
	 * @return naparsovane cislo
	 */
	public int ni(String intStr) {
		try {
			// The text matched by the pattern is parsed. Text without digits gives 0, and so do
			// digits beyond int range, because parseInt throws for them.
			RE ree = new RE("-?\\d+");
			if (ree.match(intStr)) {
				intStr = ree.getParen(0);
			} else {
				return 0;
			}
			return Integer.parseInt(intStr);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Pokud nelze provest prevod tak vraci 0
	 * 
	 * @param doubleStr String, ktery obsahuje reprezentaci double cisla
	 * @return naparsovane cislo
	 */
	public double nd(String doubleStr) {
		try {
			// A decimal comma is accepted, so "1,5" is read as 1.5.
			doubleStr = doubleStr.replace(',', '.');
			RE ree = new RE("-?\\d+(\\.\\d+)?");
			if (ree.match(doubleStr)) {
				doubleStr = ree.getParen(0);
			} else {
				return 0;
			}
			return Double.parseDouble(doubleStr);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Pomocna metoda pro vyber prvku z pole, mimo rozsah vraci ""
	 * 
	 * @param arrij
	 * @param i
	 * @return
	 */
	public String a1(String[] arrij, int i) {
		try {
			return arrij[i];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return "";
		}
	}

	/**
	 * Nastaveni hodnoty v jednorozmernem poli (follows ECMA ommiting 0, i.e. array gets filled with empty strings
	 * 
	 * @param arrai
	 * @param i
	 * @param val
	 * @return
	 */
	public String[] seta1(String[] arrai, int i, String val) {
		// In range, the passed array is changed in place and returned. Out of range, a longer copy
		// is returned, so callers must always keep the returned array. Example: length 2 and i = 4
		// give length 5, with slots 2 and 3 set to "" and slot 4 to val.
		try {
			arrai[i] = val;
			return arrai;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			String[] new_arr = new String[i + 1];
			System.arraycopy(arrai, 0, new_arr, 0, arrai.length);
			for (int j = arrai.length; j < i; j++)
				new_arr[j] = "";
			new_arr[i] = val;
			return new_arr;
		}
	}

	public String[] seta1(String[] arrai, int i, int val) {
		return seta1(arrai, i, String.valueOf(val));
	}

	public String[] seta1(String[] arrai, int i, double val) {
		return seta1(arrai, i, String.valueOf(val));
	}

	public String[] seta1(String[] arrai, int i, boolean val) {
		return seta1(arrai, i, String.valueOf(val));
	}

	/**
	 * Pripojeni nove hodnoty na konec pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _adda(String[] arrai, int val) {
		return _adda(arrai, String.valueOf(val));
	}

	/**
	 * Pripojeni nove hodnoty na konec pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _adda(String[] arrai, double val) {
		return _adda(arrai, String.valueOf(val));
	}

	/**
	 * Pripojeni nove hodnoty na konec pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _adda(String[] arrai, boolean val) {
		return _adda(arrai, String.valueOf(val).toString());
	}

	/**
	 * pripojeni soucasti jednoho pole typu String na konec jineho pole
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _adda(String[] arrai, String[] val) {
		// A new array is returned, and neither input is changed.
		String[] new_arr = new String[arrai.length + val.length];
		for (int j = 0; j < arrai.length; j++) {
			new_arr[j] = arrai[j];
		}
		for (int j = 0; j < val.length; j++) {
			new_arr[arrai.length + j] = val[j];
		}
		return new_arr;
	}

	/**
	 * Pripojeni nove hodnoty na konec pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _adda(String[] arrai, String val) {
		String[] new_arr = new String[arrai.length + 1];
		for (int j = 0; j < arrai.length; j++)
			new_arr[j] = arrai[j];
		new_arr[arrai.length] = val;
		return new_arr;
	}

	/**
	 * Pripojeni nove hodnoty na konec pole typu String[]
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[][] _adda(String[][] arrai, String[] val) {
		String[][] new_arr = new String[arrai.length + 1][];
		for (int j = 0; j < arrai.length; j++)
			new_arr[j] = arrai[j];
		new_arr[arrai.length] = val;
		return new_arr;
	}

	/**
	 * pripojeni soucasti jednoho pole typu String[] na konec jineho pole
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[][] _adda(String[][] arrai, String[][] val) {
		String[][] new_arr = new String[arrai.length + val.length][];
		for (int j = 0; j < arrai.length; j++) {
			new_arr[j] = arrai[j];
		}
		for (int j = 0; j < val.length; j++) {
			new_arr[arrai.length + j] = val[j];
		}
		return new_arr;
	}

	/**
	 * Odstraneni hodnoty z pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _rema(String[] arrai, int val) {
		// String.valueOf is used for the number, so a double 3 looks for "3.0" and does not remove
		// "3". The same formatting applies in _adda, seta1 and arrFind.
		return _rema(arrai, String.valueOf(val));
	}

	/**
	 * Odstraneni hodnoty z pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _rema(String[] arrai, double val) {
		return _rema(arrai, String.valueOf(val));
	}

	/**
	 * Odstraneni hodnoty z pole typu String
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _rema(String[] arrai, boolean val) {
		return _rema(arrai, String.valueOf(val));
	}

	/**
	 * Odstraneni promnenne z pole
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _rema(String[] arrai, String[] val) {
		ArrayList<String> process = new ArrayList<String>(Arrays.asList(arrai));
		ArrayList<String> vals = new ArrayList<String>(Arrays.asList(val));
		// removeAll drops every occurrence of each listed value, matched case-sensitively.
		process.removeAll(vals);
		String[] result = new String[process.size()];
		result = process.toArray(result);
		return result;
	}

	/**
	 * Odstraneni promnenne z pole
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[] _rema(String[] arrai, String val) {
		ArrayList<String> process = new ArrayList<String>(Arrays.asList(arrai));
		// remove(Object) drops only the first occurrence, matched case-sensitively: "a","b","a"
		// minus "a" gives "b","a".
		process.remove(val);
		String result[] = new String[process.size()];
		result = process.toArray(result);
		return result;
	}

	/**
	 * Odstraneni promnenne z pole
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public String[][] _rema(String[][] arrai, String[] val) {
		ArrayList<String[]> process = new ArrayList<String[]>(Arrays.asList(arrai));
		// Arrays compare by identity here, so only the very row instance passed in is removed. A
		// different array with equal contents leaves the result equal to the input.
		process.remove(val);
		String[][] res = new String[0][];
		res = process.toArray(res);
		return res;
	}

	/**
	 * Hledani indexu promnenne v poli
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public int arrFind(Object arrai, double val) throws ScriptRunException {
		return arrFind(arrai, String.valueOf(val));
	}

	/**
	 * Hledani indexu promnenne v poli
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public int arrFind(Object arrai, int val) throws ScriptRunException {
		return arrFind(arrai, String.valueOf(val));
	}

	/**
	 * Hledani indexu promnenne v poli
	 * 
	 * @param arrai
	 * @param val
	 * @return
	 */
	public int arrFind(Object arrai, String val) throws ScriptRunException {
		// Only flat arrays are searched. A two-dimensional array is refused before the cast.
		if (!arrai.getClass().isArray())
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrFind1"));
		if (arrai instanceof String[][])
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrFind2"));
		String[] arrrai = (String[]) arrai;
		for (int i = 0; i < arrrai.length; i++) {
			// Comparison ignores case, and the first match wins. The result is -1 when nothing
			// matches.
			if (arrrai[i].equalsIgnoreCase(val))
				return i;
		}
		return -1;
	}

	/**
	 * Sortovani pole typu String[][]
	 * 
	 * @param arrai
	 * @param type 1 - ascending, jinak descending
	 * @return
	 */
	public String[][] arrSort2(Object arrai, int type) throws ScriptRunException {
		if (!arrai.getClass().isArray())
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort1"));
		if (arrai instanceof String[])
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort2"));
		if (!(arrai instanceof String[][]))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort3"));
		String[][] arrrai = (String[][]) arrai;
		ArrSortImpl<String[][]> asi = new ArrSortImpl<String[][]>();
		return asi.sort(arrrai, type == 1);
	}

	/**
	 * Sortovani pole typu String
	 * 
	 * @param arrai
	 * @param type 1 - ascending, jinak descending
	 * @return
	 */
	public String[] arrSort(Object arrai, int type) throws ScriptRunException {
		if (!arrai.getClass().isArray())
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort1"));
		if (arrai instanceof String[][])
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort4"));
		String[] arrrai = (String[]) arrai;
		ArrSortImpl<String[]> asi = new ArrSortImpl<String[]>();
		return asi.sort(arrrai, type == 1);
	}

	/**
	 * Sortovani pole typu String[][]
	 * 
	 * @param arrrai
	 * @param type 1 - ascending, jinak descending
	 * @return
	 */
	public String[][] arrSort(String[][] arrrai, int type) throws ScriptRunException {
		ArrSortImpl<String[][]> asi = new ArrSortImpl<String[][]>();
		return asi.sort(arrrai, type == 1);
	}

	/**
	 * @param arrrai
	 * @param i
	 * @return String[] str[i], mimo rozsah prazdne pole
	 */
	public String[] a2(String[][] arrrai, int i) {
		try {
			return arrrai[i];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return new String[0];
		}
	}

	/**
	 * Ve dvourozmernem poli nastavi radek i na hodnotu val. Pokud je i >= arrrai.length, tak se pole rozsiri a
	 * mezery se vyplni prazdnymi poli.
	 * 
	 * @param arrrai
	 * @param i radek
	 * @param j sloupec nebo -1; pokud neni -1 a radek existuje, vyhodi se vyjimka
	 * @param val
	 * @return dvourozmerne pole
	 */
	public String[][] seta2(String[][] arrrai, int i, int j, String[] val) throws ScriptRunException {
		String[][] new_arr;
		// An index past the end grows the array to i + 1 rows and fills the gap rows with empty
		// arrays. The row at i itself stays null, so the j check below passes for it. Otherwise
		// the passed array itself is modified and returned.
		if (i >= arrrai.length) {
			new_arr = new String[i + 1][];
			System.arraycopy(arrrai, 0, new_arr, 0, arrrai.length);
			for (int a = arrrai.length; a < i; a++)
				new_arr[a] = new String[0];
		} else
			new_arr = arrrai;
		// A column index other than -1 is refused when the row already exists.
		if (j != -1 && new_arr[i] != null)
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.set"));
		new_arr[i] = val;
		return new_arr;
	}

	/**
	 * Ve dvourozmernem poli nastavi radek i a sloupec j na hodnotu val. Pokud je i >= arrrai.length, tak se pole
	 * rozsiri a mezery se vyplni prazdnymi poli.
	 * 
	 * @param arrrai
	 * @param i radek
	 * @param j sloupec, nebo -1 => radek se nahradi jednoprvkovym polem
	 * @param val
	 * @return dvourozmerne pole
	 */
	public String[][] seta2(String[][] arrrai, int i, int j, String val) {
		String[][] new_arr;
		if (i >= arrrai.length) {
			new_arr = new String[i + 1][];
			System.arraycopy(arrrai, 0, new_arr, 0, arrrai.length);
			for (int a = arrrai.length; a < i; a++)
				new_arr[a] = new String[0];
		} else
			new_arr = arrrai;
		String[] str;
		// A j of -1, or a row not yet present, replaces the row with a one-element array holding
		// val. Otherwise the cell is set through seta1, and the row may grow.
		if (j == -1 || new_arr[i] == null) {
			str = new String[1];
			str[0] = val;
		} else {
			str = new_arr[i];
			str = seta1(str, j, val);
		}
		new_arr[i] = str;
		return new_arr;
	}

	/**
	 * @see seta2(String[][], int, int, String)
	 * @param arrrai
	 * @param i
	 * @param j
	 * @param val
	 * @return
	 */
	public String[][] seta2(String[][] arrrai, int i, int j, int val) {
		return seta2(arrrai, i, j, String.valueOf(val));
	}

	/**
	 * @see seta2(String[][], int, int, String)
	 * @param arrrai
	 * @param i
	 * @param j
	 * @param val
	 * @return
	 */
	public String[][] seta2(String[][] arrrai, int i, int j, double val) {
		return seta2(arrrai, i, j, String.valueOf(val));
	}

	/**
	 * Neni implementovano
	 * 
	 * @param mail
	 * @param message
	 */
	public void sendMail(String mail, String message) throws ScriptRunException {
		throw new NotImplementedException("sendMail");
	}

	/**
	 * @see ran(int max)
	 * 
	 * @param max
	 * @return nahodne cislo
	 */
	public int ran(String max) {
		// Text that ni() cannot parse gives a limit of 0.
		return ran(ni(max));
	}

	/**
	 * Vrati pseudonahodne cislo
	 * 
	 * @param max
	 * @return
	 */
	public int ran(int max) {
		return Utils.random(max);
	}

	/**
	 * nahodne usporada pole typu String
	 * 
	 * @param arrai
	 * @return
	 */
	public String[] ran(String[] arrai) {
		ArrayList<String> res = new ArrayList<String>();
		ArrayList<String> clonened = new ArrayList<String>(Arrays.asList(arrai));
		// Items are drawn one by one from a copy, so the input stays unchanged and every item
		// appears exactly once in the result.
		while (clonened.size() > 0) {
			res.add(clonened.remove(Utils.random(clonened.size() - 1)));
		}
		String[] arr = new String[res.size()];
		arr = res.toArray(arr);
		return arr;
	}

	/**
	 * nahodne usporada pole typu String[][]
	 * 
	 * @param arrai
	 * @return
	 */
	public String[][] ran(String[][] arrai) {
		return ran2(arrai);
	}

	/**
	 * nahodne usporada pole typu String[][]
	 * 
	 * @param arrai
	 * @return
	 */
	public String[][] ran2(String[][] arrai) {
		ArrayList<String[]> res = new ArrayList<String[]>();
		ArrayList<String[]> clonened = new ArrayList<String[]>(Arrays.asList(arrai));
		while (clonened.size() > 0) {
			res.add(clonened.remove(Utils.random(clonened.size() - 1)));
		}
		String[][] arr = new String[res.size()][];
		arr = res.toArray(arr);
		return arr;
	}

	/**
	 * Vraci cislo zaokrouhlene na cele cislo
	 * 
	 * @param x - cislo k zaokrouhleni
	 * @return (int) Math.round(x)
	 */
	public int round(double x) {
		// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(x);
	}

	/**
	 * Vraci cislo zaokrouhlene na dany pocet desetinnych mist
	 * 
	 * @param x number to round
	 * @param precision numer of figures after comma
	 * @return rounded number
	 */
	public double round(double x, int precision) {
		// Example: x = 1.2345 with precision 2 gives a power of 100, 123.45 rounds to 123, and the
		// result is 1.23.
		double power = (int) Math.pow(10, precision);
		x *= power;
		x = Math.round(x);
		x /= power;
		return x;
	}

	/**
	 * Vraci hodnotu kvoty projektu
	 * 
	 * @param q
	 * @param id
	 * @return
	 * @throws ScriptRunException
	 */
	public String[][] quota(String q, String id) throws ScriptRunException {
		if (q == null) {
			q = quest.getQuestion().getInnerId();
		}
		// Every q<digits> in the text counts, so "q1,q12" asks for the quota over both questions.
		// A null argument has already been replaced by the current question.
		ArrayList<String> ar_q = questIdsToVector(q);
		ArrayList<String> ar_qid = new ArrayList<String>();
		for (String anAr_q : ar_q) {
			ar_qid.add(getQuestForInnerId(anAr_q).getQuestId());
		}
		MDQuota quota;
		try {
			quota = getScreen().getMidlet().getQuota(ar_qid.toArray(new String[0]));
		} catch (IllegalArgumentException e) { // no quota found for questions
			throw new ScriptRunException("Quota not found for questions " + ar_q);
		}
		// Rows are the fields indexed by the constants target to filter, and columns are the
		// cells. A quota with 3 cells gives a 7 x 3 array, where ret[remain][2] is the remain
		// count of the third cell. Adding a field needs both a new constant and a larger first
		// dimension.
		String[][] ret = new String[7][quota.getCellsCount()]; // first dim is number of values per cell
		String[] value;
		for (int j = 0; j < quota.getCellsCount(); j++) {
			MDQuotaCell quota_cell = quota.getCell(j);
			value = ret[target];
			value[j] = String.valueOf(quota_cell.getTarget());
			value = ret[completed];
			value[j] = String.valueOf(quota_cell.getCompleted());
			value = ret[progress];
			value[j] = String.valueOf(quota_cell.getProgress());
			value = ret[interrupted];
			value[j] = String.valueOf(quota_cell.getInterrupted());
			value = ret[appointment];
			value[j] = String.valueOf(quota_cell.getAppointment());
			value = ret[remain];
			value[j] = String.valueOf(quota_cell.getRemain(quota));
			value = ret[filter];
			value[j] = String.valueOf(quota_cell.getFilter());
		}
		return ret;
	}

	/**
	 * Hleda v parametru idcka otazek "q\\d+" a vlozi je do pole
	 */
	private ArrayList<String> questIdsToVector(String p) {
		RE re = new RE("q\\d+");
		ArrayList<String> ret = new ArrayList<String>();
		if (p == null) return ret;
		int q = 0;
		while (re.match(p, q)) {
			ret.add(re.getParen(0));
			q = re.getParenEnd(0);
		}
		return ret;
	}

	/**
	 *
	 * @param exclId
	 * @param name
	 */
	public void excl(int exclId, String name) throws ScriptRunException {
		excl(String.valueOf(exclId), name);
	}

	/**
	 * Nedela nic
	 */
	public void excl(String exclId, String name) throws ScriptRunException {
	}

	/**
	 * Vrati true, pokud se na danou otazku (nebo jeji odpovedi / subotazky) neptame
	 *
	 * @param other
	 * @param innerId
	 * @return
	 */

	public boolean skipped(String[] other, String innerId) throws ScriptRunException {
		DebugMessage.println("(" + arrToStr(other) + ", " + innerId + ");", DebugMessage.MESSAGE);
		// A null inner id means the current question. Ids containing L0 are first resolved against
		// the current loop element.
		String q = innerIdLoopFix(innerId != null ? innerId : quest.getQuestion().getInnerId());
		MDQuestion quest = getScreen().getMidlet().getQuestForInnerId(q);
		MDItem screen = getScreen().getMidlet().getScreenForInnerId(q);
		if (other.length == 0) { //tato varianta neresi subquestky
			return !SkipAskImpl.askQuestion(screen, quest);
		}
		// If the question itself is not asked, all its answers and subquestions count as skipped.
		if (!SkipAskImpl.askQuestion(screen, quest))
			return true;
		boolean res = true;
		// A single entry of the form L<digits> tests a label instead of answers or subquestions.
		if (other.length == 1) {
			if (new RE("^L(\\d+)$", RE.MATCH_CASEINDEPENDENT).match(other[0])) {
				return !SkipAskImpl.askLabel(screen, other[0]);
			}
		}
		// Each entry is a prefix letter and a number: "i3" is answer 3 and "s2" is subquestion 2.
		// The result is true only when every listed item is skipped. An entry with another prefix,
		// or with a tail that is not a number, is logged and leaves the result unchanged.
		for (int i = 0; i < other.length; i++) {
			try {
				Integer num = Integer.valueOf(other[i].substring(1));
				if (other[i].startsWith("i")) {
					res &= !SkipAskImpl.askAnswer(screen, quest, num);
				}
				if (other[i].startsWith("s")) {
					res &= !SkipAskImpl.askSubQuest(screen, quest, num);
				}
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
		return res;
	}

	/**
	 * Vrati true, pokud se na danou otazku (nebo jeji odpovedi / subotazky) ptame
	 *
	 * @param other
	 * @param innerId
	 * @return
	 */
	public boolean asked(String[] other, String innerId) throws ScriptRunException {
		DebugMessage.println("(" + arrToStr(other) + ", " + innerId + ");", DebugMessage.MESSAGE);
		String q = innerIdLoopFix(innerId != null ? innerId : quest.getQuestion().getInnerId());
		MDQuestion quest = getScreen().getMidlet().getQuestForInnerId(q);
		MDItem screen = getScreen().getMidlet().getScreenForInnerId(q);
		if (other.length == 0) {
			return SkipAskImpl.askQuestion(screen, quest);
		}
		if (!SkipAskImpl.askQuestion(screen, quest))
			return false;
		boolean res = false;
		if (other.length == 1) {
			if (new RE("^L(\\d+)$", RE.MATCH_CASEINDEPENDENT).match(other[0])) {
				return SkipAskImpl.askLabel(screen, other[0]);
			}
		}
		// Here one asked item is enough for true. Entries that cannot be parsed are logged and
		// ignored.
		for (int i = 0; i < other.length; i++) {
			try {
				Integer num = Integer.valueOf(other[i].substring(1));
				if (other[i].startsWith("i")) {
					res |= SkipAskImpl.askAnswer(screen, quest, num);
				}
				if (other[i].startsWith("s")) {
					res |= SkipAskImpl.askSubQuest(screen, quest, num);
				}
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
		return res;
	}

	/**
	 * Nastavi na otazce (nebo jejich odpovedich / subotazkach) priznak, ze se na ne nemame ptat.
	 * 
	 * @param other
	 * @param innerId
	 */
	public void skip(String[] other, String innerId) throws ScriptRunException {
		MDQuestion quest = getQuestForInnerId(innerIdLoopFix(innerId != null ? innerId : getQuest().getCtrlId()));
		MDItem screen = getScreen().getProjectActivity().getScreenForQuestId(quest.getQuestId());
		// A single label entry flags the label alone, without the question id.
		if (other.length == 1) {
			if (new RE("^L(\\d+)$", RE.MATCH_CASEINDEPENDENT).match(other[0])) {
				SkipAskImpl.setAsk(screen, "ask", "!" + other[0].toLowerCase());
				return;
			}
		}
		// The "!" prefix marks a key as not asked. The key is the question id alone, or the
		// question id followed by each entry, such as the id plus "i3".
		if (other.length == 0)
			SkipAskImpl.setAsk(screen, "ask", "!" + quest.getQuestId());
		else {
			for (int i = 0; i < other.length; i++) {
				SkipAskImpl.setAsk(screen, "ask", "!" + quest.getQuestId() + other[i]);
			}
		}
	}

	/**
	 * Nastavi na otazce (nebo jejich odpovedich / subotazkach) priznak, ze se na ne mame ptat.
	 * 
	 * @param other
	 * @param innerId
	 */
	public void ask(String[] other, String innerId) throws ScriptRunException {
		MDQuestion quest = getQuestForInnerId(innerIdLoopFix(innerId != null ? innerId : getQuest().getCtrlId()));
		MDItem screen = getScreen().getProjectActivity().getScreenForQuestId(quest.getQuestId());
		if (other.length == 1) {
			if (new RE("^L(\\d+)$", RE.MATCH_CASEINDEPENDENT).match(other[0])) {
				SkipAskImpl.setAsk(screen, "ask", other[0].toLowerCase());
				return;
			}
		}
		// Uses the same keys as skip(), without the "!" prefix.
		if (other.length == 0)
			SkipAskImpl.setAsk(screen, "ask", quest.getQuestId());
		else {
			for (String otherItem : other) {
				SkipAskImpl.setAsk(screen, "ask", quest.getQuestId() + otherItem);
			}
		}
	}

	/**
	 * Prejde na pozadovanou question
	 * 
	 * @param q je innerid
	 */
	public void goToTest(String q) throws ScriptRunException, ScriptGoException {
		DebugMessage.println("(" + q + ");", DebugMessage.MESSAGE);
		q = innerIdLoopFix(q);
		MDItem screen = getScreen().getMidlet().getScreenForInnerId(q);
		if (screen == null) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfound", q));
		}
		// If the folder yields no screen in the current order, the midlet's general next-screen
		// lookup is tried.
		if (screen instanceof MDFolder) { // je to folder, vezmem prvni screen ve folderu
			MDItem folder = screen;
			screen = ((MDFolder) screen).getNextPrevScreen(null, true, getScreen().getMidlet().getOrder());
			if (screen == null) {
				screen = getScreen().getMidlet().getNextPrevScreen(folder, true);
			}
		}
		if (screen == null) throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfound", q));
		// Outside the after phase, the questions on the screen being left are flagged as not
		// asked. The jump is signalled by the exception, which carries the target screen and the
		// requested id.
		if (!isAfter()) skipCurrScreen();
		throw new ScriptGoException(screen.getInnerId(), q);
	}

	/**
	 * @see goToApp(String)
	 */
	public void goToApp() throws ScriptBreakException, NotImplementedException {
		goToApp(null);
	}

	/**
	 * Neni implementovano
	 * 
	 * @param text
	 */
	public void goToApp(String text) throws ScriptBreakException, NotImplementedException {
		DebugMessage.println("(" + text + ");", DebugMessage.MESSAGE);
		throw new NotImplementedException("goToApp");
	}

	/**
	 * Neni implementovano
	 */
	public void goToNSW() throws ScriptBreakException, NotImplementedException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		throw new NotImplementedException("goToNSW");
	}

	/**
	 * Skonci dotaznik se statusem I
	 */
	public void goStop() throws ScriptBreakException {
		goStop(null);
	}

	/**
	 * skonci dotaznik a docasne pozastavi rozhovor. Pokud text == null nebo je prazdny pak status I, jinak
	 * prvni char textu
	 * 
	 * @param stop status
	 */
	public void goStop(String stop) throws ScriptBreakException {
		DebugMessage.println("(" + stop + ");", DebugMessage.MESSAGE);
		String text = getString(R.string.int_ineffective);
		if (getProjectActivity().isStandalone()) {
			text = getString(R.string.int_ineffectiveKiosk);
		}
		// The status defaults to I. A non-empty argument supplies its first character, so "Xyz"
		// gives 'X', and that status's description replaces the text when it is defined. An
		// unknown status keeps the default text.
		char status = 'I';
		if (stop != null && stop.length() > 0) {
			status = stop.charAt(0);
			IMSIntStatus st = IMSIntStatus.findStatus(IMSXmlStatusDef.getStatuses(getScreen().getProjectActivity()), status);
			if (st != null) text = st.getDesc(getScreen().getProjectActivity());
		}
		if (!isAfter()) skipCurrScreen();
		throw new ScriptBreakException(text, status);
	}

	/**
	 * Skonci rozhovor s quota statusem
	 * 
	 * @throws ScriptBreakException
	 */
	public void goQuota() throws ScriptBreakException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		throw new ScriptBreakException(getString(R.string.int_quota), 'Q');
	}

	/**
	 * Skonci rozhovor s refuse statusem
	 * 
	 * @throws ScriptBreakException
	 */
	public void goRefuse() throws ScriptBreakException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		throw new ScriptBreakException(getString(R.string.int_refuse), 'R');
	}

	/**
	 * Skonci rozhovor s effective statusem
	 * 
	 * @throws ScriptBreakException
	 */
	public void goToEnd() throws ScriptBreakException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		if (getProjectActivity().isStandalone())
			throw new ScriptBreakException(getString(R.string.int_effectiveKiosk), 'E');
		else throw new ScriptBreakException(getString(R.string.int_effective), 'E');
	}

	/**
	 * Clonuje rozhovor na druhy respondent(y)
	 * 
	 * @throws ScriptBreakException
	 */
	public void goClone(String[][] rowToClone) throws ScriptBreakException {
		goClone(rowToClone, String.valueOf('E'));
	}

	/**
	 * Clonuje rozhovor na druhy respondent(y)
	 * 
	 * @throws ScriptBreakException
	 */
	public void goClone(String[][] rowToClone, String status) throws ScriptBreakException {
		DebugMessage.println("clone " + status, DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		// A null or empty status falls back to 'E'.
		if (Utils.isNotEmpty(status)) {
			throw new ScriptCloneException(getString(R.string.int_effective), status.charAt(0), rowToClone);
		} else {
			throw new ScriptCloneException(getString(R.string.int_effective), 'E', rowToClone);
		}
	}

	/**
	 * Neni implementovano
	 * 
	 * @throws ScriptBreakException
	 */
	public void goBusy() throws ScriptBreakException, NotImplementedException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		throw new NotImplementedException("goBusy");
	}

	/**
	 * Neni implementovano
	 * 
	 * @throws ScriptBreakException
	 */
	public void goNoAns() throws ScriptBreakException, NotImplementedException {
		DebugMessage.println("();", DebugMessage.MESSAGE);
		if (!isAfter()) skipCurrScreen();
		throw new NotImplementedException("goNoAns");
	}

	/**
	 * Zjisti, jestli respondent odpovedel danou odpoved
	 * 
	 * @param other
	 * @param innerId
	 * @return
	 * @throws ScriptRunException
	 */
	public boolean isAns(String other, String innerId) throws ScriptRunException {
		return isAns(other, innerId, "=");
	}

	/**
	 * Zjisti, jestli respondent odpovedel danou odpoved, s danym typem porovnani
	 * 
	 * @param other
	 * @param innerId
	 * @param type
	 * @return
	 * @throws ScriptRunException
	 */
	public boolean isAns(String other, String innerId, String type) throws ScriptRunException {
		DebugMessage.println("(" + other + ", " + innerId + ");", DebugMessage.MESSAGE);
		innerId = innerIdLoopFix(innerId);
		return isAnswerImpl.f_isAnsForQuestions(other, innerId, type);
	}

	public boolean isAns(int other, String innerId, String type) throws ScriptRunException {
		return isAns(String.valueOf(other), innerId, type);
	}

	/**
	 * Nastavi odpoved na danou otazku na danou hodnotu
	 * 
	 * @param arow Hodnota odpovedi
	 * @param innerId identifikace otazky
	 * @throws ScriptRunException
	 */
	public void set(String[] arow, String innerId) throws ScriptRunException {
		DebugMessage.println("(" + arrToStr(arow) + ", " + innerId + ");", DebugMessage.MESSAGE);
		innerId = innerIdLoopFix(innerId != null ? innerId : quest.getCtrlId());
		// Example: "L2q5s3" gives question "L2q5" in group 1 and subquestion "3" in group 4.
		// Without an s part, group 4 is null.
		RE re = new RE("^((L\\d+)*q\\d+)(s(\\d+))?", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(innerId)) {
			throw new ScriptRunException("Invalid question '" + innerId + "' !");
		}
		String q = re.getParen(1);
		String sq = re.getParen(4);
		// Only items on the current screen are updated. A question not shown here is left
		// unchanged, and no error is raised.
		for (int i = 0; i < screen.getItems().length; i++) {
			AbstractItem item = screen.getItems()[i];
			if (item instanceof AbstractQuest) {
				AbstractQuest actualQuest = (AbstractQuest) item;
				if (actualQuest.getQuestion().getInnerId().equalsIgnoreCase(q)) {
					actualQuest.set(sq, arow);
				}
			}
		}
	}

	/**
	 * Vrati pocet odpovedi definovanych v metainformacich otazky
	 * 
	 * @param innerId
	 * @return
	 */
	public int getQuestSize(String innerId) throws ScriptRunException {
		DebugMessage.println("(" + innerId + ");", DebugMessage.MESSAGE);
		MDQuestion question = getQuestForInnerId(innerIdLoopFix(innerId));
		if (question != null) return question.getAnswersCount();
		return 0;
	}

	/**
	 * Vraci pocet odpovedi v aktualnich datech
	 * 
	 * @param innerId
	 * @return
	 */
	public int getQuestLen(String innerId) throws ScriptRunException {
		DebugMessage.println("(" + innerId + ");", DebugMessage.MESSAGE);
		innerId = innerIdLoopFix(innerId);
		// This counts the answers given so far, whereas getQuestSize counts the answers defined
		// for the question.
		return isAnswerImpl.f_getAns(innerId).length;
	}

	/**
	 * Vyhodnoti vlastnost "aw" otazky
	 * 
	 * @param other ve tvaru otazka.aw
	 * @return
	 */
	public boolean getAW(String other) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		// The part before ".aw" is the question id, so "q3.aw" gives "q3". Anything else is
		// rejected.
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.aw$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		return isAnswerImpl.f_getAW(q);
	}

	/**
	 * Vyhodnoti vlastnost "nw" otazky
	 * 
	 * @param other ve tvaru otazka.nw
	 * @return
	 */
	public boolean getNW(String other) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.nw$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		return isAnswerImpl.f_getNW(q);
	}

	/**
	 * Neni implementovano
	 * 
	 * @param other ve tvaru otazka.nk
	 * @return
	 */
	public boolean getNK(String other) throws ScriptRunException {
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.nk$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		throw new NotImplementedException("getNK");
	}

	/**
	 * Vraci prvni odpoved otazky jako cislo
	 * 
	 * @param other ve tvaru otazka.val
	 * @return
	 */
	public double getQuestVal(String other) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.val$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		String[] answers = isAnswerImpl.f_getAns(q);
		// Only the first answer counts, read with nd(). No answer, or a non-numeric one, gives 0.
		if (answers.length > 0) return nd(answers[0]);
		return 0;
	}

	/**
	 * Vraci odpovedi na otazku
	 *
	 * @param other ve tvaru otazka.ans
	 * @param list nepouziva se
	 * @return
	 */
	public String[] getQuestAns(String other, boolean list) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.ans$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		return isAnswerImpl.f_getAns(q);
	}

	/**
	 * Vraci texty odpovedi na otazku
	 *
	 * @param other ve tvaru otazka.txt
	 * @param list nepouziva se
	 * @return
	 */
	public String[] getQuestTxt(String other, boolean list) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.txt$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		q = innerIdLoopFix(q);
		return isAnswerImpl.f_getTxt(q);
	}

	/**
	 * vraci typ dane otazky jako String
	 * 
	 * @param other ve tvaru otazka.type
	 * @return
	 * @throws ScriptRunException
	 */
	public String getQuestType(String other) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.type$", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String q = re.getParen(1);
		MDQuestion question = getQuestForInnerId(innerIdLoopFix(q));
		if (question != null) return String.valueOf(question.getQuestType());
		return "";
	}

	/**
	 * Neni implementovano
	 * @param questId
	 */
	public String getQuestTitle(String questId) throws ScriptRunException {
		throw new NotImplementedException("getQuestTitle");
	}

	/**
	 * Vraci text odpovedi s danym kodem
	 *
	 * @param other otazka (pripadne se subotazkou) a kod, napr. q1.2 nebo q1s1.2
	 * @return
	 */
	public String getTextForCode(String other) throws ScriptRunException {
		// Example: "q1s1.2" gives question "q1", subquestion "s1" and code "2". Unlike set(), at
		// most one L prefix is accepted.
		RE re = new RE("^((L\\d+)?q\\d+)(s\\d+)?\\.(\\d+)", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(other)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", other));
		}
		String pq = re.getParen(1);
		String sq = re.getParen(3);
		String val = re.getParen(4);
		pq = innerIdLoopFix(pq);
		return isAnswerImpl.getTxtForAns(pq + Utils.killNull(sq), val);
	}

	/**
	 * Ulozi hodnotu pod jmenem save do {@link GlobalsImpl}
	 *
	 * @param save
	 * @param value
	 */
	public void global(String save, double value) throws ScriptRunException {
		global(save, Double.valueOf(value));
	}

	/**
	 * Ulozi hodnotu pod jmenem save do {@link GlobalsImpl}
	 *
	 * @param save
	 * @param value
	 */
	public void global(String save, boolean value) throws ScriptRunException {
		global(save, Boolean.valueOf(value));
	}

	/**
	 * Ulozi hodnotu pod jmenem save do {@link GlobalsImpl}
	 *
	 * @param save
	 * @param value
	 */
	public void global(String save, int value) throws ScriptRunException {
		global(save, Integer.valueOf(value));
	}

	/**
	 * Ulozi hodnotu pod jmenem save do {@link GlobalsImpl}
	 *
	 * @param save
	 * @param value
	 */
	public void global(String save, Object value) throws ScriptRunException {
		// A null name or value is rejected before anything is stored.
		if (save == null || value == null) throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.global"));
		DebugMessage.println("(" + save + ", " + value + ");", DebugMessage.MESSAGE);
		try {
			// interview_progress is stored as a variable, and only an Integer value also
			// overwrites the entry in the initial globals.
			if (save.equalsIgnoreCase("interview_progress")) {
				GlobalsImpl.putVar(getScreen(), "interview_progress", value);
				if (value instanceof Integer) {
					GlobalsImpl.getInitGlobals().put("interview_progress", value);
				}
			} else {
				// Other names update the initial globals only when the key is already there. They
				// are then always stored under the current question's id.
				if (GlobalsImpl.getInitGlobals().containsKey(save)) GlobalsImpl.getInitGlobals().put(save, value);
				GlobalsImpl.putGlobal(getScreen(), quest.getQuestion().getQuestId(), save, value);
			}
		} catch (IllegalStateException e) {
			// State errors from GlobalsImpl surface as script run errors.
			throw new ScriptRunException(e.getMessage());
		}
	}

	/**
	 * Vraci internal progress
	 * 
	 * @return percentage
	 */
	private double calcIntProgress() {
		int maxSeq;
		int curSeq;
		try {
			maxSeq = getScreen().getProjectActivity().maxSequence;
			curSeq = getScreen().getScreen().sequence;
			// The order-aware sequence replaces the plain screen sequence when it can be computed,
			// and the plain value is kept if it cannot. Only a failure reading the base values
			// returns 0.
			try {
				Hashtable<String, String> order = getScreen().getProjectActivity().getOrder();
				curSeq = getScreen().getProjectActivity().getSequence(getScreen().getScreen(), order);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			return 0;
		}
		// This is the percentage of the current sequence within maxSequence: 3 of 12 gives 25.0.
		return ((double) curSeq * (double) 100) / (double) maxSeq;
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na boolean
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public boolean privBoolean(String other) throws ScriptRunException {
		// Lookup is keyed by the current screen id. A value of another type is rejected the same
		// way as a missing one.
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Boolean)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Boolean", other));
		}
		return ((Boolean) osave).booleanValue();
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na integer
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public int privInt(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Integer)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Integer", other));
		}
		return ((Integer) osave).intValue();
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na double
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public double privDouble(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Double)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Double", other));
		}
		return ((Double) osave).doubleValue();
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na date
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Date privDate(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Date)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Date", other));
		}
		return (Date) osave;
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na time
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Time privTime(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Time)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Time", other));
		}
		return (Time) osave;
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na timestamp
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Timestamp privTimestamp(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Timestamp)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Timestamp", other));
		}
		return (Timestamp) osave;
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Typove omezene na interval
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Interval privInterval(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (!(osave instanceof Interval)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Interval", other));
		}
		return (Interval) osave;
	}

	/**
	 * Metoda pro precteni promene z globalnich promenych. Promena musi existovat
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Object priv(String other) throws ScriptRunException {
		Object osave = GlobalsImpl.getVar(getScreen().getScreenId(), other);
		if (osave == null) {
			// Only a missing variable is rejected; a value of any type is returned as stored.
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "String", other));
		}
		return osave;
	}

	/**
	 * Vraci hodnotu public promene; interview_progress a contact_length se pocitaji
	 *
	 * @param other
	 * @return
	 */
	private Object getPub(String other) throws NotImplementedException {

		Object v = GlobalsImpl.getPub(other);

		// These two names are computed on every call and override whatever GlobalsImpl holds under
		// them. interview_progress comes back as a boxed int, so pubInt accepts it.
		if (other.equalsIgnoreCase("interview_progress")) {
			return (int) Math.round(calcIntProgress());
		} else if (other.equalsIgnoreCase("contact_length")) {
			try {
				return new Interval(getScreen().getMidlet().getInterviewView().getContactLength());
			} catch (Exception e) {
				DebugMessage.println(e);
				return new Interval();
			}
		} else {
			return v;
		}
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na boolean
	 * 
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public boolean pubBoolean(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (!(o instanceof Boolean)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Boolean", other));
		}
		return ((Boolean) o).booleanValue();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na integer
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public int pubInt(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (!(o instanceof Integer)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Integer", other));
		}
		return ((Integer) o).intValue();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na double
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public double pubDouble(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (!(o instanceof Double)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Double", other));
		}
		return ((Double) o).doubleValue();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na date
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Date pubDate(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (o instanceof Date) {
			return (Date) o;
		} else if (o != null) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Date", other));
		}
		// A missing value yields a new Date instead of an error. pubTime, pubTimestamp and
		// pubInterval behave the same, while pubBoolean, pubInt and pubDouble reject null.
		return new Date();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na time
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Time pubTime(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (o instanceof Time) {
			return (Time) o;
		} else if (o != null) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Time", other));
		}
		return new Time();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na timestamp
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Timestamp pubTimestamp(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (o instanceof Timestamp) {
			return (Timestamp) o;
		} else if (o != null) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Timestamp", other));
		}
		return new Timestamp();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na interval
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Interval pubInterval(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (o instanceof Interval) {
			return (Interval) o;
		} else if (o != null) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Interval", other));
		}
		return new Interval();
	}

	/**
	 * Metoda pro precteni promene z public promenych. Typove omezene na pole
	 *
	 * @param other viz 'global'
	 * @return
	 * @throws ScriptRunException
	 */
	public Object pubArr(String other) throws ScriptRunException {
		Object o = getPub(other);
		if (o != null && o.getClass().isArray()) {
			return o;
		} else {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Array", other));
		}
	}

	/**
	 * Vraci hodnotu public promene jako String, pokud neexistuje tak ""
	 *
	 * @param other
	 * @return
	 */
	public String pub(String other) throws ScriptRunException {
		DebugMessage.println("(" + other + ");", DebugMessage.MESSAGE);
		Object osave = getPub(other);
		if (osave == null) {
			return "";
		} else {
			return osave.toString();
		}
	}

	public void expvar(String other, double value) throws ScriptRunException {
		expvar(other, Double.valueOf(value));
	}

	public void expvar(String other, boolean value) throws ScriptRunException {
		expvar(other, Boolean.valueOf(value));
	}

	public void expvar(String other, int value) throws ScriptRunException {
		expvar(other, Integer.valueOf(value));
	}

	/**
	 * Ulozi promenou do {@link GlobalsImpl}
	 *
	 * @param other
	 * @param value
	 */
	public void expvar(String other, Object value) throws ScriptRunException {
		GlobalsImpl.putVar(getScreen(), other, value);
	}

	/**
	 * Nastavi poradi
	 *
	 * @param val
	 * @param type
	 */
	public void order(String[] val, String type) throws ScriptRunException {
		orderImpl.setOrder(val, type, quest);
	}

	/**
	 * Nahodne usporada odpovedi aktualni otazky, pro kazdy prvek pole
	 * 
	 * @param val
	 * @param type otazka
	 */
	public void rand(String[] val, String type) throws ScriptRunException {
		for (int i = 0; i < val.length; i++) {
			rand(val[i], type);
		}
	}

	/**
	 * Nahodne usporada odpovedi aktualni otazky
	 * 
	 * @param val
	 * @param type otazka, musi byt aktualni otazka
	 */
	public void rand(String val, String type) throws ScriptRunException {
		DebugMessage.println("(" + val + ", " + type + ");", DebugMessage.MESSAGE);
		// type must resolve to the current question, with null meaning the current one. Any other
		// question fails.
		if (!innerIdLoopFix(type != null ? type : quest.getQuestion().getInnerId()).equalsIgnoreCase(quest.getQuestion().getInnerId())) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.rand", quest.getQuestion().getInnerId()));
		}
		RandomImpl ri = new RandomImpl(this);
		ri.setRand(val, quest);
	}

	/**
	 * rotate()
	 *
	 * @param val
	 * @param type
	 */
	public void rotate(String[] val, String type) throws ScriptRunException {
		for (int i = 0; i < val.length; i++) {
			rotate(val[i], type);
		}
	}

	/**
	 * Neni implementovano
	 * 
	 * @param val
	 * @param type
	 */
	public void rotate(String val, String type) throws ScriptRunException {
		throw new NotImplementedException("rotate");
	}

	public void sort(String[] val, String type) throws ScriptRunException {
		for (int i = 0; i < val.length; i++) {
			sort(val[i], type);
		}
	}

	/**
	 * Seradi odpovedi aktualni otazky
	 * 
	 * @param val
	 * @param type otazka, musi byt aktualni otazka
	 */
	public void sort(String val, String type) throws ScriptRunException {
		DebugMessage.println("(" + val + ", " + type + ");", DebugMessage.MESSAGE);
		if (!innerIdLoopFix(type != null ? type : quest.getQuestion().getInnerId()).equalsIgnoreCase(quest.getQuestion().getInnerId())) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.rand", quest.getQuestion().getInnerId()));
		}
		SortImpl si = new SortImpl(this);
		si.setSort(val, quest);

	}

	/**
	 * Vyvola alert
	 *
	 * @param val
	 */
	public void alert(boolean val) {
		alert(String.valueOf(val));
	}

	public void alert(double val) {
		alert(String.valueOf(val));
	}

	public void alert(int val) {
		alert(String.valueOf(val));
	}

	public void alert(Object val) {
		if (val.getClass().isArray()) screen.getMidlet().alert(arrToStr(val));
		else screen.getMidlet().alert(String.valueOf(val));
	}

	/**
	 * Vyvola confirm
	 *
	 * @param val
	 * @return
	 */
	public boolean confirm(String val) {
		return screen.getMidlet().confirm(val);
	}

	/**
	 * Vyvola prompt
	 * 
	 * @param message
	 * @param defaultVal
	 * @return
	 */
	public String prompt(String message, String defaultVal) {
		return screen.getMidlet().prompt(message, defaultVal);
	}

	private String arrToStr(Object val) {
		// Nested arrays are wrapped in braces: {{"a","b"},{"c"}} prints as "{a, b}, {c}".
		Object[] arr = (Object[]) val;
		String ret = "";
		for (int i = 0; i < arr.length; i++) {
			Object o = arr[i];
			if (o.getClass().isArray()) ret += "{" + arrToStr(o) + "}";
			else ret += o.toString();
			if (i < (arr.length - 1)) ret += ", ";
		}
		return ret;
	}

	/**
	 * Nacte odpovedi otazky z CSV databaze
	 * 
	 * @param db
	 * @param query
	 * @param innerId otazka, nebo null pro aktualni
	 * @throws ScriptRunException
	 */
	public void loadAns(final String db, final String query, String innerId) throws ScriptRunException {

		DebugMessage.println("(" + db + ", " + query + ", " + innerId + ");", DebugMessage.MESSAGE);
		innerId = innerIdLoopFix(innerId != null ? innerId : quest.getQuestion().getInnerId());
		final AbstractQuest aq = getScreen().getItemForInnerId(innerId);
		if (aq == null || !(aq instanceof AbstractQuest)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.loadans1", innerId));
		}
		AbstractQuest quest = aq;
		// Only question types s, S, m and M can take loaded answers.
		if ("sSmM".indexOf(aq.getQuestion().getQuestType()) == -1) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.loadans2", aq.getQuestion().getInnerId()));
		}
		// Another question's answers load on a separate thread while that question shows its
		// loading state. The current question loads on the calling thread, so its errors reach the
		// script.
		if (!innerId.equalsIgnoreCase(this.quest.getQuestion().getInnerId())) { // jina nez aktualni otazka - nacita se na pozadi
			aq.loading(R.string.quest_loadingAns);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						new CSVDbImpl(db).loadans(query, ScriptJavaCall.this, aq.getQuestId());
					} catch (final ScriptRunException sre) {
						DebugMessage.println(sre.getMessage(), DebugMessage.ERROR);
						// The error alert is posted to the activity instead of being shown from
						// the loader thread.
						getScreen().getProjectActivity().post(new Runnable() {
							@Override
							public void run() {
								getScreen().getProjectActivity().alert(sre.getMessage());
							}
						});
					} finally {
						// reloadAnswers is posted in finally, so the loading state ends whether
						// loading worked or not.
						getScreen().getProjectActivity().post(new Runnable() {
							@Override
							public void run() {
								aq.reloadAnswers();
							}
						});
					}
				}
			};
			Thread th = new Thread(runnable, "loadAns");
			th.start();
		} else {
			new CSVDbImpl(db).loadans(query, this, aq.getQuestId());
		}
	}

	/**
	 * Nacte data z CSV databaze
	 *
	 * @param db
	 * @param query
	 * @throws ScriptRunException
	 */
	public String[][] loadDb(String db, String query) throws ScriptRunException {

		DebugMessage.println("(" + db + ", " + query + ");", DebugMessage.MESSAGE);

		return new CSVDbImpl(db).loaddb(query, this);
	}

	/**
	 * Neni implementovano
	 *
	 * @param name
	 * @throws ScriptRunException
	 */
	public void play(String name) throws ScriptRunException {
		throw new NotImplementedException("play");
	}

	/**
	 * Spusti nahravani
	 *
	 * @param name
	 * @throws ScriptBreakException
	 */
	public void rec(String name) throws ScriptBreakException {
		try {
			screen.getProjectActivity().startRec(name, quest.getQuestId());
		} catch (Exception e) {
			// A failure to start recording ends the script with status 'M'. A failure in stop() is
			// only a run error.
			throw new ScriptBreakException(e.getMessage(), 'M');
		}
	}

	/**
	 * Zastavi nahravani
	 *
	 * @throws ScriptRunException
	 */
	public void stop(String name) throws ScriptRunException {
		try {

			screen.getProjectActivity().stopRec(name, false);
		} catch (Exception e) {
			throw new ScriptRunException(e.getMessage());
		}
	}

	private String innerIdLoopFix(String innerId) {
		try {
			// Only ids containing L0, in any case, are rewritten against the current control's
			// loop position. Any failure, including a null id, is logged, and the id comes back
			// unchanged.
			if (innerId.toUpperCase().indexOf("L0") == -1) return innerId; //if we are not targeting actual loop element just return innerId
			return IsAnswerImpl.currentLoopFix(quest.getCtrlId(), innerId);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return innerId;
	}

	/**
	 * Break to the next screen in folder (or loop) or to the next parent folder (or loop) of the named element
	 * 
	 * @param innerId
	 * @throws ScriptRunException
	 * @throws ScriptGoException
	 */
	public void breakTo(String innerId) throws ScriptRunException, ScriptGoException, ScriptBreakException {
		DebugMessage.println("(" + innerId + ");", DebugMessage.MESSAGE);
		if (innerId != null) innerId = innerIdLoopFix(innerId);
		try {
			// The current screen's questions are flagged as not asked before the target is looked
			// up. A failed lookup therefore still leaves those flags set.
			if (!isAfter()) skipCurrScreen();
			String dbgScI = "null";
			if (innerId != null) {
				MDItem scr = getScreen().getScreen();
				// Climbs from the current screen through its parents until one has the given inner
				// id. Reaching a screen with no parent means the name is not an ancestor, and the
				// call fails.
				while (true) { // folder or loop
					if (scr.getParentId() == null) {
						scr = null;
						break;
					}
					scr = getScreen().getMidlet().getScreen(scr.getParentId());
					if (scr.getInnerId().equals(innerId)) break;
				}
				if (scr == null) throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF1", innerId, "break"));
				if (scr instanceof MDLoop) { // is a loop
					MDLoop mdLoop = (MDLoop) scr;
					DebugMessage.println("break for loop " + mdLoop.getInnerId(), DebugMessage.MESSAGE);
					MDLoopElem mdLoopElem;
					MDVirtItem actItem = (MDVirtItem) getScreen().getScreen();
					int actlevel = actItem.getLoopLevel();
					mdLoopElem = actItem.getLastLoop();
					DebugMessage.println("break for loop elem " + mdLoopElem.getId() + " " + mdLoopElem.sequence + " " + actlevel + " " + actItem.getLoopElem(actlevel), DebugMessage.MESSAGE);
					MDItem ni;
					// Steps forward from the current screen. It jumps to the first screen for
					// which mdLoop.isChildOf fails, or to the first screen that is not virtual.
					while (actItem != null) { // break from element to next element
						ni = getScreen().getMidlet().getNextPrevScreen(actItem, true);
						if (!mdLoop.isChildOf(ni)) {
							throw new ScriptGoException(ni.getInnerId(), ni.getQuestions().length != 0 ? ni.getQuestion(0).getInnerId() : null);
						}
						if (ni instanceof MDVirtItem) {
							actItem = (MDVirtItem) ni;
						} else {
							DebugMessage.println("This is the last loop elem in " + mdLoop.getInnerId(), DebugMessage.MESSAGE);
							throw new ScriptGoException(ni.getInnerId(), ni.getQuestions().length != 0 ? ni.getQuestion(0).getInnerId() : null);
						}
					}
					// never the case
					goToEnd();
					return;
				} else { // is a folder
					MDFolder folder = (MDFolder) scr;
					DebugMessage.println("break for folder " + folder.getInnerId(), DebugMessage.MESSAGE);
					MDItem ni;
					ni = getScreen().getMidlet().getNextPrevScreen(scr, true);
					if (ni != null) {
						dbgScI = ni.getInnerId();
					}
					DebugMessage.println("next after " + folder.getInnerId() + " " + dbgScI, DebugMessage.MESSAGE);
					if (ni != null) {
						throw new ScriptGoException(ni.getInnerId(), null);
					} else { // lets break to the end
						goToEnd();
						return;
					}
				}
			} else {
				// Without a name, the break applies to the nearest parent of the current screen,
				// which must exist.
				MDItem fi = getScreen().getScreen();
				if (fi.getParentId() == null) throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF1", innerId, "break"));
				fi = getScreen().getMidlet().getItem(fi.getParentId());
				DebugMessage.println("fi:" + fi.getClass().getCanonicalName() + " parent:" + getScreen().getScreen().getParentId());
				if (fi instanceof MDLoop) { // is a loop
					MDLoop mdLoop = (MDLoop) fi;
					DebugMessage.println("break for loop " + mdLoop.getId() + " " + mdLoop.getInnerId(), DebugMessage.MESSAGE);
					MDLoopElem mdLoopElem;
					MDVirtItem actItem = (MDVirtItem) getScreen().getScreen();
					String lastScId = actItem.getBase().getId();
					String lastParentBaseScId = actItem.getParentBaseId();
					int lastLoopLevel = actItem.getLoopLevel();
					mdLoopElem = actItem.getLastLoop();
					DebugMessage.println("break for loop elem " + mdLoopElem.getId() + " " + mdLoopElem.sequence + " " + lastLoopLevel + " " + actItem.getLoopElem(lastLoopLevel), DebugMessage.MESSAGE);
					MDItem ni;
					// Advances screen by screen while the element at the starting loop level is
					// missing or still has the same sequence as the element being left. For
					// example, leaving element 2 stops at the first screen whose element at that
					// level is 3.
					while (actItem.getLoopElem(lastLoopLevel) == null || actItem.getLoopElem(lastLoopLevel).sequence == mdLoopElem.sequence) { // break from element to next element
						ni = getScreen().getMidlet().getNextPrevScreen(actItem, true);
						// Reaching a screen that is not virtual means the loop has no further
						// element, so the jump goes to that screen.
						if (!(ni instanceof MDVirtItem)) {
							DebugMessage.println("This is the last loop elem in " + mdLoop.getInnerId(), DebugMessage.MESSAGE);
							throw new ScriptGoException(ni.getInnerId(), ni.getQuestions().length != 0 ? ni.getQuestion(0).getInnerId() : null);
						}
						actItem = (MDVirtItem) ni;
						DebugMessage.println("baseId " + lastScId + "<>" + actItem.getBase().getId() + ", level "
								+ lastLoopLevel + "<>" + actItem.getLoopLevel() + ", parent " + lastParentBaseScId
								+ "<>" + actItem.getParentBaseId());
						// A loop level below the starting one also ends the walk, even if the
						// element sequence has not changed.
						boolean finishedElem = actItem.getLoopLevel() < lastLoopLevel;
						if (finishedElem) break;
					}
					DebugMessage.println("next loop screen " + actItem.getInnerId(), DebugMessage.MESSAGE);
					throw new ScriptGoException(actItem.getInnerId(), actItem.getQuestions().length != 0 ? actItem.getQuestion(0).getInnerId() : null);
				} else { // is a folder
					MDFolder folder = (MDFolder) fi;
					DebugMessage.println("break for folder " + folder.getInnerId(), DebugMessage.MESSAGE);
					// A folder break jumps to the screen that follows the whole folder.
					MDItem ni = getScreen().getMidlet().getNextPrevScreen(fi, true);
					if (ni != null) {
						dbgScI = ni.getInnerId();
					}
					DebugMessage.println("next after " + folder.getInnerId() + " " + dbgScI, DebugMessage.MESSAGE);
					if (ni != null) {
						throw new ScriptGoException(ni.getInnerId(), null);
					} else { // lets break to the end
						goToEnd();
						return;
					}
				}
			}
		} catch (ScriptGoException | ScriptBreakException sge) {
			// The jump and the interview end (goToEnd) must pass through unchanged. Every other
			// failure becomes a ScriptRunException naming the target.
			throw sge;
		} catch (Exception e) {
			DebugMessage.println(e);
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfoundreason", innerId, e.getMessage()));
		}
	}

	/**
	 * Ziska metainformaci "size" o promene typu pole
	 * 
	 * @return velikost pole
	 * @throws ScriptRunException
	 */
	public int variableMetadataI(Object delegate, String memberId) throws ScriptRunException {
		// Only "size" on an array is supported.
		if (!memberId.equals("size") || !delegate.getClass().isArray()) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.mdi", memberId));
		}
		return vmdSizeDelegate(delegate);
	}

	/**
	 * Ziska metainformaci "min" nebo "max" o promene typu pole
	 * 
	 * @return minimum nebo maximum z ciselnych prvku
	 * @throws ScriptRunException
	 */
	public double variableMetadataD(Object delegate, String memberId) throws ScriptRunException {
		if ((!memberId.equals("min") && !memberId.equals("max")) || !delegate.getClass().isArray()) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.mdi", memberId));
		}
		return vmdBoundsDelegate(delegate, memberId);
	}

	private double vmdBoundsDelegate(Object o, String memberId) {
		// Elements are strings or one level of string arrays, and values that do not parse as
		// double are skipped. Example: {"3", {"7","x"}, "-1"} gives max 7 and min -1. With no
		// numbers at all, "max" gives -Double.MAX_VALUE and "min" gives Double.MAX_VALUE.
		Object[] ar = (Object[]) o;
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < ar.length; i++) {
			if (ar[i].getClass().isArray()) {
				String[] arr = (String[]) ar[i];
				for (int j = 0; j < arr.length; j++) {
					try {
						double val = Double.parseDouble(arr[j]);
						max = Math.max(val, max);
						min = Math.min(val, min);
					} catch (NumberFormatException e) {// lets ignore nfe
					}
				}
			} else {
				try {
					double val = Double.parseDouble((String) ar[i]);
					max = Math.max(val, max);
					min = Math.min(val, min);
				} catch (NumberFormatException e) {// lets ignore nfe;
				}
			}
		}
		if (memberId.equals("max")) {
			return max;
		} else {
			return min;
		}
	}

	/**
	 * Vraci velikost pole
	 */
	private int vmdSizeDelegate(Object o) {
		Object[] ar = (Object[]) o;
		return ar.length;
	}

	/**
	 * Include souboru neni implementovano
	 */

	public void _addInclude(String url) {
		DebugMessage.println("Include not implemented file=" + url, DebugMessage.MESSAGE);
		if (url.toLowerCase().endsWith(".js")) {
		} else if (url.toLowerCase().endsWith(".css")) {
		}
	}

	/**
	 * setText("idLabelu", "text")
	 * 
	 * @param idLabelu
	 * @param text
	 */
	public void setText(String idLabelu, int text) {
		setText(idLabelu, String.valueOf(text));
	}

	/**
	 * setText("idLabelu", "text")
	 * 
	 * @param idLabelu
	 * @param text
	 */
	public void setText(String idLabelu, String text) {
		DebugMessage.println("(" + idLabelu + "," + text + ");", DebugMessage.MESSAGE);
		for (int j = 0; j < getScreen().getItems().length; j++) {
			if (getScreen().getItems()[j] instanceof Label) {
				Label lab = (Label) getScreen().getItems()[j];
				// Every label with this id, compared without case, is updated. getText returns the
				// first match, or "" if none.
				if (lab.getCtrlId() != null && lab.getCtrlId().equalsIgnoreCase(idLabelu)) {
					lab.setText(text);
				}
			}
		}
	}

	/**
	 * getText("idLabelu")
	 *
	 * @param idLabelu
	 * @return
	 */
	public String getText(String idLabelu) {
		DebugMessage.println("(" + idLabelu + ");", DebugMessage.MESSAGE);
		for (int j = 0; j < getScreen().getItems().length; j++) {
			if (getScreen().getItems()[j] instanceof Label) {
				Label lab = (Label) getScreen().getItems()[j];
				if (lab.getCtrlId() != null && lab.getCtrlId().equalsIgnoreCase(idLabelu)) {
					return lab.getText();
				}
			}
		}
		return "";
	}

	/**
	 * Sets order on screens in a folder
	 * 
	 * @param qids
	 * @param fid
	 * @throws ScriptRunException
	 */
	public void setOrder(String[] qids, String fid) throws ScriptRunException {
		DebugMessage.println("(" + fid + ");", DebugMessage.MESSAGE);
		try {
			MDItem item = getScreen().getProjectActivity().getScreenForInnerId(fid);
			if (!(item instanceof MDFolder)) {
				throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4", fid, "order"));
			}
			MDFolder folder = (MDFolder) item;
			HashMap<String, MDItem> fscreens = new HashMap<String, MDItem>();
			for (int i = 0; i < folder.getItemsLen(); i++) {
				MDItem s = folder.getItem(i);
				fscreens.put(s.getInnerId(), s);
			}
			// the current screen must not lie inside the folder being ordered
			for (MDItem cs = getScreen().getScreen(); cs.getParentId() != null; cs = getScreen().getMidlet().getItem(cs.getParentId())) {
				if (cs.getParentId().equals(item.getId())) {
					throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notinfolder", fid));
				}
			}
			ArrayList<String> screenIds = new ArrayList<String>();
			ArrayList<String> elemIds = new ArrayList<String>();
			// Each entry is either the inner id of a screen in the folder or, for a loop, a loop
			// element sequence number. Screen ids are checked first, and anything else fails the
			// call.
			for (int i = 0; i < qids.length; i++) {
				MDItem s = fscreens.get(qids[i]);
				if (s == null) {
					if (Utils.StrToIntObj(qids[i]) != null && folder instanceof MDLoop) {
						int seq = Utils.StrToIntObj(qids[i]).intValue();
						MDLoop loop = (MDLoop) item;
						MDLoopElem el = null;
						for (int j = 0; j < loop.getLoopCount(); j++) {
							if (loop.getLoopElements()[j].sequence == seq) {
								el = loop.getLoopElements()[j];
								break;
							}
						}
						if (el != null) {
							elemIds.add(el.getId());
						} else {
							throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4", qids[i], "order"));
						}
					} else {
						throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notinfolder", qids[i]));
					}
				} else {
					screenIds.add(s.getId());
				}
			}
			// The order is stored under "SCREEN_<folder id>" and "ELEM_<folder id>", with ids
			// joined by ";". Entries "q3","q1" give the two screen ids in that order. An empty
			// list adds no key.
			Hashtable<String, String> orders = new Hashtable<String, String>();
			if (screenIds.size() > 0) {
				orders.put("SCREEN_" + item.getId(), Utils.arrayToStr(screenIds.toArray(new String[0]), ";"));
			}
			if (folder instanceof MDLoop) {
				if (elemIds.size() > 0) {
					orders.put("ELEM_" + item.getId(), Utils.arrayToStr(elemIds.toArray(new String[0]), ";"));
				}
			}
			getScreen().getProjectActivity().setOrder(orders);
		} catch (ScriptRunException sre) {
			throw sre;
		} catch (Exception e) {
			// Other failures are logged and swallowed. Because the order is written last, the
			// stored order then stays as it was.
			DebugMessage.println(e);
		}
	}

	/**
	 * Gets order of questions or loop elements in folder or loop folder
	 *
	 * @param qid
	 * @return array of innerids of questions or loop elements
	 * @throws ScriptRunException
	 */
	public String[] getOrder(String qid) throws ScriptRunException {
		DebugMessage.println("(" + qid + ");", DebugMessage.MESSAGE);
		// A subquestion suffix is dropped, so "q4s2" is read as "q4".
		RE re = new RE("^((L\\d+)?q\\d+)(s(\\d+))?", RE.MATCH_CASEINDEPENDENT);
		if (!re.match(qid)) {
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam", qid));
		}
		qid = re.getParen(1);
		qid = innerIdLoopFix(qid);
		try {
			ArrayList<String> qids = new ArrayList<String>();
			MDItem item = getScreen().getProjectActivity().getScreenForInnerId(qid);
			// For a loop, element sequences come first, followed by screen inner ids. Each part
			// appears only when an order was set for it, so a folder that was never ordered gives
			// an empty array.
			if (item instanceof MDLoop) { // loop folder
				MDLoop loop = (MDLoop) item;
				Hashtable orders = getScreen().getProjectActivity().getOrder(item.getId());
				if (orders.containsKey("ELEM_" + item.getId())) { // we want loop element
					MDLoopElem[] loopElems = loop.getElemsInOrder(orders);
					for (int i = 0; i < loopElems.length; i++) {
						qids.add(String.valueOf(loopElems[i].sequence));
					}
				}
			}
			if (!(item instanceof MDFolder)) {
				throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4", qid, "order"));
			}
			MDFolder folder = (MDFolder) item;
			Hashtable orders = getScreen().getProjectActivity().getOrder(item.getId());
			if (orders.containsKey("SCREEN_" + item.getId())) {
				for (Iterator itr = folder.getScreensInOrder(orders).iterator(); itr.hasNext();) {
					MDItem screen = (MDItem) itr.next();
					qids.add(screen.getInnerId());
				}
			}
			return qids.toArray(new String[0]);
		} catch (ScriptRunException sre) {
			throw sre;
		} catch (Exception e) {
			// Other failures are logged and give an empty array.
			DebugMessage.println(e);
		}
		return new String[0];
	}

	/**
	 * Just error message
	 *
	 * @param message
	 */
	public void error(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Just debug message
	 *
	 * @param message
	 */
	public void debug(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Just info message
	 *
	 * @param message
	 */
	public void info(String message) {
		Log.i(TAG, message);
	}

	private void skipCurrScreen() {
		try {
			// Flags every question on the current screen as not asked. Failures are only logged,
			// so the calling jump or break still proceeds.
			for (int i = 0; i < screen.getScreen().getQuestionsLen(); i++) {
				MDQuestion quest= screen.getScreen().getQuestion(i);
				SkipAskImpl.setAsk(screen.getScreen(), "ask", "!" + quest.getQuestId());
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	/**
	 * Shows button in interview view
	 * @param type button type
	 */
	public void showBtn(String type) {
		DebugMessage.println("(" + type + ");", DebugMessage.MESSAGE);
		getProjectActivity().getInterviewView().showButton(type, true);
		// Visibility is also stored as the string "true" under "show_<type>" for the current
		// question. hideBtn stores "false".
		GlobalsImpl.putGlobal(getScreen(), quest.getQuestion().getQuestId(), "show_" + type, "true");
	}

	/**
	 * Hides button in interview view
	 * @param type button type
	 */
	public void hideBtn(String type) {
		DebugMessage.println("(" + type + ");", DebugMessage.MESSAGE);
		getProjectActivity().getInterviewView().showButton(type, false);
		GlobalsImpl.putGlobal(getScreen(), quest.getQuestion().getQuestId(), "show_" + type, "false");
	}


	/**
	 * Returns CAPI version divided by 100
	 * @return CAPI version
	 */
	public double getAppVersion() {
	    Integer cadasVersion = getScreen().getProjectActivity().getCadasCapiVersion();

		// Example: a version of 512 gives 5.12.
		return ((double)cadasVersion) / 100.0;
	}
}
