// A stand-in for the camera QR scanner activity (a device), not the real one: instead of the
// camera it decodes the QR code in a picture file with the zxing core library.
package zxing.com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	public static final String TAG = "CaptureActivity";

	/** The "picture taken by the camera": scan.png at the top of the external storage. */
	public static File getScanFile() {
		return new File(Environment.getExternalStorageDirectory(), "scan.png");
	}

	/**
	 * Returns RESULT_OK with the code's text in the "result" extra, else RESULT_CANCELED: with
	 * data but no "result" when the picture holds no QR code, without data when there is no
	 * picture.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(getScanFile());
		if (text != null && text.length() > 0) {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, text != null ? new Intent() : null);
		}
		finish();
	}

	/** The text of the QR code in the picture, "" when it holds none, or null without a picture. */
	static String decode(File file) {
		Bitmap bitmap = null;
		try {
			FileInputStream in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			Log.d(TAG, "cannot read " + file + ": " + e);
		}
		if (bitmap == null) {
			Log.d(TAG, "no picture at " + file);
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			Result result = new QRCodeReader().decode(binary, hints);
			return result.getText();
		} catch (ReaderException e) {
			Log.d(TAG, "no QR code in " + file + ": " + e);
			return "";
		}
	}
}
