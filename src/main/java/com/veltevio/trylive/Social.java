package com.veltevio.trylive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.veltevio.trylive.utils.Logger;

import java.io.IOException;

public class Social {
	public void shareImage(Context ctx, String path, String text, String subject) {
		try {
			// insertImage throws FileNotFoundException, an IOException, when the path cannot be
			// read, so that case is handled by the catch below.
			String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), path, "", "");
			// insertImage returns null when the media store can't take the image.
			if (url == null)
				throw new IOException("Unable to insert the image into the media store: " + path);
			Uri photoUri = Uri.parse(url);
			String photoExt = null;
			// Takes the text after the last dot. Example: "/sdcard/a.jpg" gives "jpg", which maps
			// to image/jpeg, and a path with no dot keeps photoExt null.
			int dotPos = path.lastIndexOf('.');
			if (dotPos >= 0)
				photoExt = path.substring(dotPos + 1);
			String photoMime = null;
			if (photoExt != null)
				photoMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(photoExt);
			// Covers both a missing extension and one the MIME map does not know.
			if (photoMime == null)
				photoMime = "image/*";

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setType(photoMime);
			share.putExtra(Intent.EXTRA_STREAM, photoUri);
			if (subject != null)
				share.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Added even when text is null, unlike the subject.
			share.putExtra(Intent.EXTRA_TEXT, text);
			ctx.startActivity(Intent.createChooser(share, null));
		} catch (IOException ex) {
			Logger.LogError(ex.getMessage());
		}
	}
}
