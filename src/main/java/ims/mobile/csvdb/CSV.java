package ims.mobile.csvdb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Class for reading CSV file.
 * 
 */
public class CSV {
  private String enc = "Cp1250";

  private InputStream is;

  private BufferedInputStream bis;

  /**
   * Create a CSV object.
   * 
   * @param is input stream with CSV data.
   * @param enc Charset of CSV file.
   */
  public CSV(InputStream is, String enc) {
    this.is = is;
    this.bis = new BufferedInputStream(is);
    this.enc = enc;
  }

  /**
   * Create a CSV object whith charset=WINDOWS-1250.
   */
  public CSV(InputStream is) {
    this(is, "Cp1250");
  }

  /**
   * Re-initialise a CSV file processor
   * 
   * @throws IOException if the underlying stream cannot be reset.
   */
  public void reset() throws IOException {
    this.is.reset();
    this.bis = new BufferedInputStream(this.is);
  }

  /**
   * Close a CSV file processor and the underling input stream.
   * 
   * @throws IOException if closing fails.
   */
  public void close() throws IOException {
    this.bis.close();
    this.is.close();
  }

  /**
   * Get cells in line that is current read.
   * 
   * 
   * @return Array of cells in line first cell in Cell[0]
   * @throws IOException if reading fails.
   */
  public String[] getNextCells() throws IOException {
    String line = null;
    if ((line = readLine(this.bis)) == null) return null;

    ArrayList<String> s = getCSVColumnsForLine(line);

    return s.toArray(new String[0]);
  }

  /**
   * Get cells in line that is current read.
   * 
   * 
   * @return List of cells in line first cell at index 0
   * @throws IOException if reading fails.
   */
  public ArrayList<String> getNextCellsAsList() throws IOException {
    String line = null;
    if ((line = readLine(this.bis)) == null) return null;

    return getCSVColumnsForLine(line);
  }

  /**
   * Get line count of csv file.
   * 
   * @return Number of lines.
   * @throws IOException
   */
  public int getLineCount() throws IOException {
    int ret = 0;

    while (readLine(this.bis) != null)
      ret++;

    // Counting consumes the stream, so it is reset before returning. Counting also stops at the
    // first empty line.
    this.reset();

    return ret;
  }

  /**
   * Get read line from input stream.
   * 
   * 
   * @return CSV line
   * @throws IOException if reading fails.
   */
  private String readLine(BufferedInputStream inputStream) throws IOException {
    // Lines longer than 4095 bytes are cut at that length; later bytes of the line are read and
    // dropped.
    byte[] buf = new byte[4096];
    int c, index = 0, quote = 0;

    // a carriage return or line feed ends the line only outside of quotes
    while ((c = inputStream.read()) != -1 && (quote != 0 || (c != '\r' && c != '\n'))) {
      // Every double quote flips the state, so an escaped "" flips it twice and leaves it
      // unchanged.
      if (c == '\"') quote = quote == 0 ? 1 : 0;
      // '\n' is never stored, so a CRLF line ending leaves no newline at the start of the next
      // line.
      if (c != '\n' && (index + 1) < buf.length) buf[index++] = (byte) c;
    }
    if (c == '\r') {
      inputStream.mark(1);
      if (inputStream.read() != '\n') inputStream.reset();
    }
    // An empty line returns null, so reading stops there just as at the end of the stream.
    if (index == 0) return null;
    return new String(buf, 0, index, this.enc);
  }

  /**
   * parse line to array of cells changing "" to ".
   * 
   * @param line line to parse
   * @return Array of strings that contains value of cell, first cell in
   *         line is cell[0].
   */
  public static ArrayList<String> getCSVColumnsForLine(String line) {
    ArrayList<String> list = new ArrayList<String>();

    String temp = "";
    boolean mode = false;

    for (int i = 0; i < line.length(); i++) {
      // ';' separates cells, but not inside double quotes, and "" inside quotes becomes one quote.
      // Example: a;"b;c";"d""e" gives [a, b;c, d"e].
      if (mode == false && line.charAt(i) == '\"')
        mode = true;
      else if (mode == true && line.charAt(i) == '\"'
          && i < line.length() - 1 && line.charAt(i + 1) == '\"') {
        temp += "\"";
        i++;
      } else if (mode == true && line.charAt(i) == '\"')
        mode = false;
      else if (mode == true && line.charAt(i) == ';') {
        temp += ";";
      }

      else if (mode == false && line.charAt(i) == ';') {
        list.add(temp);
        temp = "";
      }

      else
        temp += line.charAt(i);

    }
    // An empty last cell is not added, so "a;" gives [a] and an empty line gives an empty list.
    if (!temp.equals(""))
      list.add(temp);

    return list;
  }

  /**
   * Coverte A to 1 etc
   * 
   * @param name name of CSV file cell in EXCEL style
   * @return Numeric value of cell
   */
  public static int cell4ExcelColumnName(String name) {
    // 'A' is 64 + 1, so letters map A=1 to Z=26 and each earlier letter has weight 26. Example:
    // "AB" = 1*26 + 2 = 28. Lower-case letters count as upper-case ones.
    int s = 0;
    name = name.toUpperCase(Locale.ROOT);

    for (int i = 0; i < name.length(); i++) {
      if (i == name.length() - 1)
        s += name.charAt(i) - 64;
      else
        s += (name.charAt(i) - 64) * Math.pow(26, name.length() - i - 1);

    }

    return s;
  }
}
