/*
 * Holds one resource's raw bytes with its type and guid, writes and reads them as a flag-framed
 * record, and decodes image bytes into bitmaps. Decoding first reads only the bounds, picks a
 * power-of-two sample size, then decodes from a fresh stream over the same bytes. The two AsBitmap
 * overloads share one cached bitmap field that recycleCacheBgBitmap frees, while AsThumbnailBitmap
 * returns a new bitmap on each call.
 */
package com.melnoto.qhnote.Bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.melnoto.qhnote.Base.QhNoteResType;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipInputStream;

public class QhNoteResource extends QhObject {
	/**
	 * Raw content; null until data is added or read from a stream.
	 */
	public byte[] FResData = null;
	private QhNoteResType FType = QhNoteResType.Other;
	/**
	 * Markers framing a serialized resource.
	 */
	private static byte[] headflag = { -12, -11, 0, 0 };
	private static byte[] tailflag = { 0, 0, -11, -12 };
	private String FGuid = "";

	public QhNoteResource(QhNoteResType resType) {
		this.FType = resType;
		this.FGuid = UUID.randomUUID().toString();
	}

	/**
	 * Reads exactly len bytes in chunks of at most 8192, throwing EOFException if the stream ends
	 * first and IOException for a negative length. The initial capacity is capped at 8192, so a
	 * large declared length isn't allocated up front.
	 */
	private static byte[] readData(InputStream s, int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid resource length: " + len);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buffer = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = s.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1)
				throw new EOFException();
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Reads head flag, type as an int, guid, data length, data and tail flag. Returns null when
	 * the head flag doesn't match, or when the tail flag after the data doesn't match.
	 */
	public static QhNoteResource FromStream(InputStream s) throws Exception {
		QhNoteResource aRes = null;
		if (Arrays.equals(StreamHelper.readFully(s, headflag.length), headflag)) {
			int t = StreamHelper.readInt(s);
			aRes = new QhNoteResource(QhNoteResType.valueOf(t));
			aRes.FGuid = StreamHelper.readString(s);
			int len = StreamHelper.readInt(s);
			aRes.FResData = readData(s, len);
			if (!Arrays.equals(StreamHelper.readFully(s, tailflag.length), tailflag))
				return null;
		}
		return aRes;
	}

	/**
	 * Same record layout as the InputStream overload.
	 */
	public static QhNoteResource FromStream(ZipInputStream s) throws Exception {
		QhNoteResource aRes = null;
		if (Arrays.equals(StreamHelper.readFully((InputStream) s, headflag.length), headflag)) {
			int t = StreamHelper.readInt(s);
			aRes = new QhNoteResource(QhNoteResType.valueOf(t));
			aRes.FGuid = StreamHelper.readString(s);
			int len = StreamHelper.readInt(s);
			aRes.FResData = readData(s, len);
			if (!Arrays.equals(StreamHelper.readFully((InputStream) s, tailflag.length), tailflag))
				return null;
		}
		return aRes;
	}

	/**
	 * Doubles the sample size until the halved bounds fit both limits. Example: 1000 by 800 with
	 * limits 240 by 192 halves to 500 by 400, 250 by 200, then 125 by 100, giving 8.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		while (width > reqWidth || height > reqHeight) {
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}

		return inSampleSize;
	}

	/**
	 * Replaces FResData with the whole file; a missing file or a read error leaves it unchanged.
	 */
	public void AddData(File fi) {
		if (fi.exists()) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream inputStream = new FileInputStream(fi);
				byte[] buffer = new byte[512];
				while (true) {
					int len = inputStream.read(buffer);
					if (len == -1)
						break;
					bos.write(buffer, 0, len);
				}
				this.FResData = bos.toByteArray();
				bos.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public void AddData(String text2) {
		this.FResData = text2.getBytes();
	}

	public void AppendData(File fi) {
		if (fi.exists()) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream inputStream = new FileInputStream(fi);
				byte[] buffer = new byte[512];
				while (true) {
					int len = inputStream.read(buffer);
					if (len == -1)
						break;
					bos.write(buffer, 0, len);
				}
				// Places the file's bytes after the existing data, or uses them as they are when
				// there is no data yet.
				byte[] tmp = bos.toByteArray();
				if (this.FResData == null)
					this.FResData = tmp;
				else {
					byte[] res = new byte[this.FResData.length + tmp.length];
					System.arraycopy(FResData, 0, res, 0, FResData.length);
					System.arraycopy(tmp, 0, res, this.FResData.length,
							tmp.length);
					this.FResData = res;
				}
				bos.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shares the bitmap field with AsBitmap(int), so it returns whichever bitmap either method
	 * cached last.
	 */
	public Bitmap AsBitmap() {
		if (bitmap == null) {
			InputStream is = new ByteArrayInputStream(FResData);
			Options optsd = new Options();
			optsd.inPurgeable = true;
			optsd.inInputShareable = true;
			bitmap = BitmapFactory.decodeStream(is, null, optsd);
		}
		return bitmap;
	}

	Bitmap bitmap = null;

	public Bitmap AsBitmap(int width) {
		if (bitmap == null || bitmap.getWidth() != width) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = new ByteArrayInputStream(FResData);
			BitmapFactory.decodeStream(is, null, options);
			// The height limit keeps the source aspect ratio: 1000 by 800 at width 240 gives 800 *
			// 240 / 1000 = 192.
			options.inSampleSize = calculateInSampleSize(options, width,
					options.outHeight * width / options.outWidth);

			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = new ByteArrayInputStream(FResData);
			// A fresh stream is needed because the bounds pass already consumed the first one.
			this.bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		return this.bitmap;
	}

	/**
	 * Frees the shared cache so the next AsBitmap call decodes again.
	 */
	public void recycleCacheBgBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();

	}

	/**
	 * Not cached; each call decodes a new bitmap that the caller owns.
	 */
	public Bitmap AsThumbnailBitmap(int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = new ByteArrayInputStream(FResData);
		BitmapFactory.decodeStream(is, null, options);
		options.inSampleSize = calculateInSampleSize(options, width,
				options.outHeight * width / options.outWidth);

		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		is = new ByteArrayInputStream(FResData);
		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * Same as the one-argument form but with an explicit height limit.
	 */
	public Bitmap AsThumbnailBitmap(int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = new ByteArrayInputStream(FResData);
		BitmapFactory.decodeStream(is, null, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);

		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		is = new ByteArrayInputStream(FResData);
		return BitmapFactory.decodeStream(is, null, options);
	}

	public byte[] ToBytes() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		StreamHelper.writeBytes(bs, headflag);
		StreamHelper.writeInt(bs, this.FType.value());
		StreamHelper.writeString(bs, this.FGuid);
		// A null FResData is recorded with length 0.
		if (this.FResData != null)
			StreamHelper.writeInt(bs, FResData.length);
		else
			StreamHelper.writeInt(bs, 0);
		StreamHelper.writeBytes(bs, FResData);
		StreamHelper.writeBytes(bs, tailflag);
		return bs.toByteArray();
	}

	public String getGuid() {
		return
		this.FGuid;
	}

	public QhNoteResType getType() {
		return this.FType;
	}

	@Override
	public String toString() {
		return String.format("%s@%s", this.FType, this.FGuid);
	}
}
