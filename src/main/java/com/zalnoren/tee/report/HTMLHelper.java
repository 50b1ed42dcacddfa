/*
 * Static helpers that write HTML 4 markup to a BufferedWriter or return it as strings. They cover
 * the page header and closing, tables and rows, links, coloured and tagged text, div markers and a
 * legend table of levels. Header, table and row writers flush after writing. Opening and closing
 * tags come from separate calls, so callers must pair `writeDefaultHeader` or
 * `writeAutoReloadHeader` with `closeHTML`, and `createTable` with `closeTable`. Text passes
 * through `HtmlEscapeSymbols` only where a method's escape or normalize flag asks for it; every
 * other argument is written as given.
 */
package com.zalnoren.tee.report;

import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.util.HtmlEscapeSymbols;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class HTMLHelper {
  /**
   * Tag names are kept upper case and attribute names lower case. They are joined with `<`, `/`
   * and `>` when written.
   */
  public static final String TITLE = "TITLE";
  public static final String HTML = "HTML";
  public static final String HEAD = "HEAD";
  public static final String BODY = "BODY";
  public static final String TABLE = "TABLE";
  public static final String TR = "TR";
  public static final String TD = "TD";
  public static final String BR = "BR";
  public static final String HR = "HR";
  public static final String FONT = "FONT";
  public static final String COLOUR = "color";
  public static final String WIDTH = "width";
  public static final String SIZE = "size";
  public static final String BORDER = "border";
  public static final String BGCOLOUR = "bgcolor";
  public static final String PRE = "PRE";
  public static final String ITALIC = "I";
  public static final String INDENT = "  ";
  public static final String A = "A";
  public static final String HREF = "href";
  public static final String CELLSPACE = "cellspace";
  public static final String COLSPAN = "colspan";

  private HTMLHelper() {
  }

  /**
   * Used as the break interval for `breakLine` and as the length above which normalized cells get
   * broken.
   */
  public static final int MAX_LINELEN = 100;
  /**
   * Read through PropertyUtils, with "\n" passed as the fallback.
   */
  public static final String LINE_SEPARATOR = PropertyUtils.getProperty(null, "line.separator", "\n");

  public static void writeDefaultHeader(String title, BufferedWriter out) throws IOException {
    // A period of -1 fails the `> 0` check, so no refresh META tag is written.
    writeAutoReloadHeader(title, -1, out);
  }

  /**
   * Leaves BODY open for `closeHTML`. The title is written unescaped.
   */
  public static void writeAutoReloadHeader(String title, int timePeriodInSeconds, BufferedWriter out)
      throws IOException {
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
    out.newLine();
    out.write('<' + HTML + '>');
    out.newLine();
    out.write('<' + HEAD + '>');
    out.newLine();
    if (timePeriodInSeconds > 0) {
      out.write("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" + timePeriodInSeconds + "\">");
      out.newLine();
    }
    out.write('<' + TITLE + '>' + title + '<' + '/' + TITLE + '>');
    out.newLine();
    out.write("</" + HEAD + '>');
    out.newLine();
    out.write('<' + BODY + '>');
    out.newLine();
    out.flush();
  }

  /**
   * Leaves the table open for `closeTable`. A space follows the tag name even when `params` is
   * null.
   */
  public static void createTable(Dictionary params, BufferedWriter out) throws IOException {
    out.write('<' + TABLE + ' ');
    if (params != null) {
      out.write(propsToString(params));
    }
    out.write('>');
    out.newLine();
    out.flush();
  }

  /**
   * The columns array is changed in place when normalization applies. Each cell goes on its own
   * tab-indented lines.
   */
  public static void writeTableRow(String[] columns, Dictionary rowProps, boolean[] normalizeContent, BufferedWriter out)
      throws IOException {
    out.write('<' + TR + ' ');
    if (rowProps != null) {
      out.write(propsToString(rowProps));
    }
    out.write('>');
    out.newLine();

    normalize(columns, normalizeContent);
    for (int i = 0; i < columns.length; i++) {
      out.write("\t<" + TD + '>');
      out.newLine();
      out.write("\t\t" + columns[i]);
      out.newLine();
      out.write("\t</" + TD + '>');
      out.newLine();
    }
    out.write("</" + TR + '>');
    out.newLine();
    out.flush();
  }

  /**
   * When `colProps` is not null, it is indexed by column and each entry cast to Dictionary. It
   * therefore needs at least `columns.length` entries.
   */
  public static void writeTableRow(String[] columns, List colProps, Dictionary rowProps, boolean[] normalizeContent, BufferedWriter out)
      throws IOException {
    out.write('<' + TR);
    if (rowProps != null) {
      out.write(' ' + propsToString(rowProps));
    }
    out.write('>');
    out.newLine();

    normalize(columns, normalizeContent);
    for (int i = 0; i < columns.length; i++) {
      out.write("\t<" + TD);
      if (colProps != null) {
        out.write(' ' + propsToString(((Dictionary) colProps.get(i))));
      }
      out.write('>');
      out.newLine();
      out.write("\t\t" + columns[i]);
      out.newLine();
      out.write("\t</" + TD + '>');
      out.newLine();
    }
    out.write("</" + TR + '>');
    out.newLine();
    out.flush();
  }

  /**
   * Writes a `<BR/>` line after the table end.
   */
  public static void closeTable(BufferedWriter out) throws IOException {
    out.write("</" + TABLE + '>');
    newLine(out);
    out.flush();
  }

  public static void closeHTML(BufferedWriter out) throws IOException {
    out.write("</" + BODY + '>');
    newLine(out);
    out.write("</" + HTML + '>');
    // No line break follows the closing HTML tag.
    out.flush();
  }

  public static void newLine(BufferedWriter out) throws IOException {
    out.write('<' + BR + '/' + '>');
    out.newLine();
  }

  public static String getIndentString(int indent, String data) {
    return getIndentString(indent, data, false);
  }

  public static String getIndentString(int indent, String data, boolean escape) {
    return getIndentString(indent, data, escape, false);
  }

  /**
   * Reads the data line by line and prefixes each line with `indent` copies of INDENT. It rejoins
   * the lines with '\n' and drops the last one. For example, indent 2 with "a\r\nb\n" gives "
   * a\n    b". `breakLines` has effect only together with `escape`. A zero or negative indent adds
   * nothing.
   */
  public static String getIndentString(int indent, String data, boolean escape, boolean breakLines) {
    // Empty data has no lines to indent.
    if (data.length() == 0) {
      return data;
    }
    StringReader sr = new StringReader(data);
    // The buffer is capped at 1024 chars; data is non-empty here, so the size is at least 1.
    int bufSize = data.length() > 1024 ? 1024 : data.length();
    BufferedReader br = new BufferedReader(sr, bufSize);
    StringBuffer res = new StringBuffer(data.length());
    String tmp = null;
    try {
      while ((tmp = br.readLine()) != null) {
        for (int i = 0; i < indent; i++) {
          res.append(INDENT);
        }
        if (escape) {
          tmp = HtmlEscapeSymbols.replaceEntities(tmp);
          if (breakLines) {
            tmp = breakLine(tmp, LINE_SEPARATOR);
          }
        }
        res.append(tmp);
        res.append('\n');
      }
    } catch (IOException ioe) {
      //can't be, reading from string
    }
    // Removes the '\n' appended after the last line, so a trailing line terminator in the input is
    // not kept.
    return res.toString().substring(0, res.length() - 1);
  }

  public static void addLink(String location, String show, BufferedWriter out) throws IOException {
    out.write(createLinkString(location, show));
    out.newLine();
    out.flush();
  }

  /**
   * INDENT puts two spaces between the tag and the attribute. For example, ("x.html", null,
   * "href") gives `<A  href="x.html">x.html</A>`.
   */
  public static String createLinkString(String location, String show, String special) {
    StringBuffer res = new StringBuffer();
    res.append('<');
    res.append(A);
    res.append(INDENT);
    res.append(special);
    res.append("=\"");
    res.append(location);
    res.append("\">");
    res.append(show != null ? show : location);
    res.append("</");
    res.append(A);
    res.append('>');
    return res.toString();
  }

  public static String createLinkString(String location, String show) {
    return createLinkString(location, show, HREF);
  }

  /**
   * Only the first min(text.length, normalize.length) entries are considered, so a short flag
   * array leaves later cells untouched. A flagged cell is escaped, then broken with `<BR/>` when
   * longer than MAX_LINELEN.
   */
  private static void normalize(String[] text, boolean[] normalize) {
    if (normalize != null) {
      int count = text.length < normalize.length ? text.length : normalize.length;
      for (int i = 0; i < count; i++) {
        if (normalize[i]) {
          text[i] = HtmlEscapeSymbols.replaceEntities(text[i]);
          if (text[i].length() > MAX_LINELEN) {
            text[i] = breakLine(text[i], '<' + BR + '/' + '>');
          }
        }
      }
    }
  }

  public static String getColoured(String txt, String colour) {
    StringBuffer res = new StringBuffer();
    res.append('<');
    res.append(FONT);
    res.append(' ');
    res.append(COLOUR);
    res.append("=\"");
    res.append(colour);
    res.append("\">");
    res.append(txt);
    res.append('<');
    res.append('/');
    res.append(FONT);
    res.append('>');
    return res.toString();
  }

  public static String decorateText(String text, String decor) {
    StringBuffer res = new StringBuffer();
    res.append('<');
    res.append(decor);
    res.append('>');
    res.append(text);
    res.append('<');
    res.append('/');
    res.append(decor);
    res.append('>');
    return res.toString();
  }


  /**
   * <param name="params">A hastable where the key in the table is the param name (like color) and the
   * value is the param value (like #FF0000 or 100% or "center" or "right" etc.</param>
   * <p/>
   * This method assumes that the keys are strings and the vaues are strings.
   */
  private static String propsToString(Dictionary params) {
    // Pairs come out in the dictionary's key enumeration order, each as `name="value"` followed by
    // a space; an entry whose value is null is skipped.
    StringBuffer res = new StringBuffer();
    Enumeration e = params.keys();
    while (e.hasMoreElements()) {
      String param = (String) e.nextElement();
      String val = (String) params.get(param);
      if (val != null) {
        res.append(param);
        res.append("=\"");
        res.append(val);
        res.append("\" ");
      }
    }
    return res.toString();
  }

  /**
   * Each byte is masked to 0–255 and written as two lower-case hex digits, zero-padded. For
   * example, {0x0A, (byte) 0xFF, 0} gives "#0aff00".
   */
  public static String byteArrayToRGB(byte[] bytes) {
    if (bytes.length != 3) {
      throw new IllegalArgumentException("The array must contain exactly 3 bytes");
    }

    StringBuffer res = new StringBuffer(7);
    res.append('#');
    for (int i = 0; i < bytes.length; i++) {
      int hex = bytes[i] & 0xFF;
      res.append(((hex < 16) ? "0" : "") + Integer.toHexString(hex));
    }
    return res.toString();
  }

  /**
   * Inserts the breaker before the characters at index 100, 200 and so on. A 250-character string
   * becomes segments of 100, 100 and 50. A string of 100 characters or fewer comes back unchanged.
   */
  public static String breakLine(String l, String breaker) {
    StringBuffer buf = new StringBuffer(l.length());
    for (int i = 0; i < l.length(); i++) {
      if (i >= MAX_LINELEN && i % MAX_LINELEN == 0) {
        buf.append(breaker);
      }
      buf.append(l.charAt(i));
    }
    return buf.toString();
  }

  /**
   * Writes a `<BR/>`, then a borderless table with one header row and one row per level: the level
   * name coloured with its RGB bytes, next to its description.
   */
  public static void printLevelsTable(Level levels[], BufferedWriter out) throws IOException {
    Hashtable props = new Hashtable(1);
    props.put(BORDER, "0");
    newLine(out);
    createTable(props, out);

    // The same Hashtable is cleared and reused for the header cell, which spans both columns.
    props.clear();
    props.put(CELLSPACE, "5");
    props.put(COLSPAN, "2");

    // Passes a one-element column list to match the single header cell, and no row properties.
    writeTableRow(new String[] {"Test levels description"}, Collections.singletonList(props), null, null, out);

    // The name cell already holds FONT markup, so only the description is escaped and broken.
    boolean[] normalize = new boolean[]{false, true};
    for (int i = 0; i < levels.length; i++) {
      String levColor = HTMLHelper.getColoured(levels[i].getName(), HTMLHelper.byteArrayToRGB(levels[i].getColor()));
      HTMLHelper.writeTableRow(new String[]{levColor, levels[i].getDescription()}, null, normalize, out);
    }
    closeTable(out);
    out.flush();
  }

  public static String addDivDecoration(String id, String level, boolean start, String message) {
    StringBuffer fb = new StringBuffer(101);

    fb.append("<div id=\"").append(id).append('@').append(start ? "start" : "end").append('"');
    if (level != null && level.length() > 0) {
      fb.append(" result=\"").append(level).append('"');
    }
    fb.append('>');
    fb.append(message);
    fb.append("</div>");

    return fb.toString();
  }

  /**
   * An IOException is swallowed here, and nothing is flushed.
   */
  public static void horizontalLine(BufferedWriter out) {
    try {
      out.write('<' + HR + '/' + '>');
      out.newLine();
    } catch (IOException ioe) {

    }
  }
}
