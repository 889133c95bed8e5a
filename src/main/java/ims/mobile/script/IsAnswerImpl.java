package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Impementacja funkcji isAnswer oraz getAnswer.
 * 
 */
public class IsAnswerImpl
{
	private ScriptJavaCall scriptJavaCall;

	public IsAnswerImpl(ScriptJavaCall scriptJavaCall)
	{
		this.scriptJavaCall = scriptJavaCall;
	}



	/**
	 * Zwraca tekst odpowiedzi na pytaniu o podanym kodzie.
	 * 
	 * @param question ID pytania
	 * @param code kod odpowiedzi
	 */
	public String getTxtForAns(String question, String code) throws ScriptRunException
	{
		String[] txt=f_getTxt(question);
		String[] ans=f_getAns(question);
		// Codes and texts are built from the same answers in the same order, so they are
		// index-aligned.
		if(ans!=null && txt!=null)
		{
		for(int i=0;i<ans.length;i++)
			if(ans[i].equals(code))
				return txt[i];
		}
		// Returns "" when the code is not among the given answers.
		return "";
	}

	/**
	 * Zwraca tablicę tekstów użytkownika jakie padły jako wynik danego pytania. Dla wyboru dodatkowego tzn. pola tekstowego zwracany jest
	 * tekst wpisany przez użykownika
	 * 
	 * @param question id pytania
	 * @return tablica ans
	 */
	public String[] f_getTxt(String question) throws ScriptRunException
	{
		RE reId=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if (!reId.match(question)) throw new ScriptRunException("Invalid question '"+question+"' !");
		String qid=reId.getParen(1);
		String[][] tanswers=f_getAnswers(question);
		String[] answers= new String[tanswers.length];
		MDQuestion quest = scriptJavaCall.getQuestForInnerId(qid);
		for(int i=0; i < tanswers.length; i++)
		{
			// The default is the stored response. It is replaced by the defined answer text when
			// the code is numeric and the answer is not an "other" answer, so typed-in text is
			// kept for "other" answers.
			answers[i]=tanswers[i][1];
			try {
				MDAnswer ans=quest.getAnswerForCode((int)Integer.valueOf(tanswers[i][0]));
				if (ans!=null && !(ans instanceof MDOtherAnswer)) {
					answers[i] = ans.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale());
				}
			}
			catch(NumberFormatException e)
			{}
			
		}
		
		return answers;
	}
	
	
	
	
	
	/**
	 * Zwraca tablicę wyborów na pytaniu
	 * 
	 * @param quest id pytania
	 * @return tablica ans
	 */
	public String[] f_getAns(String quest) throws ScriptRunException
	{
		String[][] answers= f_getAnswers(quest);
		String[] codes = new String[answers.length];
		for(int i=0; i < answers.length; i++)
		{
			codes[i]=answers[i][0];
		}
		return codes;
	}
	
	/**
	 * Zwraca array (indeks+1 dla kartkowych pytań) kodów podanych odpowiedzi,
	 * w przypadku gdy na danym ekranie nie ma pytania, zwracane są wartości
	 * z mobstore
	 * @param question
	 * @return answers
	 */
	private String[][] f_getAnswers(String question) throws ScriptRunException {
		RE reId=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if (!reId.match(question)) throw new ScriptRunException("Invalid question '"+question+"' !");
		String qid=reId.getParen(1);
		String sq=reId.getParen(3);		

		MDQuestion quest = scriptJavaCall.getQuestForInnerId(qid);
		
		// An unknown question has no answers, and this returns an empty array instead of throwing.
		if(quest == null){
			return new String[0][0];
		}
		
		MDSubQuest subQuest = null;
		if(sq != null){
			// The subquestion suffix is 1-based, so "L2q5s3" selects subquestion index 2 of
			// "L2q5".
			int index = Integer.parseInt(sq.substring(1)) - 1;
			subQuest = quest.getSubQuest(index);
		}
		
		MDSetAnswer founded[] = null;
		AbstractQuest cq=scriptJavaCall.getScreen().getItemForInnerId(quest.getInnerId());
		DebugMessage.println("item on screen:"+(cq!=null?cq.getCtrlId():"false")+" sq:"+(subQuest!=null ? subQuest.getSequence()+"" : "null")+" isInit:"+(cq!=null?cq.isInit():null));
		// Values come from storage when the question is not on this screen or its control is still
		// initialising. Otherwise they are read live from the control.
		if(cq==null||cq.isInit())
			if(subQuest==null)	founded = scriptJavaCall.getScreen().getMidlet().getStorage().get(quest.getQuestId());
			else	founded = scriptJavaCall.getScreen().getMidlet().getStorage().get(new MDStoreKey(quest.getQuestId(),subQuest.getId()),false);
		else founded = cq.getAnswersSetWithNull(subQuest);
			
		if (founded == null) {
			return new String[0][0];
		}
		

		
		String[][] answers = new String[founded.length][2];
		for (int i=0;i<founded.length;i++) {
			
			// Entries with no code use the response text as their code.
			answers[i][0] = founded[i].code == null ? founded[i].response : founded[i].code.toString();
			answers[i][1] = founded[i].response;
		}
		
		return answers;
	}

	
	
	
	
	/**
	 * Funkcja sprawdza czy na k kolejnych pytaniach były jakieś odpowiedzi
	 *  
	 * @param quest ID pytania z niej e robiona wersja parsująca
	 * @return zwraca prawde jeśli na kolejnych pytaniach są odpowiedzi
	 */
	public boolean f_getAW(String quest) throws ScriptRunException {
		String[][] parsedQuest=f_parseQuest(quest);
		boolean result=true;
		boolean prevOchyba=true;
		
		for(int i=0;i<parsedQuest.length;i++)
		{
		// Left-to-right chaining without precedence, as in f_isAnsForQuestions. For "q1oq2aq3" the
		// result is (q1 or q2) and q3, where each term means the question has at least one answer.
		if(prevOchyba)	result&=(f_getAns(parsedQuest[i][0]).length>0);
		else result|=(f_getAns(parsedQuest[i][0]).length>0);
				prevOchyba=parsedQuest[i][1].equals("a");
		}
		return result;
	}
	
	/**
	 * Funkcja sprawdza czy na k kolejnych pytaniach były jakieś odpowiedzi
	 *  
	 * @param quest ID pytania z niej e robiona wersja parsująca
	 * @return zwraca prawde jeśli na kolejnych pytaniach nie ma dowolnej odpowiedzi
	 */
	public boolean f_getNW(String quest) throws ScriptRunException {
		String[][] parsedQuest=f_parseQuest(quest);
		boolean result=true;
		boolean prevOchyba=true;
		
		for(int i=0;i<parsedQuest.length;i++)
		{
		if(prevOchyba)	result&=(f_getAns(parsedQuest[i][0]).length==0);
		else result|=(f_getAns(parsedQuest[i][0]).length==0);
				prevOchyba=parsedQuest[i][1].equals("a");
		}
		return result;
	}
	
	/**
	 * Zwraca tekst odpowiedzi o kodzie code na pytaniu qid
	 * @param code
	 * @param qid
	 * @return answer text
	 */
	private String f_getAnsText(String code, String qid) throws ScriptRunException
	{
		RE reId=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if (!reId.match(qid)) throw new ScriptRunException("Invalid question '"+qid+"' !");
		String autoqid=reId.getParen(1);

		MDQuestion quest = scriptJavaCall.getQuestForInnerId(autoqid);
		
		try {
			// A non-numeric code, or a code with no defined answer, gives "". Unlike f_getTxt,
			// "other" answers also return their defined text.
			MDAnswer ans=quest.getAnswerForCode((int)Integer.valueOf(code));
			if (ans!=null) {
				return ans.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale());
			}
		}
		catch(NumberFormatException e)
		{}
		return "";
	}
	
	
	/**
	 * Sprawdza warunek odpowiedzi dla zbioru pytań połączonych przez and/or.
	 * 
	 * @param answer ciąg odpowiedzi parsowany przez funkcje f_parseAns
	 * @param questions zbiór pytań parsowany przez f_parseQuest
	 * @param r operator porównania
	 * @return wynik warunku
	 * @throws ScriptRunException
	 */
	public boolean f_isAnsForQuestions(String answer, String questions, String r) throws ScriptRunException {
		String quest[][]=f_parseQuest(questions);
		boolean result=true;
		boolean prevOchyba=true;
		for(int i=0;i<quest.length;i++)
		{
		if(prevOchyba)	result&=f_isAnsOfQuest(answer, quest[i][0], r);
		else result|=f_isAnsOfQuest(answer, quest[i][0], r);
				prevOchyba=quest[i][1].equals("a");
		}
		DebugMessage.println(result+"",DebugMessage.MESSAGE);
		return result;
	}

	
	
	
	
	/**
	 * Funkcja sprawdza czy na pytaniu była dana odpowiedź
	 * 
	 * @param answer ciąg powodowy parsowany przez funkcje f_parseAns
	 * @param quest ID pytania
	 * @return zwraca prawde jeśli warunek odpowiedzi jest spełniony
	 */
	public boolean f_isAnsOfQuest(String answer, String quest, String r) throws ScriptRunException {
		String[][] parsedAns=f_parseAns(answer);
		
		boolean result=true;
		boolean prevOchyba=true;
		
		for(int i=0;i<parsedAns.length;i++)
		{
				// Operators are applied strictly left to right with no precedence. The operator
				// stored on element i joins element i+1 to the running result, and the first
				// element is ANDed into the initial true.
				result=(prevOchyba)?(f_isAns(quest,parsedAns[i][0],r) & result):(f_isAns(quest, parsedAns[i][0],r) | result);
				prevOchyba=parsedAns[i][1].equals("a");
				// For "!=" each operator is flipped and the final result is negated, so by De
				// Morgan "1a2" with "!=" becomes not(eq1 or eq2): the question holds neither 1 nor
				// 2. f_isAns returns true on equality for "!=" to make this work.
				if(r.equals("!="))	prevOchyba^=true;
		}
		
		if(r.equals("!="))	return !result;
		else return result;
	}
	
	/**
	 * Sprawdza czy któraś z odpowiedzi na pytaniu spełnia porównanie z podanym kodem.
	 * Dla "!=" zwraca prawdę przy równości; negację wykonuje f_isAnsOfQuest.
	 * 
	 * @param qid ID pytania
	 * @param answer kod odpowiedzi
	 * @param r operator porównania
	 * @return wynik porównania
	 */
	public boolean f_isAns(String qid, String answer,String r) throws ScriptRunException
	{
		String[] codes=f_getAns(qid);
		for(int i=0;i<codes.length;i++) {
			if(r.equals("="))	if(codes[i].equals(answer)) return true;
			if(r.equals("!="))	if(codes[i].equals(answer)) return true;
			// Ordering operators apply only when both values are all digits. Non-numeric codes
			// never satisfy >, >=, < or <=.
			if(new RE("^\\d+$").match(answer) && new RE("^\\d+$").match(codes[i]))
			{
				if(r.equals(">="))	if(compCode(codes[i], answer)>=0) return true;
				if(r.equals(">"))	if(compCode(codes[i], answer)>0) return true;
				if(r.equals("<="))	if(compCode(codes[i], answer)<=0) return true;
				if(r.equals("<"))	if(compCode(codes[i], answer)<0) return true;
			}
			
			
		}
		
		return false;
	}
	
	/**
	 * Util class as string in integer value compering and return as in String.class comparto method;
	 * 
	 * @param a as throw puq to integer
	 * @param b as throw puq to integer
	 * @return int
	 */
	private int compCode(String a, String b)
	{
		int ai,bi;
		try
		{
			ai=Integer.parseInt(a);
			bi=Integer.parseInt(b);
		}
		catch (NumberFormatException ignore)
		{
			// Digit strings outside the int range fail to parse and compare as equal.
			return 0;
		}
		return ai==bi?0:(ai>bi?1:-1);
	}
	
	/**
	 * Funkcja sprawdza poprany string zakodowany zgodnie z metodyką dst
	 * reg_exp={L\d+}*\w\d+((ao)-?\w\d+)*
	 * rext1=\w\d+o-\w\d+
	 * @param a see var normal or isAnswer
	 * @return parsowano wersja
	 */
	private String[][] f_parseAns(String a) throws ScriptRunException
	{
		RE reg=new RE("(\\d+s)?(\\d+)(((o|a)-)(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		RE zB=new RE("[oa]");
		ArrayList<String[]> aAsA1= new ArrayList<String[]>();
		int start=0;
		String andOr;
		
		while(reg.match(a,start))
		{
			// Text before the first match is rejected. Text between later matches is skipped by
			// the search, except for the single operator character read below.
			if(start==0 && !a.substring(0, reg.getParenStart(0)).equals(""))	throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5", a.substring(0, reg.getParenStart(0)), a));
			
			andOr=a.substring(reg.getParenEnd(0));
			// A match at the end of the string leaves andOr as "", so the last element carries no
			// operator.
			if(andOr.length()>0) { andOr=String.valueOf(andOr.charAt(0));		// a jesli koniec wyrażenia

				if(!zB.match(andOr))	throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5", andOr, a));}
			
			String l="";
			if(reg.getParen(1)!=null)	l=reg.getParen(1);
			int from=Utils.StrToInt(reg.getParen(2));int to=Utils.StrToInt(reg.getParen(6));
			// A to value of -1 means no range end was matched, so this is a single code. For
			// "3a5o-8" the result is 3/a, 5/o, 6/o, 7/o, 8/"".
			if(to==-1)	{aAsA1.add(new String[] {l+from,andOr});}
			else {
					// Reversed ranges are swapped, so "5o-3" yields 3, 4 and 5, each linked by
					// "o". The last element then takes the operator that follows the range.
					if(to<from)	{int trans=to;to=from;from=trans;}
					for(;from<=to;from++)
					{
						aAsA1.add(new String[] {l+from,reg.getParen(5)});
					}
				}
			aAsA1.get(aAsA1.size()-1)[1]=andOr;	// zastępuje andOr, gdy miało postać range
			start=reg.getParenEnd(0);
		}
		// Any unmatched tail makes the whole answer string invalid.
		if(!a.substring(start).equals(""))	throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5", a.substring(start), a));
		return aAsA1.toArray(new String[aAsA1.size()][2]);
	}
	
	
	
	
	
	/**
	 * The function questRangeSetVariations normalize a set of questions in format specified in {@link #f_parseQuest(String)} comment. 
	 * Normalized means that this every question is returned in qX format (ex. q2, l2q1s3, Q1, etc. is normalized q1 or l2q1s3).
	 * 
	 * The f_parseAns is more complex version of questRangeSetVariations. In should handle ranges. 
	 * @param a
	 * @return
	 */
	public static String questRangeSetVariations(String a){
		String setNorm="";
		String[][] andOrSet=IsAnswerImpl.rangeSetVariations(a.toLowerCase(), new String[] {"l","q",""});
		// The elements are joined with their operators, and the last element's operator is
		// dropped.
		for(int i=0;i<andOrSet.length;i++)	setNorm+=andOrSet[i][0]+(i==andOrSet.length-1?"":andOrSet[i][1]);
		return setNorm;
	}
	
	/**
	 * <pre>
	 * (L/q)*\d+((a|o)-(L/q)*\d+)*
	 * That is:
	 * (operand (maybe Lloop or qquestion) + setvalue (one or two if 
	 * and/or is single values or complex if and/or is Lloody or qquestion) )+ 
	 * </pre>
	 * @param a
	 * @return
	 */
	public static String[][] rangeSetVariations(String a, String [] pref)
	{
		List<String[]> q=Arrays.asList(new String[][] {{a,""}});
		ArrayList<String[]> aAsA1=new ArrayList<String[]>(q);
		int level=0;
		// There are three passes, one for each prefix ("l", then "q", then bare numbers), and each
		// pass expands ranges at its own level.
		while(level<pref.length)
		{
			ArrayList<String[]> aAsA1_=new ArrayList<String[]>();
			for(int i=0;i<aAsA1.size();i++)	
				{
				String[][] variations=rangeSetComplexVariations(aAsA1.get(i)[0],pref[level]);
				// Only the last variation inherits the operator that linked the original element
				// to the next one, which keeps the links between groups intact.
				if(variations.length>0) variations[variations.length-1][1]=aAsA1.get(i)[1];
				aAsA1_.addAll(Arrays.asList(variations));
				}
			aAsA1=aAsA1_;
			level++;
		}
		
		
		return aAsA1.toArray(new String[aAsA1.size()][]);
	}
	
	/**
	 * <pre>
	 * Also 2-depth order M\d+((a-M\d+) | o-M\d) without preceeding 
	 * operand (maybe Lloop or qquestion) M is substituted by operand.
	 * </pre>
	 * @param a text seuqncey to pasre (simlpe)
	 * @param nextOperand eg. q or L , whete it is substituted by M
	 * @return question set parsed, where in next operand 2-th depth is shifted
	 *  to another level 
	 */
	public static String[][] rangeSetSimpleVariations(String a,String nextOperand)
	{
		ArrayList<String[]> aAsA1=new ArrayList<String[]>();
		RE reg=new RE(nextOperand+"(\\d+)((a|o)-"+nextOperand+"(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		int start=0;
		while(reg.match(a,start))
		{
			int fNum=Integer.parseInt(reg.getParen(1));
			String andOr=reg.getParen(3);
			// A value of -1 means there was no second number. Otherwise the run is expanded
			// inclusively, so "q1o-q3" yields q1, q2 and q3, each linked by "o".
			int sNum=reg.getParen(4)==null?-1:Integer.parseInt(reg.getParen(4));
			String sequnecey=reg.getParen(0);
			int[] aSeq=null;
			if(reg.getParen(4)==null){
				// Without a range, the operator is the single character following the match. At
				// the end of the string it stays null.
				if(reg.getParenEnd(0)<a.length()) andOr=a.substring(reg.getParenEnd(0),reg.getParenEnd(0)+1);
				aSeq=new int[] {fNum};
			}
			else if(sequnecey.indexOf('-')==-1)	aSeq=new int[] {fNum,sNum}; // for one setvalue and/or
				else
				{
					if(sNum<fNum)	{int trans=sNum;sNum=fNum;fNum=trans;}
					aSeq=new int[sNum-fNum+1];
					for(int i=fNum;i<=sNum;i++)	aSeq[i-fNum]=i;
				}
			for(int i=0;i<aSeq.length;i++)	aAsA1.add(new String[] {nextOperand+aSeq[i],andOr});
			start=reg.getParenEnd(0);
		}
		
		return aAsA1.toArray(new String[aAsA1.size()][]);
	}
	
	/**
	 * See a parameters egzample in {@link #f_parseQuest(String)} 
	 * method comment.
	 * 
	 * The f_parseAns is more complex version of questRangeSetVariations. In should handle ranges.
	 * @param a string to pasre (1-2 level depth))
	 * @param nextOperand eg. q or L , whete it is substituted by M
	 * @return question set parsed, where in next operand 2-th depth is shifted
	 *  to another level 
	 */
	public static String[][] rangeSetComplexVariations(String a,String nextOperand)
	{
		RE reg=new RE(nextOperand+"(\\d+)((a|o)-?"+nextOperand+"(\\d+))+",RE.MATCH_CASEINDEPENDENT);
		ArrayList<String[]> aAsA1=new ArrayList<String[]>();
		if(reg.match(a))
		{	
			String subString=reg.getParen(0);
			String[][] qCS=rangeSetSimpleVariations(subString,nextOperand);
			
			// For "q" runs that begin the string or follow an a/o, the elements are kept as a flat
			// list and only the last one is expanded further. Every other run is substituted back
			// into the string, and each substitution is expanded recursively.
			if(!(nextOperand.equals("q")) || !(reg.getParenStart(0)==0 || new RE("[oa]",RE.MATCH_CASEINDEPENDENT).match(a.substring(reg.getParenStart(0)-1,reg.getParenStart(0)))))
			{
				for(int i=0;i<qCS.length;i++)
				{
					
					// Each expanded element replaces the whole run in the string, and the
					// recursion expands any further runs in the result.
					String[][] rs=rangeSetComplexVariations(Utils.replace(a,subString,qCS[i][0]),nextOperand); // Do Tce ma być ogólnie
					for(int z=0;z<rs.length;z++)	
						{
						aAsA1.add(new String[] {rs[z][0],qCS[i][1]});
						}
					
				}
			}
			else
			{
				for(int i=0;i<qCS.length-1;i++)// brak iteracji czecna Tce, in next level shuold 
											//be iterated
					aAsA1.add(new String[] {qCS[i][0],qCS[i][1]});
				
				String[][] rs=rangeSetComplexVariations(Utils.replace(a,subString,qCS[qCS.length-1][0]),nextOperand);
				for(int z=0;z<rs.length;z++)	
				{
				aAsA1.add(new String[] {rs[z][0],qCS[qCS.length-1][1]});
				}
			}
			return aAsA1.toArray(new String[aAsA1.size()][]);
		}
		else return new String[][] {{a,""}};
	}

	/**
	 * <pre>
	 * 
	 *  //|M\d+s*(*(a|o)-M\d+s*){NUM_OF-!=}
	 *  L||q\d+((a|o)-)(L||q\d+){*}
	 *  |(L||q\d+)*\d+s*(((a|o)-?(L||q\d+)*\d+){*})
	 *  
	 * numOfAllTimes=>
	 * 
	 * As exCode For Q as flowing L2q1o2-8a3a-5
	 *    First dimision widh "o" involves brackets 
	 *    scond dimension with or beigs splited in and/or methond like letteral
	 *    meaning - integer dimension
	 *    to syntax: 
	 *    	1. |M\d+s*(*(a|o)-M\d+s*){NUM_OF-!=} - 2, wartości pomiędy or
	 *    
	 * 
	 * 
	 * As exCode For Loops as flowing q1a3a-5
	 *    Dimision involves brackets 
	 *    scond dimension with or beigs splited in and/or methond like letteral
	 *    meaning - integer dimension
	 *    to syntax: 
	 *    	1. |qx(ox-)*{*}() - 4, wartości range q
	 * 
	 * </pre>
	 * @param a string questia tZ which has been erased and QID
	 * @return tablica par {pytanie, and/or}
	 */
	private String[][] f_parseQuest(String a) throws ScriptRunException
	{
		return rangeSetVariations(a.toLowerCase(),new String[] {"l","q",""});	
	}
	

	/**
	 * Each "L0" in orgQuest is replaced by the loop number at the same L position in origQuest, so
	 * "L3L7q2" with "L0L0q5" gives "L3L7q5". Throws if origQuest has too few L tokens for an L0
	 * position.
	 */
	public static  String currentLoopFix(String origQuest,String orgQuest)
	{
		RE rea=new RE("L\\d+",RE.MATCH_CASEINDEPENDENT);
		ArrayList<String> lgCode=new ArrayList<String>();
		int start=0;
		while(rea.match(origQuest, start)) {lgCode.add(rea.getParen(0).substring(1));start=rea.getParenEnd(0);}
		
		String srr="";
		start=0;
		int proc=0;
		while(rea.match(orgQuest, start))
		{
			srr+=orgQuest.substring(start,rea.getParenStart(0));
			if(rea.getParen(0).equalsIgnoreCase("L0"))
			{
				if(proc<lgCode.size()) srr+="L"+lgCode.get(proc);
				else throw new IllegalArgumentException("Invalid questId "+orgQuest);
			}
			else srr+=rea.getParen(0);
			start=rea.getParenEnd(0);
			// Every L token is counted, including those that are not L0, so positions stay aligned
			// with origQuest.
			proc++;
		}
		srr+=orgQuest.substring(start);
		
		return srr;
	}

}
