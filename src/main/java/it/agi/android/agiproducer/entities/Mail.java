/*
 * Room entity for an outgoing email, keyed by id, with its date held as an ISO-8601 string without
 * milliseconds. Room builds rows through the full constructor, because the two-argument
 * constructor is marked @Ignore. toJSON reads each attachment path from disk, Base64-encodes it
 * and serialises it with title, text and recipient; any unreadable file aborts with IOException.
 * compareTo orders mails newest first. The display-date helpers parse date, so a valid date must
 * be set by updateDate or setDate before they are called.
 */
package it.agi.android.agiproducer.entities;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.annotation.NonNull;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class Mail implements Comparable<Mail> {

    /**
     * The two-argument constructor sets this from System.currentTimeMillis().
     */
    @PrimaryKey
    private long id;
    private String email;
    private String title;
    private String text;
    private ArrayList<String> attachments;
    /**
     * Written by updateDate in the pattern yyyy-MM-dd'T'HH:mm:ssZZ and parsed back with the same
     * formatter.
     */
    private String date;

    private boolean sent;

    @Ignore
    public Mail(String title, String text) {
        // Defaults are an empty recipient, an empty attachment list, an empty date and not sent.
        // The date must be filled before any of the date helpers run.
        this(System.currentTimeMillis(), "", title, text, new ArrayList<String>(), "", false);
    }

    public Mail(long id, String email, String title, String text, ArrayList<String> attachments, String date, boolean sent) {
        this.id = id;
        this.email = email;
        this.title = title;
        this.text = text;
        this.attachments = attachments;
        this.date = date;
        this.sent = sent;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<String> attachments) {
        this.attachments = attachments;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void updateDate() {
        // The current time is printed in the default time zone, with its offset included and no
        // milliseconds.
        this.date = ISODateTimeFormat.dateTimeNoMillis().print(System.currentTimeMillis());
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean hasAttachments() {
        // True when at least one path is stored. The list must be non-null, which the two-argument
        // constructor ensures.
        return attachments.size() > 0;
    }

    public String getDisplayableTime() {
        // Joda throws IllegalArgumentException when the date is empty or malformed. The parsed
        // time is shown in the default zone.
        return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(date).toString("HH:mm");
    }

    public String getDisplayableDate() {
        return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(date).toString("dd MMM");
    }

    public String getNumericDate() {
        return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(date).toString("dd/MM/yyy");
    }

    /**
     * Produces keys title, text, recipient and attachments. Each attachment is an object holding
     * filename and content.
     */
    public String toJSON() throws JSONException, IOException {
        JSONObject data = new JSONObject();
        JSONArray attachments = new JSONArray();

        data.put("title", title);
        data.put("text", text);
        data.put("recipient", email);


        for (String path : this.attachments) {

            JSONObject attachment = new JSONObject();
            File file = new File (path);

            Log.i("NAME", "" + file.getName());

            Log.i("SIZE", "" + file.length());

            try {
                // The whole file is loaded into memory. Every 3 bytes become 4 characters, so a
                // 300-byte file gives 400 characters, and Base64.DEFAULT also inserts line breaks.
                String encodedFile = Base64.encodeToString(loadFile(file), Base64.DEFAULT);

                Log.i("SIZE B64", "" + encodedFile.length());

                attachment.put("filename", file.getName());
                attachment.put("content", encodedFile);

                attachments.put(attachment);
            }
            catch (Exception e){
                Log.i("Mail", "ERRORE!!! - toJSON() " + e);
                throw new IOException("Attachment not readable: " + file.getName(), e);
            }

        }

        data.put("attachments", attachments);

        return data.toString();
    }

    @Override
    public String toString() {
        return String.format("id: %s\ntitle: %s\ntext: %s\nattachments: %s\ndate: %s", id, title, text, attachments.toString(), date);
    }

    private String encodeString(String data) {
        char openingQuote = '\u201c', closingQuote = '\u201d';

        char [] stringData = data.replace("\n", "<br>").toCharArray();

        boolean opened = false;

        // Straight double quotes alternate between opening and closing typographic quotes
        for (int i = 0; i < stringData.length; i++) {
            if (stringData[i] == '\"' && !opened) {
                stringData[i] = openingQuote;
                opened = true;
            } else if (stringData[i] == '\"' && opened) {
                stringData[i] = closingQuote;
                opened = false;
            }
        }

        return Html.escapeHtml(new String(stringData));
    }

    @Override
    public int compareTo(@NonNull Mail mail) {
        return mail.getDate().compareTo(date);
    }

    /**
     * Reads the whole file into an array sized by file.length() cast to int.
     */
    private static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();

        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the offset advances until the array is full
        // or read returns -1 at end of file.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // A short read, such as a file that shrank after its length was taken, throws instead of
        // returning a partly filled array.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        is.close();
        return bytes;
    }
}
