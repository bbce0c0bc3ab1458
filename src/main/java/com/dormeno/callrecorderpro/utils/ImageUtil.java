/*
 * Helpers for a picked image. They resolve its Uri to a file path, decode it with its longer side
 * capped, and write a bitmap out as JPEG. Errors are printed and turned into null or a skipped
 * write instead of being thrown.
 */
package com.dormeno.callrecorderpro.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
	/** The picked image's file path, or null when the Uri can't be resolved to one. */
	public static String getPath(Context context, Uri uri) {
		// A file: Uri already holds the path. Any other Uri is looked up in the media store's DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** Decodes the image scaled down so that no side passes maxSize, or null when it can't be decoded. */
	public static Bitmap resizePicture(Context context, Uri uri, int maxSize) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// An image already within bounds is returned as decoded, without scaling.
			if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
				return bitmap;
			}
			// The scale comes from the longer side. A 4000x3000 image with maxSize 1000 gives
			// scale 0.25 and a 1000x750 result.
			float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// JPEG quality is 90 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
