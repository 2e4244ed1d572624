/*
 * Shows a string as a barcode: reads two intent extras, encodes the string with ZXing's
 * MultiFormatWriter into a BitMatrix, turns that matrix into a bitmap pixel by pixel, and stacks
 * the image above the same text in a centered vertical layout built in code. The static
 * encodeAsBitmap does not depend on the activity, and LinkAsQrCodeFragment calls it to draw its
 * 400 by 400 QR code.
 */
package com.dradenia.slavedevice.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradenia.utils.ExceptionAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Shows the "stringToEncode" extra as the barcode that the "barcodeFormat" extra names.
 */
public class BarcodeExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(SlaveDeviceSingleton.getInstance(getApplication()).getFullTitle());

		String stringToEncode = getIntent().getStringExtra("stringToEncode");
		// Enum valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat
		// constant, and NullPointerException when the extra is missing.
		BarcodeFormat barcodeFormat = BarcodeFormat.valueOf(getIntent().getStringExtra("barcodeFormat"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView barcode = new ImageView(this);
		barcode.setImageBitmap(encodeAsBitmap(stringToEncode, barcodeFormat, 600, 200));
		layout.addView(barcode);
		TextView text = new TextView(this);
		text.setText(stringToEncode);
		text.setGravity(Gravity.CENTER);
		layout.addView(text);
		setContentView(layout);
	}

	/**
	 * Draws the contents as a black on white barcode of the given format.
	 */
	public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) {
		BitMatrix matrix;
		try {
			// The writer's checked WriterException is rethrown wrapped in the unchecked
			// ExceptionAdapter, so callers declare nothing.
			matrix = new MultiFormatWriter().encode(contents, format, width, height);
		} catch (WriterException e) {
			throw new ExceptionAdapter(e);
		}
		// Row-major packing: the pixel at (x, y) sits at y * width + x, so in a 600-wide matrix
		// (5, 2) lands at index 1205.
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		// The bitmap is sized from the matrix rather than from the requested width and height.
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		// The stride equals the width because the array rows have no padding.
		bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
		return bitmap;
	}
}
