/*
 * Stand-in for the crop screen of the simple-crop-image library, because that library is not
 * served by any registry. It crops the picture at "image-path" to the centred rectangle of the
 * requested aspect ("aspectX":"aspectY"), writes it back to the same path as a JPEG and returns RESULT_OK
 * with "image-path" set; when the picture can't be read or written it returns RESULT_CANCELED.
 * There is no hand-dragged frame, and "scale" has nothing to scale to without an output size.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(IMAGE_PATH);
		int aspectX = getIntent().getIntExtra(ASPECT_X, 0);
		int aspectY = getIntent().getIntExtra(ASPECT_Y, 0);
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source != null && save(crop(source, aspectX, aspectY), path)) {
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes inside onCreate, so no screen is ever shown. The library waits for the user to
		// save or cancel.
		finish();
	}

	/** The largest centred part of source with the aspect x:y; all of it without an aspect. */
	static Bitmap crop(Bitmap source, int x, int y) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (x <= 0 || y <= 0) {
			return source;
		}
		if ((long) width * y > (long) height * x) {
			width = (int) ((long) height * x / y);
		} else {
			height = (int) ((long) width * y / x);
		}
		return Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
	}

	private static boolean save(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
