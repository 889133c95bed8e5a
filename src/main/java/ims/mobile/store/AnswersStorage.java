/*
 * Keeps an interview's answers in memory, keyed by MDStoreKey (an interaction id plus an optional
 * sub id), and saves and loads them as tab-separated text lines. Reads decrypt only ".dats" and
 * ".resume" files, and writes encrypt only outside preview mode. A screen is stored as a "#screen"
 * header entry plus one "#<name>" entry per content value. move2Temp parks entries in a side
 * table, and get(key, true) and getSetScreen can bring them back. Attached files and recordings
 * are embedded between "binary/file BEGIN; size=..." and "binary/file END" lines, which readAll
 * hands to synchroBinary to unpack into the local files directory. Break times build up in their
 * own map and only join the answers through saveBreakTime.
 */
package ims.mobile.store;

import android.widget.Toast;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.StringUtils;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.files.FileContent;
import ims.mobile.main.InterviewView;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDSubQuest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The contact counter numbers screen visits: set(MDSetScreen) writes it as each "#screen"
 * response, and readAll sets it to one past the highest such response it reads.
 */
public class AnswersStorage {
	// Key for the encrypted answer files
	private static final String ARCHIVE_KEY = "ARCHIVE_KEY_PLACEHOLDER";

	/**
	 * Insertion-ordered map from MDStoreKey to MDSetAnswer[]; its order is the order of the saved
	 * lines, and putting an existing key again keeps that key's original position.
	 */
	private LinkedHashMap answers = new LinkedHashMap();
	/**
	 * Holds only entries moved here by move2Temp; it is never saved, and clear() empties it.
	 */
	private Hashtable answersTemp = new Hashtable();
	/**
	 * Break entries keyed "#break_N"; they reach the saved answers only through saveBreakTime.
	 */
	private LinkedHashMap breakTime = new LinkedHashMap();
	/**
	 * 512 KiB copy buffer reused by every writeRecordFiles and writeBinary call on this instance.
	 */
	private byte[] buffer = new byte[1024 * 512];
	private int contact = 1;
	
	public int getContact(){
		return contact;
	}
	
	/**
	 * When the screen was stored, its "#screen" header and each of its content entries move from
	 * answers to answersTemp, and a missing content entry is only logged. Then every question
	 * item's entries are moved the same way.
	 */
	public void move2Temp(MDSetScreen mdss, AbstractItem[] items){
		DebugMessage.println("move2Temp screen:" + mdss.screenId);
		MDStoreKey key = new MDStoreKey(mdss.screenId, "#screen");
		// Content keys come from mdss.content, so the names must match those set(MDSetScreen) used
		// when the screen was stored.
		if(answers.containsKey(key)){
			DebugMessage.println("move screen to temp answers: " + key.toString());
			MDSetAnswer[] mdsp = (MDSetAnswer[])answers.remove(key);
			answersTemp.put(key, mdsp);
			Iterator it = mdss.content.keySet().iterator();
			while(it.hasNext()){
				String k = (String)it.next();
				key = new MDStoreKey(mdss.screenId, "#" + k);
				mdsp = (MDSetAnswer[])answers.remove(key);
				if(mdsp == null){
					DebugMessage.println("No value in " +
						"answers for SetScreen content key '" + key + "'", DebugMessage.ERROR);
					continue;
				}
				answersTemp.put(key, mdsp);
			}
		}

		for(int i = 0; i < items.length; i++){
			AbstractItem item = items[i];
			if(item instanceof AbstractQuest){
				AbstractQuest ab = (AbstractQuest)item;
				MDStoreKey storeKey;
				MDSetAnswer[] ret;

				// A question with sub-questions has one entry per sub-question id; any other
				// question has a single entry with a null sub id.
				if(ab.getQuestion().getSubsCount() > 0){
					MDSubQuest[] subQuest = ab.getQuestion().getSubQuest();
					for(int j = 0; j < subQuest.length; j++){
						storeKey = new MDStoreKey(ab.getQuestion().getQuestId(), subQuest[j].getId());
						ret = (MDSetAnswer[])answers.remove(storeKey);
						// An unanswered question also drops its temp entry, so a later restore
						// cannot bring back an older answer.
						if(ret == null){
							answersTemp.remove(storeKey);
						}else{
							answersTemp.put(storeKey, ret);
						}
					}
				}else{
					storeKey = new MDStoreKey(ab.getQuestion().getQuestId(), null);

					ret = (MDSetAnswer[])answers.remove(storeKey);
					if(ret == null){
						answersTemp.remove(storeKey);
					}else{
						answersTemp.put(storeKey, ret);
					}
				}
			}
		}
	}

	/**
	 * Live, fail-fast iterator: storing or removing an answer during iteration, including a
	 * get(key, true) that restores, throws ConcurrentModificationException.
	 */
	public Iterator<MDStoreKey> getStoreKeys(){
		return answers.keySet().iterator();
	}

	/**
	 * Joins the arrays of every key with this interaction id, in map order, and skips "#record".
	 * For example, (q1,a)->[x] and (q1,b)->[y,z] give [x,y,z]. The result is an empty array when
	 * nothing matches.
	 */
	public MDSetAnswer[] get(String interactionId){
		Vector v = new Vector();
		Iterator it = answers.keySet().iterator();
		while(it.hasNext()){
			MDStoreKey key = (MDStoreKey)it.next();
			if(key.sqId != null && key.sqId.equals("#record")){
				continue;
			}
			if(key.iteractionId.equals(interactionId)){
				MDSetAnswer[] mdsp = (MDSetAnswer[])answers.get(key);
				for(int i = 0; i < mdsp.length; i++){
					v.addElement(mdsp[i]);
				}
			}
		}
		MDSetAnswer[] ret = new MDSetAnswer[v.size()];
		v.copyInto(ret);
		return ret;
	}
	/**
	 * On a miss with restoreFromTemp, the temp entry is put back through set(). It then moves to
	 * the end of the save order, and the temp copy stays in answersTemp.
	 */
	public MDSetAnswer[] get(MDStoreKey answerKey, boolean restoreFromTemp){
		MDSetAnswer[] ret = (MDSetAnswer[])answers.get(answerKey);
		if(ret == null && restoreFromTemp){
			if( (ret = (MDSetAnswer[])answersTemp.get(answerKey)) != null ){
				DebugMessage.println("get quest " + answerKey + " from temp " + ret);
				set(answerKey, ret);
			}
		}
		return ret;
	}
	/**
	 * Rebuilds a screen from its "#screen" header, which supplies the time, and from every other
	 * entry with the same id, using only the first answer of each. A response is turned back into
	 * an object by the class matching its code. If the main map has nothing, the temp table is
	 * tried. The result is null when neither has the screen or when anything throws.
	 */
	public MDSetScreen getSetScreen(String screenId){
		try{
			MDStoreKey key = new MDStoreKey(screenId, "#screen");
			MDSetAnswer[] mdsp = (MDSetAnswer[])answers.get(key);
			if(mdsp != null && mdsp.length > 0 && mdsp[0] != null){
				MDSetScreen ret = new MDSetScreen(screenId);
				ret.time = mdsp[0].time;
				Iterator it = answers.keySet().iterator();
				while(it.hasNext()){
					key = (MDStoreKey)it.next();
					// Break entries can carry the same id as a screen, so they are kept out of its
					// content.
					if(key.sqId != null && key.sqId.startsWith("#break_")){
						continue;
					}
					if(!key.iteractionId.equals(screenId) || key.sqId.equals("#screen")){
						continue;
					}
					MDSetAnswer msa = ((MDSetAnswer[])answers.get(key))[0];
					Object value = StoreUtil.strToObj(msa.response, StoreUtil.getClass4Code(msa.code));
					// substring(1) removes the '#' that set(MDSetScreen) added, so "#age" becomes
					// content key "age".
					ret.content.put(key.sqId.substring(1), value);
				}
				return ret;
			}
			// This is the same rebuild, done from the entries move2Temp parked.
			mdsp = (MDSetAnswer[])answersTemp.get(key);
			if(mdsp != null && mdsp.length > 0 && mdsp[0] != null){
				MDSetScreen ret = new MDSetScreen(screenId);
				ret.time = mdsp[0].time;
				Iterator it = answersTemp.keySet().iterator();
				while(it.hasNext()){
					key = (MDStoreKey)it.next();
					if(!key.iteractionId.equals(screenId) || key.sqId.equals("#screen")){
						continue;
					}
					MDSetAnswer msa = ((MDSetAnswer[])answersTemp.get(key))[0];
					Object value = StoreUtil.strToObj(msa.response, StoreUtil.getClass4Code(msa.code));
					ret.content.put(key.sqId.substring(1), value);
				}
				return ret;
			}
		}catch (Exception e) {
			DebugMessage.println(e);
		}
		return null;
	}

	/**
	 * The header's response is the contact number as text, with no code. Each content value is
	 * stored under "#"+name with its StoreUtil code and the screen's time and latency. A value
	 * whose class has no code is logged and skipped, so getSetScreen will not return it.
	 */
	public void set(MDSetScreen mdss){
		MDSetAnswer screen = new MDSetAnswer(null, String.valueOf(getContact()));
		screen.time = mdss.time;
		// Whole seconds, truncated: a screen opened 2 999 ms ago gets latency 2.
		screen.latency = (int)( (SystemClock.currentTimeMillis() - mdss.time) / 1000 );
		set(new MDStoreKey(mdss.screenId, "#screen"), new MDSetAnswer[]{screen});
		String key;
		Iterator it = mdss.content.keySet().iterator();
		while(it.hasNext()){
			key = (String)it.next();
			Object value = mdss.content.get(key);
			Integer code = StoreUtil.getCode4Class(value);
			if(code == null){
				DebugMessage.println("Class "
					+ value.getClass().getName()
					+ " not implemented in storage for key: "
					+ key, DebugMessage.ERROR);
				continue;
			}
			MDSetAnswer msa = new MDSetAnswer(code, StoreUtil.objToStr(value));
			msa.time = mdss.time;
			msa.latency = screen.latency;
			set(new MDStoreKey(mdss.screenId, "#" + key), new MDSetAnswer[]{msa});
		}
	}

	/**
	 * A null array removes the key; any other array replaces the old one by reference and keeps
	 * the key's place in the order.
	 */
	public void set(MDStoreKey answerKey, MDSetAnswer[] answers2Storage){
		if(answers2Storage != null){
			for(int i=0; i<answers2Storage.length; i++){
				DebugMessage.println(answerKey + " " + answers2Storage[i], DebugMessage.MESSAGE);
			}
			answers.put(answerKey, answers2Storage);
		}else{
			DebugMessage.println(answerKey + " clean", DebugMessage.MESSAGE);
			answers.remove(answerKey);
		}
	}
	/**
	 * Records the file under "#record" for the interaction; a null name leaves any earlier entry
	 * in place.
	 */
	public void setRecordFile(String interactionId, String recordFileName){
		if(recordFileName != null){
			MDSetAnswer srm = new MDSetAnswer(null, recordFileName);
			answers.put(new MDStoreKey(interactionId, "#record"), new MDSetAnswer[]{srm});
		}
	}
	/**
	 * Returns false at the first "#record" path that does not exist, and true when all exist or
	 * there are none. A thrown error is logged and also yields true.
	 */
	public boolean checkRecordFiles(){
		try{
			Iterator it = getStoreKeys();
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				if(key.sqId != null && key.sqId.equals("#record")){
					// Restoring is off, so this lookup never changes answers while its keys are
					// being iterated.
					MDSetAnswer[] answ = get(key, false);
					File f = new File(answ[0].response);
					DebugMessage.println("Record file " + answ[0].response + " exists:" + f.exists());
					if(!f.exists()){
						return false;
					}
				}
			}
		}catch(Throwable t){
			DebugMessage.println(t);
		}

		return true;
	}
	/**
	 * Leaves breakTime as it is; only answers, the temp table and the contact counter are reset.
	 */
	public void clear(){
		answers.clear();
		answersTemp.clear();
		contact = 1;
	}

	public void cleanFiles(File filesDir){
		try{
			Iterator it = answers.keySet().iterator();
			while(it.hasNext()){
				MDStoreKey answerKey = (MDStoreKey)it.next();
				MDSetAnswer[] answers2Storage = (MDSetAnswer[])answers.get(answerKey);
				for(int i = 0; i < answers2Storage.length; i++){
					if(answers2Storage[i].response != null &&
							answers2Storage[i].response.startsWith("file:/")){
						File fl = new File(filesDir, answers2Storage[i].response.substring(6));
						DebugMessage.println("delete: " + fl.getPath(), DebugMessage.MESSAGE);
						if(fl.exists()){
							if(!fl.delete()){
								fl.deleteOnExit();
							}
						}
					}
				}
			}
		}catch(Exception e){
			DebugMessage.println(e);
		}
	}

	/**
	 * Reads bytes up to '\r' or the end of the stream and drops every '\n'. With "\r\n" endings,
	 * the '\n' left over is skipped at the start of the next call. An empty line returns null,
	 * just like the end of the stream.
	 */
	private String readLine(BufferedInputStream is) throws IOException{
		int inv;
		byte[] buf = new byte[4096];
		int ix = 0;
		while(true){
			inv = is.read();
			if(inv == -1 || inv == '\r'){
				break;
			}
			if(inv == '\n'){
				continue;
			}
			// The buffer doubles one slot early: 4096 bytes grow to 8192 once ix reaches 4095.
			if(ix+1 >= buf.length){
				buf = Arrays.copyOf(buf, buf.length * 2);
			}
			buf[ix++] = (byte)inv;
		}
		if(ix == 0){
			return null;
		}
		return new String (buf, 0, ix, "UTF8");
	}

	/**
	 * Clears all state, then parses the file one line at a time. A repeated key appends to that
	 * key's array instead of replacing it. Lines that match neither a binary header nor the answer
	 * pattern are skipped. breakTime is not rebuilt here; readBreakTime does that.
	 */
	public void readAll(InterviewView iv, String fileDir, String fileName) throws Exception {
		InputStream fin = null;
		
		DebugMessage.println("dat:" + fileDir + "/" + fileName, DebugMessage.MESSAGE);
		
		clear();
		try{
			fin = new FileContent(iv.getProjectActivity()).getFileInputStream(fileDir, fileName);
			if(fileName.endsWith(".dats") || fileName.endsWith(".resume")){
				fin = new ArchiveCryptInputStream(ARCHIVE_KEY, fin);
			}
			BufferedInputStream is = new BufferedInputStream(fin);
			String line;
			// Groups are: id, optional sub id (32 hex chars or #word), time, latency, optional
			// code, response. For example, "q1\t#screen\t1000\t5\t\t3" gives q1, #screen, 1000, 5,
			// null code, and "3".
			RE match = new RE("^([0-9a-z_]+)\\s([0-9a-f]{32,32}|#\\w+)?\\s([0-9]+)\\s([0-9]+)\\s([0-9]+)?\\s(.+)", RE.MATCH_CASEINDEPENDENT);
			String id;
			String qid;
			MDSetAnswer cur = null;
			while( (line = readLine(is)) != null ){
				// A binary block belongs to the most recent answer line. The size is the text
				// between the 24-character prefix and the next ';', so "binary/file BEGIN;
				// size=2048; quest=q7" gives 2048.
				if(line.startsWith("binary/file BEGIN; size=")){
					DebugMessage.println("binary " + line, DebugMessage.MESSAGE);
					if(cur == null){
						continue;
					}
					line = line.substring(24);
					line = line.substring(0, line.indexOf(';'));
					synchroBinary(is, new Long(line), cur, iv.getProjectActivity());
					continue;
				}
				
				if(!match.match(line)){
					continue;
				}
				id = match.getParen(1);
				qid = match.getParen(2);
				long time = Utils.StrToLong(match.getParen(3));
				int latency = Utils.StrToInt(match.getParen(4));
				cur = new MDSetAnswer();
				cur.code = match.getParen(5) == null ? null : Integer.valueOf(match.getParen(5));
				// Newlines that were escaped as backslash-n on save are restored here.
				cur.response = unCleanResponse(line.substring(match.getParenStart(6)));
				cur.time = time;
				cur.latency = latency;
				DebugMessage.println("iteractionId " + id 
					+ " subId " + qid 
					+ " " + cur.code 
					+ " " + cur.response
					+ " " + cur.time
					+ " " + cur.latency, DebugMessage.MESSAGE);

				MDStoreKey key = new MDStoreKey(id, qid);
				ArrayList lst;
				if (answers.containsKey(key)){
					lst = new ArrayList(Arrays.asList((MDSetAnswer[])answers.get(key))); 
				}else{
					lst = new ArrayList();
				}
				lst.add(cur);
				set(key, (MDSetAnswer[])lst.toArray(new MDSetAnswer[0]));
				
				// Tracks the highest contact number seen on any "#screen" line.
				if(qid != null && qid.equalsIgnoreCase("#screen") &&
						contact < Utils.StrToInt(cur.response)){
					contact = Utils.StrToInt(cur.response);
				}
			}
		}catch(Exception e){
			DebugMessage.println(e);
			throw e;
		}finally{
			if(fin != null){
				fin.close();
			}
		}
		// This is reached only after a successful read; for example, a highest contact of 3 leaves
		// the counter at 4.
		contact++;
	}

	public void synchroBinary(
			BufferedInputStream is, 
			long binaryFileLength, 
			MDSetAnswer msa, 
			ProjectActivity pa) throws Exception{
		if(msa.response.startsWith("file://")){
			msa.response = msa.response.substring(7);
		}
		msa.response = getBinary(is, binaryFileLength, msa.response, pa);
		DebugMessage.println("response=" + msa.response, DebugMessage.MESSAGE);
	}

	/**
	 * Resolves the name inside the local files directory and rejects names such as "../x" that
	 * would land outside it. It then copies exactly fileSize bytes and expects the END line. The
	 * returned name drops any subfolder parts.
	 */
	private String getBinary(
			BufferedInputStream is, 
			long fileSize, 
			String fileName, 
			ProjectActivity pa) throws Exception{
		DebugMessage.println("fileName=" + fileName + ", fileSize=" + fileSize, DebugMessage.MESSAGE); 

		File path = pa.getLocalFilesDir();
		
		File flc = new File(path, fileName);
		if(!isInsideDir(path, flc)){
			throw new IOException("Attached file '" + fileName + "' is outside of " + path.getPath());
		}
		FileOutputStream fos = null;

		// Consumes the '\n' that readLine left after stopping at the header's '\r'.
		is.read();
		//'\n'
		try{
			fos = new FileOutputStream(flc);

			byte[] buf = new byte[1024 * 1024];

			// Chunks are at most 1 MiB: a 2.5 MiB file reads 1, 1 and then 0.5 MiB, after which
			// toRead is 0 and the loop stops. A size of 0 reads nothing.
			int toRead = buf.length > fileSize ? (int)fileSize : buf.length;
			int read = 0;
			long totalRead = 0;
			while( ( read = is.read(buf, 0, toRead) ) > 0){
				fos.write(buf, 0, read);
				totalRead += read;
				toRead = (int)(fileSize - totalRead);
				toRead = toRead > buf.length ? buf.length : toRead;
				if(toRead == 0){
					break;
				}
			}
			// A stream that ends early only logs a warning; the short file is kept.
			if(fileSize > totalRead){
				DebugMessage.println(
					"Attached file '" + fileName + 
					"' is incomplete. Declared size:" + fileSize + " > actual:" + totalRead,
					DebugMessage.ERROR);
			}
			// A wrong or missing END line is logged, not thrown.
			String line = readLine(is);
			if(StringUtils.isEmpty(line) || !line.equals("binary/file END")){
				DebugMessage.println("binary end line:" + line + ". Should be:" + "binary/file END", DebugMessage.ERROR);
			}
			return "file://" + flc.getName();
		}catch(Throwable fne){
			throw fne;
		}finally{
			if(fos != null){
				fos.close();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolves ".." and links. The added separator stops
	 * "/data/files2/x" from passing as inside "/data/files".
	 */
	private boolean isInsideDir(File dir, File file) throws IOException{
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * With writeBinaries true, it skips internal keys (#var_, #ca_, #oa_, #os_, #order_screen,
	 * #order_elem, #ask) and embeds "file:/" attachments and recordings. With false, it writes
	 * every key and no binaries.
	 */
	@Deprecated
	public void saveAll(InterviewView iv, String fileDir, String fileName, boolean writeBinaries) throws Exception {
		OutputStream fout = null;
		File path = iv.getProjectActivity().getLocalFilesDir();
		DebugMessage.println("dat:" + fileDir + "/" + fileName + " files:" + path.getPath(), DebugMessage.MESSAGE);
		long time = System.currentTimeMillis();
		try{
			fout = new FileContent(iv.getProjectActivity()).getFileOutputStream(fileDir, fileName);
			if(!iv.getProjectActivity().isPreviewMode()){
				fout = new ArchiveCryptOutputStream(ARCHIVE_KEY, fout);
			}
			Iterator it = answers.keySet().iterator();
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				MDSetAnswer[] msas = (MDSetAnswer[])answers.get(key);
				if(writeBinaries && key.sqId != null && (
						key.sqId.startsWith("#var_") ||
						key.sqId.startsWith("#ca_") ||
						key.sqId.startsWith("#oa_") ||
						key.sqId.startsWith("#os_") ||
						key.sqId.equals("#order_screen") ||
						key.sqId.equals("#order_elem") ||
						key.sqId.equals("#ask"))){
					continue;
				}
				for(int i = 0; i < msas.length; i++){
					// The line layout matches readAll's pattern; a null sub id or code is written
					// as an empty field. getBytes() uses the platform charset, which on Android is
					// UTF-8, the same charset readLine decodes.
					String line = key.iteractionId + "\t" +
						(key.sqId == null ? "" : key.sqId) + "\t" +
						msas[i].time + "\t" +
						msas[i].latency + "\t" +
						(msas[i].code == null ? "" : String.valueOf(msas[i].code)) + "\t" + 
						cleanResponse(msas[i].response) + "\r\n";
					fout.write(line.getBytes());
					if(writeBinaries && msas[i].response != null &&
							msas[i].response.startsWith("file:/")){
						// writeBinary deletes each attached file once it is embedded.
						writeBinary(path, key, msas[i], fout);
					}
				}
			}
			if(writeBinaries){
				writeRecordFiles(path, iv.getAddress().addressId, fout, true);
			}
		}catch(Exception e){
			Toast.makeText(iv.getProjectActivity(), 
					iv.getProjectActivity().getString(R.string.main_noWrite, fileDir + "/" + fileName), 
					Toast.LENGTH_LONG).show();
			throw e;
		}finally{
			if(fout != null){
				fout.close();
			}
			DebugMessage.println("save end " + fileName + ", takes " + (SystemClock.currentTimeMillis() - time) + " ms", DebugMessage.MESSAGE);
		}
	}

	/**
	 * Writes every entry and embeds files for "file:/" responses and for bare "IMG_*.jpg" names.
	 * It then embeds and deletes all recordings for the interview's address. On failure it posts a
	 * toast on the UI thread and rethrows.
	 */
	public void saveAll(InterviewView iv, String fileDir, String fileName) throws Exception {
		OutputStream fileOutStr = null;
		File path = iv.getProjectActivity().getLocalFilesDir();
		DebugMessage.println("dat:" + fileDir + "/" + fileName + " files:" + path.getPath(), DebugMessage.MESSAGE);
		long time = System.currentTimeMillis();
		try{
			fileOutStr = new FileContent(iv.getProjectActivity()).getFileOutputStream(fileDir, fileName);
			if(!iv.getProjectActivity().isPreviewMode()){
				fileOutStr = new ArchiveCryptOutputStream(ARCHIVE_KEY, fileOutStr);
			}
			Iterator it = answers.keySet().iterator();
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				MDSetAnswer[] msas = (MDSetAnswer[])answers.get(key);
				for(int i = 0; i < msas.length; i++){
					String line = key.iteractionId + "\t" +
						(key.sqId == null ? "" : key.sqId) + "\t" +
						msas[i].time + "\t" +
						msas[i].latency + "\t" +
						(msas[i].code == null ? "" : String.valueOf(msas[i].code)) + "\t" + 
						cleanResponse(msas[i].response) + "\r\n";
					fileOutStr.write(line.getBytes());
					if(msas[i].response != null &&
							msas[i].response.startsWith("file:/")){
						writeBinary(path, key, msas[i], fileOutStr);
					}
					else if(msas[i].response != null &&
							msas[i].response.startsWith("IMG_") &&
							msas[i].response.endsWith(".jpg")){
						writeBinary(path, key, msas[i], fileOutStr);
					}
				}
			}
			writeRecordFiles(path, iv.getAddress().addressId, fileOutStr, true);
		}catch(Exception e){
			iv.getProjectActivity().showToastInUiThread(R.string.main_noWrite, Toast.LENGTH_LONG, fileDir + "/" + fileName);
			throw e;
		}finally{
			if(fileOutStr != null){
				fileOutStr.close();
			}
			DebugMessage.println("save end " + fileName + ", takes " + (SystemClock.currentTimeMillis() - time) + " ms", DebugMessage.MESSAGE);
		}
	}
	
	/**
	 * Writes the same answer lines as saveAll but embeds no attachments. Recordings are embedded
	 * but kept on disk, so a later full save still finds them.
	 */
	public void saveBackground(InterviewView iv, String fileDir, String fileName) throws Exception {
		OutputStream fout = null;
		File path = iv.getProjectActivity().getLocalFilesDir();
		DebugMessage.println("dat:" + fileDir + "/" + fileName + " files:" + path.getPath(), DebugMessage.MESSAGE);
		long time = System.currentTimeMillis();
		try{
			fout = new FileContent(iv.getProjectActivity()).getFileOutputStream(fileDir, fileName);
			if(!iv.getProjectActivity().isPreviewMode()){
				fout = new ArchiveCryptOutputStream(ARCHIVE_KEY, fout);
			}
			Iterator it = answers.keySet().iterator();
			
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				MDSetAnswer[] msas = (MDSetAnswer[])answers.get(key);
				for(int i = 0; i < msas.length; i++){
					String line = key.iteractionId + "\t" +
						(key.sqId == null ? "" : key.sqId) + "\t" +
						msas[i].time + "\t" +
						msas[i].latency + "\t" +
						(msas[i].code == null ? "" : String.valueOf(msas[i].code)) + "\t" + 
						cleanResponse(msas[i].response) + "\r\n";
					fout.write(line.getBytes());
					if(msas[i].response != null &&
							msas[i].response.startsWith("file:/")){
						// attached files are not written in background saves
						File fl = new File(path, msas[i].response.substring(6));
						DebugMessage.println("ignore " + fl.getName() + " " +
								fl.exists() + " " + fl.length());
					}
				}
			}
			writeRecordFiles(path, iv.getAddress().addressId, fout, false);
		}catch(Exception e){
			Toast.makeText(iv.getProjectActivity(), 
					iv.getProjectActivity().getString(R.string.main_noWrite, fileDir + "/" + fileName), 
					Toast.LENGTH_LONG).show();
			throw e;
		}finally{
			if(fout != null){
				fout.close();
			}
			DebugMessage.println("save end " + fileName + ", takes " + (System.currentTimeMillis() - time) + " ms", DebugMessage.MESSAGE);
		}
	}
	
	/**
	 * Turns each newline into a backslash and 'n', so a multi-line answer stays on one saved line;
	 * unCleanResponse reverses this on load.
	 */
	private String cleanResponse(String resp){
		return Utils.replace(resp, "\n", "\\n");
    }
	private String unCleanResponse(String resp){
		return Utils.replace(resp, "\\n", "\n");
    }

	/**
	 * Embeds every file in filesDir whose name ends with addrId + ".mp4"; for example, "A12"
	 * matches "rec_A12.mp4". The header names the file rather than a question. Each file's error
	 * is logged and the loop goes on to the next file.
	 */
	private void writeRecordFiles(File filesDir, final String addrId, OutputStream fileOutStr, boolean removeFile){
		File[] fl = filesDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
                return name.endsWith(addrId + ".mp4");
            }
		});
		// listFiles returns null when filesDir is missing or is not a directory.
		if(fl == null){
			return;
		}
		for(int i = 0; i < fl.length; i++){
			DebugMessage.println("rec fileName " + fl[i].getPath(), DebugMessage.MESSAGE);
			try{
				if(!fl[i].exists()){
					continue;
				}
				FileInputStream fis = null; 
				try{
					fis = new FileInputStream(fl[i]);
					fileOutStr.write(("binary/file BEGIN; size=" + fl[i].length() + "; fileName=" + fl[i].getName() + "\r\n").getBytes());
					Utils.copy(fis, fileOutStr, buffer);
					fileOutStr.write("binary/file END\r\n".getBytes());
				}catch(Throwable t){
					throw t;
				}finally{
					if(fis != null){
						fis.close();
					}
				}

				// The delete runs only after a complete copy; if delete fails, the file is
				// scheduled for deletion when the VM exits.
				if(removeFile){
					DebugMessage.println("delete " + fl[i].getName(), DebugMessage.MESSAGE);
					if(!fl[i].delete()){
						fl[i].deleteOnExit();//.delete fails
					}
				}
			}catch(Exception e){
				DebugMessage.println(e);
			}
		}
	}

	/**
	 * The path is resolved with or without the "file:/" prefix. A missing file is logged and
	 * nothing is written. Errors are logged, not rethrown, so the save goes on with the next
	 * answer.
	 */
	private void writeBinary(File path, MDStoreKey key, MDSetAnswer msas, OutputStream fout){
		File fl = new File(path, msas.response.startsWith("file:/") ? msas.response.substring(6) : msas.response);
		DebugMessage.println("Writing file to binary filesDir=" + path 
				+ ", msa.response=" + msas.response, DebugMessage.MESSAGE);
		DebugMessage.println("fileName " + fl.getPath(), DebugMessage.MESSAGE);
		try{
			if(!fl.exists()){
				DebugMessage.println("Writing to binary failed. File not found for path=" + fl, DebugMessage.WARNING);
				return;
			}
			FileInputStream fis = null; 
			try{
				fis = new FileInputStream(fl);
				fout.write(("binary/file BEGIN; size=" + fl.length() + "; quest=" + key.iteractionId + "\r\n").getBytes());
				Utils.copy(fis, fout, buffer);
				fout.write("binary/file END\r\n".getBytes());

			}catch(Throwable t){
				throw t;
			}finally{
				if(fis != null){
					fis.close();
				}
			}
			// The source file is removed once its bytes are in the output, so embedding the same
			// answer twice finds no file the second time.
			if(!fl.delete()){
				fl.deleteOnExit();//.delete fails
			}
		}catch(Exception e){
			DebugMessage.println(e);
		}
	}

	/**
	 * Adds the first answer's latency of each break, in seconds times 1000; breaks of 90 and 30
	 * give 120 000 ms.
	 */
	public Time getTotalBreakTime(){
		long total = 0;
		Iterator it = breakTime.keySet().iterator();
		while(it.hasNext()){
			MDStoreKey key = (MDStoreKey)it.next();
			total += ((MDSetAnswer[])breakTime.get(key))[0].latency * 1000L;
		}
		DebugMessage.println("total breakTime=" + Utils.timeToString(total), DebugMessage.MESSAGE);	
		return Utils.getTime(total);
	}
	
	/**
	 * Negative durations are ignored, while zero is kept. Latency is whole seconds, truncated. The
	 * key number is size+1, so the first break is "#break_1".
	 */
	public void addBreakTime(MDItem item, Time add){
		if(Utils.getLong(add) < 0){
			return;
		}
		MDSetAnswer msa = new MDSetAnswer();
		msa.time = SystemClock.currentTimeMillis();
		msa.response = Utils.timeToString(add);
		msa.latency = (int)(Utils.getLong(add) / 1000);
		DebugMessage.println("add breakTime " + Utils.timeToString(getTotalBreakTime()) + " + " + Utils.timeToString(add), DebugMessage.MESSAGE);			
		breakTime.put(new MDStoreKey(item.getId(), "#break_" + String.valueOf(breakTime.size() + 1)), new MDSetAnswer[]{msa});
		
	}
	
	/**
	 * Copies each break into answers, replacing any entry with the same key, so calling this again
	 * stores the same keys again.
	 */
	public void saveBreakTime(){
		try{
			Iterator it = breakTime.keySet().iterator();
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				MDSetAnswer[] msas = (MDSetAnswer[])breakTime.get(key);
				DebugMessage.println("save breakTime " + key + " = " + msas[0], DebugMessage.MESSAGE);	
				answers.put(key, msas);
			}
		}catch(Exception e){
			DebugMessage.println(e);
		}
	}
	
	/**
	 * Rebuilds breakTime from loaded answers. A break whose id has no screen in the project is
	 * skipped, and so is an empty array.
	 */
	public void readBreakTime(ProjectActivity pa){
		try{
			breakTime.clear();
			Iterator it = answers.keySet().iterator();
			while(it.hasNext()){
				MDStoreKey key = (MDStoreKey)it.next();
				if(key.sqId != null && key.sqId.startsWith("#break_")) {
					if(pa.getScreenForQuestId(key.iteractionId) == null){
						DebugMessage.println("Screen not found for break " + key, DebugMessage.ERROR);
						continue;
					}
					MDSetAnswer[] msas = (MDSetAnswer[])answers.get(key);
					if(msas.length == 0){
						continue;
					}
					DebugMessage.println("read breakTime " + key + " = " + msas[0], DebugMessage.MESSAGE);
					breakTime.put(key, msas);
				}
			}
		}catch(Exception e){
			DebugMessage.println(e);
		}
	}
}
