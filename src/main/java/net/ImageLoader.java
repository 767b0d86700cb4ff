package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import data.Callback;

/** Downloads and decodes images off the main thread and shows them on it. */
public final class ImageLoader {
    /**
     * Both ids stay 0 unless set, and setImageResource(0) clears the image.
     */
    private int placeholderId;
    private int errorId;
    private ImageView target;

    /** Each call gives a new loader; the context is not held. */
    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader placeholder(int drawableId) {
        placeholderId = drawableId;
        return this;
    }

    public ImageLoader error(int drawableId) {
        errorId = drawableId;
        return this;
    }

    public ImageLoader into(ImageView imageView) {
        target = imageView;
        return this;
    }

    /** Shows the placeholder, then the image at url, or the error image when loading fails. */
    public void load(String url) {
        // into() must be called before load. The placeholder shows at once because the download is
        // asynchronous.
        target.setImageResource(placeholderId);
        loadBitmap(url, new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap response) {
                // Runs on the main thread, so the view may be touched; the loader holds the view
                // until the download ends.
                target.setImageBitmap(response);
            }

            @Override
            public void onFailure(int errorCode, String details) {
                target.setImageResource(errorId);
            }
        });
    }

    public void loadBitmap(final String url, Callback<Bitmap> callback) {
        PayApi.execute(new PayApi.Task<Bitmap>() {
            @Override
            public Bitmap run() throws Exception {
                // A null form makes fetch send a GET.
                byte[] data = PayApi.fetch(url, null);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null for bytes that aren't an image. This exception
                // isn't an IOException, so it reaches onFailure as ERROR_ANSWER.
                if (bitmap == null) {
                    throw new IllegalArgumentException("not an image: " + url);
                }
                return bitmap;
            }
        }, callback);
    }
}
