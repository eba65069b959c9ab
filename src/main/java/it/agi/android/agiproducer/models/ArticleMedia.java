/*
 * Describes one media attachment: either a local file about to be uploaded or an entry rebuilt
 * from JSON. The path constructor derives bucket, key prefix and href from the file's MIME type.
 * The JSON constructor restores each field as stored. toJSONLocal writes the full set, including
 * the local path, bucket and key. toJSON writes only id, href, text, position and a fixed ctype of
 * "Media".
 */
package it.agi.android.agiproducer.models;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * id: media id (optional)
 * href: online (remote) path (optional)
 * local: local absolute path (upload only)
 * bucket: media bucket
 * key: path in bucket
 * text: media description (optional)
 * pos: media position
*/

public class ArticleMedia {

    /**
     * Bucket names that buildHref chooses by media type.
     */
    public static final String BUCKET_IMAGE = "kol-images-preprod";
    public static final String BUCKET_VIDEO = "kol-multimedia-preprod";
    private static final String CTYPE = "Media";

    /**
     * Key prefixes. buildHref appends the file name to the prefix only inside href; key itself
     * keeps just the prefix.
     */
    public static final String PATH_IMAGE = "temp-pictures/";
    public static final String PATH_VIDEO = "temp-videos/";

    /**
     * id stays null for media created from a local path, so isOnline is false until the object is
     * rebuilt from JSON that carries an id.
     */
    private String id       = null;
    private String text     = null;
    private String local;
    private int position;
    private String href;
    private String bucket;
    private String key;

    public ArticleMedia(String localPath, int localPos) {
        this.local = localPath;
        this.position = localPos;

        // build (temporary) remote path
        this.buildHref();
    }

    public ArticleMedia(JSONObject aMediaJson) throws JSONException {
        id          = aMediaJson.optString("id", null);
        href        = aMediaJson.optString("href", null);
        text        = aMediaJson.optString("text", "");
        local       = aMediaJson.optString("local", null);
        bucket      = aMediaJson.optString("bucket", null);
        key         = aMediaJson.optString("key", null);
        // "pos" must hold an integer string. When it is missing, optString returns "" and parseInt
        // throws NumberFormatException.
        position    = Integer.parseInt(aMediaJson.optString("pos"));
    }

    public String getText() {
        return text;
    }

    public void setText(String aText) {
        this.text = aText;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String aHref) {
        this.href = aHref;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String aLocal) {
        this.local = aLocal;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * True whenever a local path is present; needToUpload applies the same test.
     */
    public boolean isUploadable() {
        return (this.local != null);
    }

    public boolean isOnline() {
        return (this.id != null);
    }

    public boolean needToUpload() {
        return (this.local != null);
    }

    public JSONObject toJSONLocal() throws JSONException {
        JSONObject data = new JSONObject();

        if (this.id != null) {
            data.put("id", id);
        }
        data.put("href", href);
        data.put("text", text);
        data.put("local", local);
        data.put("bucket", bucket);
        data.put("key", key);
        // Position is stored as a string, matching the parseInt in the JSON constructor.
        data.put("pos", String.valueOf(position));

        return data;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();

        if (this.id != null) {
            data.put("id", id);
        }
        data.put("href", href);
        data.put("text", text);
        data.put("ctype", CTYPE);
        data.put("pos", String.valueOf(position));

        return data;
    }

    /**
     * Returns the top-level MIME type of the local file. For example, "a.jpg" gives extension
     * "jpg", then "image/jpeg", then "image". Returns null when there is no local path or no MIME
     * type is known for the extension.
     */
    public String getType() {
        String type = null;
        if (local != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(local);
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                if (mimeType != null) {
                    type = mimeType.split("/")[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * For example, local "/sdcard/a.jpg" gives bucket BUCKET_IMAGE, key "temp-pictures/" and href
     * BUCKET_IMAGE + "/temp-pictures/a.jpg". Types other than image or video leave bucket, key and
     * href null.
     */
    private void buildHref() {
        // new File throws NullPointerException for a null path, so the path constructor needs a
        // non-null local path.
        File localFile = new File(this.local);
        String type = this.getType();

        if (type != null && type.equals("image")) {
            bucket = BUCKET_IMAGE;
            key = PATH_IMAGE;
        } else if (type != null && type.equals("video")) {
            bucket = BUCKET_VIDEO;
            key = PATH_VIDEO;
        }

        if (bucket != null) {
            href = bucket + "/" + key + localFile.getName();
        }
    }

    /**
     * Position is always logged; id, href and text are logged only when non-null.
     */
    public void log() {
        if (id != null) Log.i("MEDIA ID", this.id);
        if (href != null) Log.i("MEDIA HREF", this.href);
        if (text != null) Log.i("MEDIA TEXT", this.text);
        Log.i("MEDIA POSITION", this.position + "");
    }
}
