package ims.mobile.csvdb;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Parser and evaluator of conditions over CSV lines.
 * 
 */
public class CSVCondtionParser {
  
  private String condition = null; // orginal condition

  private Part compiled[] = null; // compiled condition

  private int maxCellId = 0;

  private RE floatRE = new RE("-?\\d+([.,]\\d+)?");

  /**
   * Parsing of condition and creating diagram of parts that can be used for computation.
   * @param condition expresion in SQL syntax
   * @throws CSVConditionException if compyling or parsing of condition does not succeed
   */
  public CSVCondtionParser(String condition) throws CSVConditionException {
    // Quote balance is checked on the raw text, because encoding only handles paired quotes.
    checkString(condition);
    this.condition = condition;
    // Quoted literals are URL-encoded, so their spaces, &, |, ( and ) are not taken as operators,
    // groups or token breaks. Example: 'a&b c' becomes 'a%26b+c'.
    this.condition = this.encodeCondtion(condition);

    checkParenthesis(this.condition);

    compiled = compile(this.condition);
    maxCellId = maxCellId(compiled);

  }

  /**
   * Get condition.
   * @return condition
   */
  public String getCondition() {
    return condition;
  }

  /**
   * Get number of cell used in condition.
   * @return number of cell
   */
  public int getMaxCellId() {
    return maxCellId;
  }

  /**
   * Check condition on given line on csv file.
   * @param cells actual line in csv file.
   * @param position actual line in csv file.
   * @return true if condition is true
   */
  public boolean checkCondition(ArrayList<String> cells, int position) {
    return executePart(compiled, cells, position);
  }

  /**
   * URLencode quoted strings in condition.
   * @param s condition text to change.
   * @return modified condition
   */
  private String encodeCondtion(String s) {
    RE r = new RE("'([^']*)'");
    String a = "";
    int i = 0;
    while (r.match(s, i) == true) {

      String c = r.getParen(1);
      a += s.substring(i, r.getParenStart(0)) + "'" + URLEncoder.encode(c) + "'";
      i = r.getParenEnd(0);
    }
    a += s.substring(i);
    return a;
  }
  
  /**
   * URLdecode quoted strings in condition.
   * @param s condition text to change.
   * @return modified condition
   */
  private String decodeCondtion(String s) {
    RE r = new RE("'([^']*)'");
    String a = "";
    int i = 0;
    while (r.match(s, i) == true) {

      String c = r.getParen(1);
      a += s.substring(i, r.getParenStart(0)) + "'" + URLDecoder.decode(c) + "'";
      i = r.getParenEnd(0);
    }
    a += s.substring(i);
    return a;
  }
  
  /**
   * Check numbet of parenthesis in condition.
   * @param s condition
   * @throws CSVConditionException if parenthesis do not match.
   */
  private void checkParenthesis(String s) throws CSVConditionException {
    // Only the totals are compared, so ")(" passes here. Its order is rejected later in compile.
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '(')
        count++;
      else if (s.charAt(i) == ')')
        count--;
    }
    if (count > 0)
      throw new CSVConditionException("Right parenthesis requaired in conditon '" + decodeCondtion(s) + "'");

    if (count < 0)
      throw new CSVConditionException("Left parenthesis requaired in conditon '" + decodeCondtion(s) + "'");
  }
  
  
  /**
   * Check numbet of ' in condition.
   * @param s condition
   * @throws CSVConditionException if ' do not match.
   */
  private void checkString(String s) throws CSVConditionException {
    boolean b = false;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\'') b = !b;

    }
    if (b == true)
      throw new CSVConditionException("Unquoted string in condtion '" + s + "'");

  }
  
  /**
   * Compile condition to diagram of parts to excecutain.
   * @param s condition
   * @return diagram of parts of condition
   * @throws CSVConditionException
   */
  private Part[] compile(String s) throws CSVConditionException {
    // The newline is an end marker, so the last single condition is also ended by a token the
    // regex matches.
    String text = s + '\n';

    // ')' is not a token. It is found by depth counting when its '(' is reached.
    RE r = new RE("[&|\\n(]");
    RE rw = new RE("^\\s*$");

    Vector <Part>v = new Vector <Part>();
    int i = 0;

    while (r.match(text, i) == true) {

      String symbol = text.substring(i, r.getParenStart(0));

      if (r.getParen(0).equals("\n")) {

        if (rw.match(symbol) == true) throw new CSVConditionException("Invalid condition '" + decodeCondtion(s) + "'");
        CondPart cp = compileSingle(symbol);

        // The and flag tells how this part joins the next one. The last part is always false.
        cp.and = false;
        v.add(cp);

      } else if (r.getParen(0).equals("|")) {

        if (rw.match(symbol) == true) throw new CSVConditionException("Single condition expected before operator | '"
            + decodeCondtion(s) + "'");

        CondPart cp = compileSingle(symbol);
        cp.and = false;
        v.add(cp);

      }

      else if (r.getParen(0).equals("&")) {

        if (rw.match(symbol) == true) throw new CSVConditionException("Single condition expected before operator & '"
            + decodeCondtion(s) + "'");

        CondPart cp = compileSingle(symbol);
        cp.and = true;
        v.add(cp);

      }

      else if (r.getParen(0).equals("(")) {
        // Only whitespace may come before '('. For example, "a=1 (b=2)" is rejected here.
        if (rw.match(symbol) == false)
          throw new CSVConditionException("Operator exptected after single condition '" + decodeCondtion(symbol) + "'");

        // find matching right parenthesis
        int count = 0;
        int pos1 = -1;
        // Depth counting from the '(' itself. The first point where depth returns to 0 is its
        // matching ')'.
        for (int x = r.getParenStart(0); x < text.length(); x++) {
          if (text.charAt(x) == '(')
            count++;
          else if (text.charAt(x) == ')') count--;
          if (count == 0) {
            pos1 = x;
            break;
          }
        }

        if (pos1 == -1) throw new InternalError("Invalid pos value !");

        String s2 = text.substring(r.getParenStart(0) + 1, pos1);
        if (rw.match(s2) == true) throw new CSVConditionException("Not empty condtion expected in parenthesis '"
            + decodeCondtion(s) + "'");

        ParenthesisPart cp = new ParenthesisPart();
        // The inner text is compiled recursively into its own part list.
        cp.parts = this.compile(s2);

        // The regex is matched again from the closing ')' to find the operator after the group.
        // That operator sets the group's and flag, and i moves past it so the inner text is not
        // scanned again.
        r.match(text, pos1);
        if (r.getParen(0).equals("&"))
          cp.and = true;
        else if (r.getParen(0).equals("|"))
          cp.and = false;
        else if (r.getParen(0).equals("\n")) cp.and = false;
        pos1++;
        // Only whitespace may come between ')' and the operator that follows.
        String str2 = text.substring(pos1, r.getParenStart(0));
        if (!rw.match(str2)) 
          throw new CSVConditionException("Operator exptected after right parenthesis '" + decodeCondtion(str2) + "'");

        v.add(cp);

      } else
        throw new InternalError("Invalid token '" + r.getParen(0) + "'");

      i = r.getParenEnd(0);
    }

    return v.toArray(new Part[0]);

  }

  /**
   * Parse single condition (without operator | or & ).
   * @param s condition
   * @return single condition parser
   * @throws CSVConditionException
   */
  private CondPart compileSingle(String s) throws CSVConditionException {
    CondPart p = new CondPart();
    // Each side is one token with no spaces. Quoted literals still fit, because encoding turned
    // their spaces into '+' and other characters into %XX.
    RE r = new RE("^\\s*([\\w\\[\\],.'%+\\-*]+)\\s*(==|!=|=|<=|>=|<|>|LIKE)\\s*([\\w\\[\\],.'%+\\-*]+)\\s*$");

    if (r.match(s) == false)
      throw new CSVConditionException("Invalid single condtion '" + s + "'");

    String left = r.getParen(1);
    String operator = r.getParen(2);
    String right = r.getParen(3);
    p.operator = operator;

    RE reCell = new RE("^CELL\\[(\\d+)\\]$", RE.MATCH_CASEINDEPENDENT);

    // get method correspondig to left or right side of condition

    int isString = 0;

    // If either side is a quoted literal, CELL references on both sides are read as strings.
    // Otherwise they are read as floats. Example: CELL[2]='abc' compares text, and CELL[2]>5
    // compares numbers.
    if (left.startsWith("'") && left.endsWith("'") || right.startsWith("'") && right.endsWith("'")) 
      isString = 1;

    if (left.startsWith("'") && left.endsWith("'")) {
      String c = this.decodeCondtion(left);
      // The literal is decoded back first, then its surrounding quotes are removed.
      p.left = c.substring(1, c.length() - 1);
    } else if (reCell.match(left)) {
      p.left = isString == 1 ? p.getStrAsCellMethod() : p.getStrAsFloatMethod();
      p.leftId = Integer.parseInt(reCell.getParen(1));
    } else if (left.equalsIgnoreCase("POS")) {
      p.left = p.getStrAsPosMethod();
    } else if (left.matches("^[A-Za-z]+$")) {
      p.left = isString == 1 ? p.getStrAsCellMethod() : p.getStrAsFloatMethod();
      p.leftId = CSV.cell4ExcelColumnName(left);
    } else {
      try {
        // A decimal comma is accepted: "2,5" becomes 2.5.
        left = left.replace(',', '.');
        p.left = Float.valueOf(left);

      } catch (NumberFormatException e) {
        throw new CSVConditionException("Number expected in expresion '" + left + "'");

      }
    }

    if (right.startsWith("'") && right.endsWith("'")) {
      String c = this.decodeCondtion(right);
      p.right = c.substring(1, c.length() - 1);
    } else if (reCell.match(right) == true) {
      p.right = isString == 1 ? p.getStrAsCellMethod() : p.getStrAsFloatMethod();
      p.rightId = Integer.parseInt(reCell.getParen(1));
    } else if (right.equalsIgnoreCase("POS")) {
      p.right = p.getStrAsPosMethod();
    } else if (right.matches("^[A-Za-z]+$")) {
      p.right = isString == 1 ? p.getStrAsCellMethod() : p.getStrAsFloatMethod();
      p.rightId = CSV.cell4ExcelColumnName(right);
    } else {

      try {
        right = right.replace(',', '.');
        p.right = Float.valueOf(right);
      } catch (NumberFormatException e) {
        throw new CSVConditionException("Number expected in expresion '" + right + "'");

      }
    }

    return p;
  }

  /**
   * Excecute compiled condition.
   * @param part
   * @param cells
   * @return true of condition if true
   */
  private boolean executePart(Part part[], ArrayList<String> cells, int position) {
    // Parts are combined strictly left to right with no precedence. a & b | c evaluates as (a & b)
    // | c.
    boolean b = false;

    for (int i = 0; i < part.length; i++) {

      if (i == 0) {
        b = part[i].execute(cells, position);
      } else if (part[i - 1].and == true) {
        boolean b2 = part[i].execute(cells, position);
        b = b & b2;
      }

      else {
        boolean b2 = part[i].execute(cells, position);
        b = b | b2;
      }

      // When the result is false and this part is followed by &, the next part stays false and
      // evaluation goes on with the later parts.
      if (b == false && part[i].and == true) continue;
      
      // skip following | parts once the result is true
      for (; b == true && i < part.length && part[i].and == false; i++) {
      }
      
    }

    return b;
  }

  /**
   * Find maximum number of cell in csv used in condtion
   * @param p 
   * @return maximum number of cells
   */
  private int maxCellId(Part p[]) {
    // Returns 0 when no part refers to a cell.
    int a = 0;
    for (int i = 0; i < p.length; i++) {
      int c = p[i].getMaxCellId();
      if (c > a) a = c;

    }

    return a;
  }

  /**
   * check like/i regular expressions of condtion
   * @param ob
   * @return regular expression for LIKE operator
   */
  private RE regPars(Object ob) {

    if (ob.toString().startsWith("/^")) {
      ob = ob.toString().substring(ob.toString().indexOf("^"));
     
    }

    RE ret = new RE(ob + "$");

    if (ob.toString().endsWith("/i") || ob.toString().endsWith("/I")) {
      String m = ob.toString().substring(0, ob.toString().lastIndexOf("/"));

      ret = new RE(m + "$", RE.MATCH_CASEINDEPENDENT);
    }

    return ret;
  }


  /**
   * Class that incpsulate condition.
   * 
   */
  abstract private class Part {
    /**
     * True when this part is followed by &.
     */
    protected boolean and = false;
    
    /**
     * Get cell from line
     * @param place place of lin to get (first cell get by 1)
     * @param cells readed datas of line
     * @return cell data
     * @throws IllegalArgumentException if place is out of bound
     */
    public String getCellAt(int place, ArrayList<String> cells) {
      // place is 1-based: place 1 is cells.get(0).
      if (place < 1 || place > cells.size())

        throw new IllegalArgumentException("Index of cell out of bound " + place);

      return cells.get(place - 1);
    }

    /**
     * Use in diagram as object.
     * Return Float number form cell expresion.
     * @param place place of lin to get (first cell get by 1)
     * @param cells readed datas of line
     * @return cell as float.
     */
    public Float  StrAsFloat(Integer place, ArrayList<String> cells, Integer i) {
      String str = getCellAt(place, cells);
      // Only the text matched by floatRE is converted, with a decimal comma turned into a point. A
      // cell with no number gives null, and the condition is then false.
      if (!floatRE.match(str)) return null;

      try {
        return Float.valueOf(floatRE.getParen(0).replace(',', '.'));
      } catch (NumberFormatException ex) {
        return null;
      }
    }

    /**
     * Use in diagram as object.
     * Return current line number.
     * @param place place of lin to get (first cell get by 1)
     * @param cells readed datas of line
     * @return line number as float.
     */
    public Float  StrAsPos(Integer place, ArrayList<String> cells, Integer position) {
      // place and cells are unused. All three accessors share one signature, so execute can invoke
      // any of them with the same arguments.
      return (float) position;
    }

    /**
     * Use in diagram as object.
     * Return cell as string.
     * @param place place of lin to get (first cell get by 1)
     * @param cells readed datas of line
     * @return cell as string.
     */
    public String  StrAsCell(Integer place, ArrayList<String> cells, Integer i) {

      return getCellAt(place, cells);
    }

    /**
     * Get method that returns cell data as float.
     * @return method to ex
     */
    protected Method getStrAsFloatMethod() {
      try {
        // getMethod finds only public methods with exactly these parameter types. Renaming or
        // changing the accessors breaks the lookup, and null is returned instead.
        Class[] paramsTypes = { Class.forName("java.lang.Integer"), Class.forName("java.util.ArrayList"), Class.forName("java.lang.Integer") };
        return this.getClass().getMethod("StrAsFloat",paramsTypes);
      } catch (Exception ex) {
        DebugMessage.println(ex);
        return null;
      }

    }
    protected Method getStrAsCellMethod() {
      try {
        Class[] paramsTypes = { Class.forName("java.lang.Integer"), Class.forName("java.util.ArrayList"), Class.forName("java.lang.Integer") };
        return this.getClass().getMethod("StrAsCell",paramsTypes);
      } catch (Exception ex) {
        DebugMessage.println(ex);
        return null;
      }

    }
    
    protected Method getStrAsPosMethod() {
      try {
        Class[] paramsTypes = { Class.forName("java.lang.Integer"), Class.forName("java.util.ArrayList"), Class.forName("java.lang.Integer") };
        return this.getClass().getMethod("StrAsPos",paramsTypes);
      } catch (Exception ex) {
        DebugMessage.println(ex);
        return null;
      }

    }
   
    /**
     * Execute part of condition
     * @param cells
     * @return true of condition works, false otherwise
     */
    public abstract boolean execute(ArrayList<String> cells, int pos);
    
    /**
     * 
     * @return maximum number of cell
     */
    public abstract int getMaxCellId();
    
  }

  /**
   * Single condition.
   * 
   */
  private class CondPart extends Part {
    private Object left = null;

    private int leftId = 0;

    private Object right = null;

    private int rightId = 0;

    private String operator = null;

    private CondPart() {
    }

    @Override
    public int getMaxCellId() {
      // A side that is a literal or POS keeps id 0, so it never raises the maximum.
      return leftId > rightId ? leftId : rightId;
    }

    /**
     * excecute condition
     * @param cells current cells of line
     */
    @Override
    public boolean execute(ArrayList<String> cells, int pos) {
      boolean ret = false;
      Object leftValue = left;
      Object rightValue = right;

      if (leftValue instanceof Method) {
        Object[] args = { leftId, cells, pos };

        try {
          // If the accessor throws or returns null, the condition is false for this line instead
          // of failing the query.
          leftValue = ((Method) leftValue).invoke(this, args);
        } catch (InvocationTargetException ex) {
          DebugMessage.println(ex.getCause());
          return false;
        } catch (Exception ex) {
          DebugMessage.println(ex);
          return false;
        }

        if (leftValue == null) return false;
      }

      if (rightValue instanceof Method) {
        Object[] args = { rightId, cells, pos };

        try {
          rightValue = ((Method) rightValue).invoke(this, args);

        } catch (InvocationTargetException ex) {
          DebugMessage.println(ex.getCause());
          return false;
        } catch (Exception ex) {
          DebugMessage.println(ex);
          return false;
        }

        if (rightValue == null) return false;

      }
      // Both sides must be the same type, Float with Float or String with String. Otherwise
      // the condition is false, except for LIKE.
      if (!operator.equals("LIKE") && leftValue.getClass() != rightValue.getClass()) return false;
      Comparable cLeft = (Comparable) leftValue;
      Comparable cRight = (Comparable) rightValue;

      // Each line sets ret only for its own operator. "=" and "==" mean the same.
      ret = operator.equals("==") && cLeft.compareTo(cRight) == 0 ? true : ret;
      ret = operator.equals("=") && cLeft.compareTo(cRight) == 0 ? true : ret;
      ret = operator.equals("!=") && cLeft.compareTo(cRight) != 0 ? true : ret;
      ret = operator.equals("<=") && cLeft.compareTo(cRight) <= 0 ? true : ret;
      ret = operator.equals(">=") && cLeft.compareTo(cRight) >= 0 ? true : ret;
      ret = operator.equals("<") && cLeft.compareTo(cRight) < 0 ? true : ret;
      ret = operator.equals(">") ? cLeft.compareTo(cRight) > 0 : ret;
      // The right value is the pattern, and it is compiled again on every evaluation.
      ret = operator.equals("LIKE") ? regPars(rightValue).match(leftValue.toString()) : ret;

      return ret;
    }

  }

  /**
   * Condition in parenthesis.
   * 
   */
  private class ParenthesisPart extends Part {
    Part[] parts = null;

    private ParenthesisPart() {
    }

    /**
     * excecute parenthesis
     * @param cells current cells of line
     */
    public boolean execute(ArrayList<String> cells, int position) {

      return executePart(parts, cells, position);
    }

    @Override
    public int getMaxCellId() {
      return maxCellId(parts);

    }

  }
}
