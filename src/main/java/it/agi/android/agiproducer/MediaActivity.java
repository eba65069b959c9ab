package it.agi.android.agiproducer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.agi.android.agiproducer.models.Article;
import it.agi.android.agiproducer.models.ArticleMedia;
import it.agi.android.agiproducer.utils.ApiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos and videos of an article in their position order.
 */
public class MediaActivity extends AppCompatActivity {
    public static final String ARG_ARTICLE = "MediaActivity.ARG_ARTICLE";

    private LinearLayout mediaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        mediaList = (LinearLayout) findViewById(R.id.media_list);

        // Photos and videos arrive as JSON strings. Both are merged into one list sorted by their
        // "pos" field.
        Article article = (Article) getIntent().getSerializableExtra(ARG_ARTICLE);

        try {
            List<JSONObject> medias = new ArrayList<>();
            // Records which parsed objects are videos. JSONObject does not override equals, so the
            // lookup below matches the very instances added to medias.
            Set<JSONObject> videos = new HashSet<>();
            for (String photo : article.getPhotos()) {
                medias.add(new JSONObject(photo));
            }
            for (String video : article.getVideos()) {
                JSONObject json = new JSONObject(video);
                medias.add(json);
                videos.add(json);
            }

            Collections.sort(medias, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // Every item needs an integer "pos". Positions compare as numbers, e.g. "2"
                    // sorts before "10".
                    return Integer.parseInt(a.optString("pos")) - Integer.parseInt(b.optString("pos"));
                }
            });

            for (JSONObject json : medias) {
                ArticleMedia media = new ArticleMedia(json);
                if (videos.contains(json))
                    addVideo(media);
                else
                    addPhoto(media);
            }
        } catch (JSONException e) {
            // Views are added only after every string has parsed, so a malformed photo or video
            // leaves the screen empty.
            e.printStackTrace();
        }
    }

    /**
     * The image view is placed at once and filled in later by LoadImageTask. The on-screen order
     * therefore follows pos even though downloads finish in any order.
     */
    private void addPhoto(ArticleMedia media) {
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        mediaList.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView text = new TextView(this);
        text.setText(media.getText());
        mediaList.addView(text);

        new LoadImageTask(image).execute(media.getHref());
    }

    private void addVideo(final ArticleMedia media) {
        TextView text = new TextView(this);
        text.setText(getString(R.string.media_video, media.getText()));
        // The padding is in pixels, not dp.
        text.setPadding(0, 24, 0, 24);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(media.getHref())));
            }
        });
        mediaList.addView(text);
    }

    /**
     * On an I/O error the bitmap is null, and setImageBitmap(null) leaves the view empty.
     */
    public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView image;

        LoadImageTask(ImageView image) {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                return ApiUtil.getInstance().getImage(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            image.setImageBitmap(bitmap);
        }
    }
}
