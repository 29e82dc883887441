/*
 * Turns the app's XML note formats into JSON strings or value lists, and checks stored spreadsheet
 * XML against a JSON spreadsheet. Each method builds its own pull parser over the input's bytes
 * with namespace processing off, walks events until END_DOCUMENT, and acts only on START_TAG
 * events whose names it knows, reading element text with nextText. Calls share no state: row and
 * column context lives in locals and carries from a row tag to the col tags after it. Most per-tag
 * failures are logged through AppLog and skipped, so results hold whatever parsed;
 * parseNoteAttributes instead lets parser and number errors reach the caller.
 */
package com.zenratro.secnotes.utils;

import android.text.Html;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;

import app.spreadsheet.Cell;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlNoteParser {

    /**
     * Returns true when every non-empty text cell in the JSON's body.rows has the same trimmed
     * text at the same row and column in the XML content. The XML is first flattened into
     * obtainedRowInfo, a map from row number string to a map from column number string to trimmed
     * plain text. The JSON is then walked and each of its cells is checked against that map. Cells
     * present only in the XML are never looked at. Any exception, including a JSON cell whose row
     * or column the XML lacks, makes the result false.
     */
    public static boolean hasSameRows(String content, String obtainedRows) {
        JSONObject obtainedRowInfo = new JSONObject();
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            // getBytes uses the platform default charset, and passing null as the encoding to
            // setInput lets the parser detect the encoding from the bytes.
            ByteArrayInputStream in_s = new ByteArrayInputStream(content.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            int eventType = parser.getEventType();
            String tag;
            // -1 means no valid row is open, so col tags are ignored until a row tag with a
            // parsable value arrives.
            int rowNumber = -1;
            int foundColumnNumber, foundRowNumber;
            String foundText;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("row")) {
                        try {
                            // A missing value attribute gives null and the trim throws, as does a
                            // non-numeric value; both reset rowNumber to -1 so that row's cols are
                            // skipped rather than filed under the previous row.
                            foundRowNumber = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                            rowNumber = foundRowNumber;
                        } catch (Exception ex) {
                            AppLog.addLogMessage("Error parsing - " + content);
                            AppLog.addMessageWithExceptionAndSend("Got error checking row: " + rowNumber, ex, true);
                            rowNumber = -1;
                        }
                    } else if (rowNumber != -1 && tag.equals("col")) {
                        // This parse sits outside the inner try, so a bad col value ends the whole
                        // check through the outer catch and returns false.
                        foundColumnNumber = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                        try {
                            // nextText reads the element's text and leaves the parser on its
                            // END_TAG; Html.fromHtml turns markup and entities into plain text
                            // before trimming. Example: <col value="3"> Total </col> inside row 2
                            // stores "Total" at obtainedRowInfo["2"]["3"].
                            foundText = Html.fromHtml(parser.nextText(), 0).toString().trim();
                            if (!obtainedRowInfo.has(Integer.toString(rowNumber))) {
                                obtainedRowInfo.put(Integer.toString(rowNumber), new JSONObject());
                            }
                            // A repeated col number in the same row overwrites the earlier text.
                            obtainedRowInfo.getJSONObject(Integer.toString(rowNumber)).put(Integer.toString(foundColumnNumber), foundText);
                        } catch (Exception ex2) {
                            AppLog.addLogMessage("Error parsing - " + content);
                            AppLog.addMessageWithExceptionAndSend("Error adding value", ex2, true);
                        }
                    }
                }
                eventType = parser.next();
            }
            JSONObject givenRows;
            try {
                // obtainedRows must be JSON with a body object holding a rows map; each row holds
                // a cells map whose entries may carry text.
                givenRows = (new JSONObject(obtainedRows)).getJSONObject("body");
                AppLog.addLogMessage(givenRows.toString());
                Iterator<String> rowNames = givenRows.getJSONObject("rows").keys();
                while (rowNames.hasNext()) {
                    String rowName = rowNames.next();
                    // Keys that AppUtils.isReservedKey flags are not compared, at both the row and
                    // the column level.
                    if (AppUtils.isReservedKey(rowName))
                        continue;
                    Iterator<String> columnNames = givenRows.getJSONObject("rows").getJSONObject(rowName).getJSONObject("cells").keys();
                    while (columnNames.hasNext()) {
                        String columnName = columnNames.next();
                        if (AppUtils.isReservedKey(columnName))
                            continue;
                        if (givenRows.getJSONObject("rows").getJSONObject(rowName).getJSONObject("cells").getJSONObject(columnName).has("text")) {
                            String givenText = givenRows.getJSONObject("rows").getJSONObject(rowName).getJSONObject("cells").getJSONObject(columnName).getString("text");
                            // Blank JSON cells are not compared, so they match even when the XML
                            // has no such cell.
                            if (givenText.trim().isEmpty())
                                continue;
                            // Both sides are trimmed before comparing, and the first mismatch
                            // returns false at once. A row or column missing from obtainedRowInfo
                            // makes getJSONObject or getString throw, which the catch below turns
                            // into false.
                            if (!givenText.trim().equals(obtainedRowInfo.getJSONObject(rowName).getString(columnName))) {
                                AppLog.addLogMessage("Rows different - " + rowName + "/" + columnName);
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.addException(e);
                return false;
            }

        } catch (Exception ex) {
            // Reached for parser setup or read errors and for a bad col value; each of them
            // reports false.
            AppLog.addLogMessage("Error parsing - " + content);
            AppLog.addExceptionAndSend(ex, true);
            return false;
        }
        // Reached only when every compared cell matched, which includes a JSON with no comparable
        // cells.
        return true;
    }

    /**
     * Builds a JSON string holding whichever of bookmark, font, bgcol, txtsize and body are
     * present, keyed by the tag names. bookmark stays a number, font, bgcol and txtsize are byte
     * codes turned into display values by AppUtils, and body is kept as raw text. A bad value for
     * one tag is logged and that key left out, but a setup or read error returns null.
     */
    public static String parseNote(String noteData) {
        JSONObject returnNote = new JSONObject();
        String tag = "";
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            ByteArrayInputStream in_s = new ByteArrayInputStream(noteData.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    // Other tag names, including any wrapper element, match no case and are passed
                    // over by parser.next.
                    switch (tag) {
                        case "bookmark":
                            try {
                                // Integer.parseInt does not trim, so bookmark text with
                                // surrounding whitespace throws and no bookmark key is written.
                                returnNote.put("bookmark", Integer.parseInt(parser.nextText()));

                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding note bookmark", ex, true);
                            }
                            break;
                        case "font":
                            try {
                                // Byte.parseByte accepts only -128 to 127, so a code such as 200
                                // throws and the key is left out.
                                returnNote.put("font", AppUtils.fontName(Byte.parseByte(parser.nextText())));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding note font", ex, true);
                            }
                            break;
                        case "bgcol": {
                            try {
                                // "#fff6d5" is the colour passed to colorForCode as the fallback for
                                // this byte.
                                returnNote.put("bgcol", AppUtils.colorForCode(Byte.parseByte(parser.nextText()), "#fff6d5"));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding note bgcol", ex, true);
                            }

                        }
                        break;
                        case "txtsize":
                            try {
                                returnNote.put("txtsize", AppUtils.fontSizeToString(Byte.parseByte(parser.nextText())));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding note txtsize", ex, true);
                            }
                            break;
                        case "body":
                            // body has no try of its own: nextText throws if the element contains
                            // child tags, and that reaches the outer catch, making the whole
                            // result null. A later body tag overwrites an earlier one.
                            returnNote.put("body", parser.nextText());
                            break;
                    }
                }
                eventType = parser.next();
            }
            return returnNote.toString();
        } catch (Exception ex) {
            AppLog.addLogMessage("Error parsing - " + noteData);
            AppLog.addMessageWithExceptionAndSend("Got Exception", ex, true);
            // Callers get null here rather than a partial JSON string.
            return null;
        }
    }

    /**
     * Builds a JSON string with font, txtsize and autoarrange settings plus a body array holding
     * one object per item tag, in document order. Each item gets checked, comment and text, with
     * comment and text passed through Html.fromHtml and trimmed. Unlike parseNote, a failure does
     * not produce null: the object built so far is returned. body is only added when the whole
     * document was read.
     */
    public static String parseChecklist(String noteData) {
        JSONObject returnNote = new JSONObject();
        JSONArray body = new JSONArray();
        String tag = "";
        try {

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            ByteArrayInputStream in_s = new ByteArrayInputStream(noteData.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(in_s, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    switch (tag) {
                        case "item":
                            JSONObject item = new JSONObject();
                            // A missing checked attribute stores false; Boolean.parseBoolean gives
                            // true only for "true" in any letter case, so any other value also
                            // stores false.
                            if (parser.getAttributeValue(null, "checked") != null)
                                try {
                                    item.put("checked", Boolean.parseBoolean(parser.getAttributeValue(null, "checked")));
                                } catch (Exception ex) {
                                    AppLog.addLogMessage("Error parsing - " + noteData);
                                    AppLog.addMessageWithExceptionAndSend("Got exception adding checklist checked", ex, true);
                                }
                            else
                                item.put("checked", false);
                            String itemText = "";
                            // The comment is an attribute, and attributes can only be read while
                            // the parser sits on the start tag, so it must be read before nextText
                            // moves the parser on.
                            if (parser.getAttributeValue(null, "comment") != null)
                                itemText = parser.getAttributeValue(null, "comment");

                            try {
                                item.put("comment", Html.fromHtml(itemText, 0).toString().trim());
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding checklist comment", ex, true);
                            }
                            try {
                                // The item reaches body only after its text is read; if nextText
                                // throws, for example on an item with child tags, the whole item
                                // is dropped, along with its checked and comment values.
                                item.put("text", Html.fromHtml(parser.nextText(), 0).toString().trim());
                                body.put(item);
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding checklist text", ex, true);
                            }
                            break;
                        case "font":
                            try {
                                returnNote.put("font", AppUtils.fontName(Byte.parseByte(parser.nextText())));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding checklist font", ex, true);
                            }
                            break;
                        case "txtsize":
                            try {
                                returnNote.put("txtsize", AppUtils.fontSizeToString(Byte.parseByte(parser.nextText())));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding checklist txtsize", ex, true);
                            }
                            break;
                        case "autoarrange":
                            try {
                                // autoarrange accepts any text and stores true only for "true",
                                // ignoring case.
                                returnNote.put("autoarrange", Boolean.parseBoolean(parser.nextText()));
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + noteData);
                                AppLog.addMessageWithExceptionAndSend("Got exception adding checklist autoarrange", ex, true);
                            }
                            break;
                    }
                }
                eventType = parser.next();
            }

            // body is written only after the loop ends normally, so a read error leaves the
            // returned JSON without a body key.
            returnNote.put("body", body);
        } catch (Exception ex) {
            AppLog.addLogMessage("Error parsing - " + noteData);
            AppLog.addMessageWithExceptionAndSend("Got Exception", ex, true);
            AppLog.addException(ex);
        }
        // Returns {} when parser setup itself fails, since nothing was put yet.
        return returnNote.toString();
    }

    /**
     * Converts spreadsheet XML into the JSON layout that starts from
     * SpreadsheetEdit.emptySpreadsheetBody(). Errors on a single tag are logged and skipped. A parser
     * error ends the loop early, and whatever was built up to that point is returned.
     */
    public static String parseSpreadsheet(String xmlData) {
        JSONObject spreadsheetData = new JSONObject();
        JSONObject spreadsheetBody = new JSONObject();
        // Counts the styles this method appends, so the first cell needing a style gets index 0,
        // the next 1, and so on.
        int styleNumber = -1;
        try {
            spreadsheetData = new JSONObject(SpreadsheetEdit.emptySpreadsheetBody());
            // spreadsheetBody is a reference into spreadsheetData, so every change made through it
            // below shows up in the string returned at the end. Later steps expect body to hold a
            // rows map, a cols map and a styles array.
            spreadsheetBody = spreadsheetData.getJSONObject("body");
        } catch (Exception ex) {
        }
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            ByteArrayInputStream in_s = new ByteArrayInputStream(xmlData.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);
        } catch (Exception ex) {
            AppLog.addLogMessage("Error parsing - " + xmlData);
            AppLog.addExceptionAndSend(ex, true);
            // On setup failure the template is returned unchanged rather than null.
            return spreadsheetData.toString();
        }
        int eventType = -1;
        int row = -1;
        int column = -1;
        String text = "";
        Cell cell;
        try {
            // If this throws, eventType stays -1, which is neither START_TAG nor END_DOCUMENT, so
            // the loop goes straight to parser.next.
            eventType = parser.getEventType();
        } catch (Exception ex) {
            AppLog.addLogMessage("Error parsing - " + xmlData);
            AppLog.addMessageWithExceptionAndSend("Error from getEventType - ", ex, true);
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                switch (tag) {
                    case "rowdim":
                        try {
                            // The row attribute is used as the key exactly as written, with no
                            // trimming or number parsing, while height must parse as an int.
                            // Example: rowdim row="4" height="30" sets rows["4"].height to 30.
                            String rowNumber = parser.getAttributeValue(null, "row");
                            int rowHeight = Integer.parseInt(parser.getAttributeValue(null, "height"));
                            if (!spreadsheetBody.getJSONObject("rows").has(rowNumber))
                                spreadsheetBody.getJSONObject("rows").put(rowNumber, new JSONObject());
                            spreadsheetBody.getJSONObject("rows").getJSONObject(rowNumber).put("height", rowHeight);
                        } catch (Exception ex) {
                            AppLog.addLogMessage("Error parsing - " + xmlData);
                            AppLog.addMessageWithExceptionAndSend("Got error parsing rowdim", ex, true);
                        }
                        break;
                    case "coldim":
                        try {
                            // Same pattern for columns: col is the key as written and width must
                            // parse as an int, stored as cols[col].width.
                            String columnName = parser.getAttributeValue(null, "col");
                            int columnWidth = Integer.parseInt(parser.getAttributeValue(null, "width"));
                            if (!spreadsheetBody.getJSONObject("cols").has(columnName))
                                spreadsheetBody.getJSONObject("cols").put(columnName, new JSONObject());
                            spreadsheetBody.getJSONObject("cols").getJSONObject(columnName).put("width", columnWidth);
                        } catch (Exception ex) {
                            AppLog.addLogMessage("Error parsing - " + xmlData);
                            AppLog.addMessageWithExceptionAndSend("Got error parsing coldim", ex, true);
                        }
                        break;
                    case "row":
                        try {
                            // Sets the current row for the col tags that follow; a missing or bad
                            // value resets it to -1 so those cols are skipped.
                            row = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                        } catch (Exception ex) {
                            AppLog.addLogMessage("Error parsing - " + xmlData);
                            AppLog.addMessageWithExceptionAndSend("Got error checking row: " + row, ex, true);
                            row = -1;
                        }
                        break;
                    default:
                        // col is handled in default because the cases match whole tag names; a col
                        // before any valid row is ignored.
                        if (row != -1 && tag.equals("col")) {
                            JSONObject styleData;
                            try {
                                // If the column cannot be read or the Cell cannot be made, break
                                // leaves the switch and this col is skipped entirely, text
                                // included.
                                column = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                                cell = new Cell(row, column);
                                styleData = new JSONObject();
                            } catch (Exception ex) {
                                AppLog.addLogMessage("Error parsing - " + xmlData);
                                AppLog.addMessageWithExceptionAndSend("Got exception from tag - " + tag, ex, true);
                                break;
                            }
                            try {
                                // Flags are bits mapped below: 1 bold, 2 italic, 4 strike, 256,
                                // 512 and 1024 horizontal align, 2048, 4096 and 8192 vertical
                                // align. Example: flags="259" is 256+2+1, giving font bold and
                                // italic plus align left.
                                if (parser.getAttributeValue(null, "flags") != null) {
                                    cell.setStyleFlags(Short.parseShort(parser.getAttributeValue(null, "flags")));
                                    if (cell.hasStyle((short) (1))) {
                                        if (!styleData.has("font"))
                                            styleData.put("font", new JSONObject());
                                        styleData.getJSONObject("font").put("bold", true);
                                    }
                                    if (cell.hasStyle((short) (2))) {
                                        if (!styleData.has("font"))
                                            styleData.put("font", new JSONObject());
                                        styleData.getJSONObject("font").put("italic", true);
                                    }
                                    if (cell.hasStyle((short) (4))) {
                                        styleData.put("strike", true);
                                    }
                                    // Only one horizontal align is kept, checked as left, then
                                    // center, then right, so flags 768 (256+512) gives left.
                                    if (cell.hasStyle((short) (256))) {
                                        styleData.put("align", "left");
                                    } else if (cell.hasStyle((short) (512))) {
                                        styleData.put("align", "center");
                                    } else if (cell.hasStyle((short) (1024))) {
                                        styleData.put("align", "right");
                                    }
                                    // Vertical align checks bottom first, then middle, then top,
                                    // so flags 6144 (2048+4096) gives middle.
                                    if (cell.hasStyle((short) (8192))) {
                                        styleData.put("valign", "bottom");
                                    } else if (cell.hasStyle((short) (4096))) {
                                        styleData.put("valign", "middle");
                                    } else if (cell.hasStyle((short) (2048))) {
                                        styleData.put("valign", "top");
                                    }
                                }
                                if (parser.getAttributeValue(null, "bgcol") != null) {
                                    // colorOrDefault maps the byte code to a colour with #ffffff
                                    // as fallback; #ffffff is kept out of styleData but is still
                                    // passed to the cell.
                                    String bgcolor = AppUtils.colorOrDefault(Byte.parseByte(parser.getAttributeValue(null, "bgcol")), "#ffffff");
                                    if (!bgcolor.equals("#ffffff"))
                                        styleData.put("bgcolor", bgcolor);
                                    cell.setBackgroundColor(bgcolor);
                                }
                                if (parser.getAttributeValue(null, "txtcol") != null) {
                                    // Same pattern for text colour, with #222222 as the value kept
                                    // out of styleData.
                                    String txtcl = AppUtils.colorOrDefault(Byte.parseByte(parser.getAttributeValue(null, "txtcol")), "#222222");
                                    if (!txtcl.equals("#222222"))
                                        styleData.put("color", txtcl);
                                    cell.setTextColor(txtcl);
                                }
                                if (parser.getAttributeValue(null, "txtsize") != null) {
                                    byte txtsize = Byte.parseByte(parser.getAttributeValue(null, "txtsize"));
                                    // Size 14 is neither written to styleData nor passed to the
                                    // cell; any other byte gets a size string from
                                    // AppUtils.fontSizeToString.
                                    if (txtsize != 14) {
                                        if (!styleData.has("font"))
                                            styleData.put("font", new JSONObject());
                                        styleData.getJSONObject("font").put("size", AppUtils.fontSizeToString(txtsize));
                                        cell.setFontSize(txtsize);
                                    }

                                }
                            } catch (Exception ex) {
                                // A failure here, such as a colour byte outside -128 to 127, keeps
                                // whatever style was built so far, and the text below is still
                                // stored.
                                AppLog.addLogMessage("Error parsing - " + xmlData);
                                AppLog.addMessageWithExceptionAndSend("Error adding flags", ex, true);
                            }
                            try {
                                // nextText must come after every attribute read, since it moves
                                // the parser to the END_TAG where the col's attributes can no
                                // longer be read.
                                text = Html.fromHtml(parser.nextText(), 0).toString().trim();
                                // rows, cells and the column entry are created only when absent,
                                // so a height set earlier by rowdim on the same row is kept.
                                if (!spreadsheetBody.getJSONObject("rows").has(Integer.toString(row)))
                                    spreadsheetBody.getJSONObject("rows").put(Integer.toString(row), new JSONObject());
                                // a row without cells gets an empty cell map added to its existing object
                                if (!spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).has("cells"))
                                    spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).put("cells", new JSONObject());
                                if (!spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).getJSONObject("cells").has(Integer.toString(column)))
                                    spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).getJSONObject("cells").put(Integer.toString(column), new JSONObject());
                                spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).getJSONObject("cells").getJSONObject(Integer.toString(column)).put("text", text);
                                // styleData is appended to styles only when the cell reports a
                                // non-default style, and the cell stores that index; two cells
                                // with identical styles each append their own entry.
                                if (!cell.hasDefaultStyle()) {
                                    styleNumber++;
                                    spreadsheetBody.getJSONArray("styles").put(styleData);
                                    spreadsheetBody.getJSONObject("rows").getJSONObject(Integer.toString(row)).getJSONObject("cells").getJSONObject(Integer.toString(column)).put("style", styleNumber);
                                }

                            } catch (Exception e) {
                                AppLog.addLogMessage("Error parsing - " + xmlData);
                                AppLog.addMessageWithExceptionAndSend("Error adding value", e, true);
                            }
                        }
                }
            }
            try {
                eventType = parser.next();
            } catch (Exception ex) {
                AppLog.addLogMessage("Error parsing - " + xmlData);
                AppLog.addMessageWithExceptionAndSend("Could not get parser.next()", ex, true);
                break;
            }
        }
        return spreadsheetData.toString();
    }

    /**
     * Reads a note's display settings as raw byte codes rather than display values, keeping the
     * defaults set first for any absent tag. Nothing is caught, so a parser error or a value that
     * fails Byte.parseByte or Integer.parseInt reaches the caller, the number errors unchecked.
     */
    public static ArrayList<Object> parseNoteAttributes(String xmlData) throws IOException, XmlPullParserException {
        // These defaults come from the application settings and apply to any tag that is absent.
        // For the background, 8 is the fallback passed to noteColorIndex.
        byte backgroundColor = AppUtils.noteColorIndex(SecnotesApplication.getInstance().getBackgroundColor(), (byte) 8);
        byte textSize = SecnotesApplication.getInstance().getDefaultSize();
        byte font = SecnotesApplication.getInstance().getDefaultFont();
        String body = "";
        // 0 is returned as the bookmark when no bookmark tag exists.
        int bookmarkNoteId = 0;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        ByteArrayInputStream in_s = new ByteArrayInputStream(xmlData.getBytes());
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "bgcol":
                        // The XML code replaces the default directly, without going through
                        // noteColorIndex; a value outside byte range throws to the caller.
                        backgroundColor = Byte.parseByte(parser.nextText());
                        break;
                    case "font":
                        font = Byte.parseByte(parser.nextText());
                        break;
                    case "txtsize":
                        textSize = Byte.parseByte(parser.nextText());
                        break;
                    case "bookmark":
                        bookmarkNoteId = Integer.parseInt(parser.nextText());
                        break;
                    case "body":
                        body = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
        ArrayList<Object> returnList = new ArrayList<>();
        // The order of these adds is what callers read by index: 0 body String, 1 background Byte,
        // 2 text size Byte, 3 font Byte, 4 bookmark Integer.
        returnList.add(body);
        returnList.add(backgroundColor);
        returnList.add(textSize);
        returnList.add(font);
        returnList.add(bookmarkNoteId);
        return returnList;
    }
}
