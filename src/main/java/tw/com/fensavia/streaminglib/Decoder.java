/*
 * Runs one decoding loop per thread: run() reads the pipe under a lock and appends the bytes to a
 * growing buffer, then splitAccessUnits() scans that buffer and hands each finished access unit to
 * decode(), which converts the picture through toBitmap() and posts it. The lock and the running
 * and paused flags are shared with pause() and quit(), called from other threads. Presentation is
 * shared with whoever receives the bitmaps: they hand shown bitmaps back through recycledBitmap(),
 * and toBitmap() takes its bitmaps from obtain(). The thread must be started after construction,
 * and it returns only on quit, end of pipe, interrupt or a pipe error.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe.SourceChannel;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Decodes one channel's video. StreamingRx writes the raw bytes of each complete frame (H.264
 * Annex B, one access unit per frame) into the pipe; this thread reads them, cuts the byte stream
 * into access units at their NAL start codes, decodes each with JCodec and sends the picture as
 * an ARGB_8888 Bitmap to the handler (UpdateImage, arg1 = channel, obj = the Bitmap).
 *
 * An access unit is known to be complete when the next one starts, so a frame is shown when the
 * following frame's first bytes arrive.
 */
public class Decoder extends Thread {
	/**
	 * The pipe is read without blocking, so an empty read sleeps this long instead of spinning;
	 * pause and quit are noticed within about this delay.
	 */
	private static final int IDLE_SLEEP_MS = 5;

	private final Handler handler;
	private final int channel;
	private final int width;
	private final int height;
	private final SourceChannel sourceChannel;
	/**
	 * Handed out by presentation(); both this thread and the receiver of the pictures use it, and
	 * its methods synchronize on it.
	 */
	private final Presentation presentation = new Presentation();

	// Guards reading from the pipe against pause and quit: once either returns, this thread reads
	// no more bytes, so the next decoder on the same pipe gets the following frames whole.
	private final Object lock = new Object();
	private boolean running = true;
	private boolean paused = false;

	// Bytes read but not yet decoded; auStart is where the current access unit begins (-1 before
	// the first start code), scan where the search for the next start code goes on.
	private byte[] stream = new byte[65536];
	/**
	 * Number of valid bytes at the front of stream.
	 */
	private int length = 0;
	private int auStart = -1;
	private int scan = 0;
	/**
	 * A new access unit may only begin after the current one has had a slice; auHasSps tells
	 * decode to read the picture size from this unit.
	 */
	private boolean auHasSlice = false;
	private boolean auHasSps = false;

	/**
	 * Created in run so that the decoder, the reused output picture and the pixel array are used
	 * only by this thread.
	 */
	private H264Decoder h264;
	private Picture picture;
	private int[] pixels;

	public Decoder(String name, Handler handler, int channel, int width, int height, SourceChannel sourceChannel) {
		super(name);
		this.handler = handler;
		this.channel = channel;
		this.width = width;
		this.height = height;
		this.sourceChannel = sourceChannel;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public SourceChannel getSourceChannel() {
		return sourceChannel;
	}

	public Presentation presentation() {
		return presentation;
	}

	/**
	 * Stops reading the pipe and showing pictures. The bytes that follow stay in the pipe for the
	 * decoder that replaces this one (Camera.changeResolution quits this one and starts another on
	 * the same pipe).
	 */
	public void pause() {
		synchronized (lock) {
			paused = true;
		}
	}

	/**
	 * Ends the thread. The pipe stays open, for a new decoder may read it.
	 */
	public void quit() {
		synchronized (lock) {
			running = false;
		}
	}

	/** The message type the decoded pictures are sent with. */
	protected MessageType imageMessage() {
		return MessageType.UpdateImage;
	}

	@Override
	public void run() {
		h264 = new H264Decoder();
		ByteBuffer readBuffer = ByteBuffer.allocate(65536);
		try {
			// A non-blocking read keeps the lock from being held while waiting for data; otherwise
			// pause and quit would wait until the next bytes arrived.
			sourceChannel.configureBlocking(false);
			while (true) {
				int count;
				synchronized (lock) {
					if (!running)
						break;
					if (paused) {
						count = 0;
					} else {
						readBuffer.clear();
						count = sourceChannel.read(readBuffer);
					}
				}
				// A negative count means the writing end of the pipe was closed, so the thread
				// ends.
				if (count < 0)
					break;
				if (count == 0) {
					Thread.sleep(IDLE_SLEEP_MS);
					continue;
				}
				// After clear() the read fills the buffer from index 0, so the new bytes are
				// array()[0..count).
				append(readBuffer.array(), count);
				splitAccessUnits();
			}
		} catch (InterruptedException e) {
			Log.d(getName(), "interrupted");
		} catch (IOException e) {
			Log.d(getName(), "pipe: " + e.getMessage());
		}
	}

	private void append(byte[] data, int count) {
		// Drop what is already decoded, or before the first start code, to make room at the end.
		int keep = auStart >= 0 ? auStart : Math.max(scan - 1, 0);
		if (keep > 0) {
			System.arraycopy(stream, keep, stream, 0, length - keep);
			length -= keep;
			scan -= keep;
			if (auStart >= 0)
				auStart -= keep;
		}
		if (length + count > stream.length) {
			// Doubles the buffer, or grows it to the exact need if that is larger; e.g. capacity
			// 65536, length 60000 and count 10000 give 131072.
			byte[] bigger = new byte[Math.max(stream.length * 2, length + count)];
			System.arraycopy(stream, 0, bigger, 0, length);
			stream = bigger;
		}
		System.arraycopy(data, 0, stream, length, count);
		length += count;
	}

	/**
	 * Finds the NAL start codes in the bytes read so far. A new access unit begins, after the
	 * current one has had slice data, at an access unit delimiter, SEI, SPS or PPS NAL, or at a
	 * slice whose first_mb_in_slice is 0; the access unit before it is then decoded.
	 */
	private void splitAccessUnits() {
		// A start code is looked at once its NAL header byte and the byte after it have arrived.
		while (scan + 4 < length) {
			if (stream[scan] != 0 || stream[scan + 1] != 0 || stream[scan + 2] != 1) {
				scan++;
				continue;
			}
			// The low five bits of the NAL header are nal_unit_type; 1 and 5 are the non-IDR and
			// IDR slices.
			int nalType = stream[scan + 3] & 0x1F;
			boolean slice = nalType == 1 || nalType == 5;
			// A four-byte start code 00 00 00 01 belongs to the NAL; e.g. zeros at 7, 8, 9 and a 1
			// at 10 match at scan = 8 and give nalStart = 7.
			int nalStart = (scan > 0 && stream[scan - 1] == 0) ? scan - 1 : scan;

			if (auStart < 0) {
				auStart = nalStart;
			} else if (auHasSlice) {
				// first_mb_in_slice is the first ue(v) of the slice header; its first bit is 1
				// exactly when it is 0.
				boolean newUnit = slice ? (stream[scan + 4] & 0x80) != 0
						: (nalType == 9 || nalType == 6 || nalType == 7 || nalType == 8);
				if (newUnit) {
					// The unit runs from auStart up to, but not including, the start code of the
					// NAL that begins the next one.
					byte[] accessUnit = new byte[nalStart - auStart];
					System.arraycopy(stream, auStart, accessUnit, 0, accessUnit.length);
					// The flag is taken before it is reset, because the reset must happen before
					// decode and decode still needs it.
					boolean hasSps = auHasSps;
					auStart = nalStart;
					auHasSlice = false;
					auHasSps = false;
					decode(accessUnit, hasSps);
				}
			}
			// These flags are set after the split, so they describe the unit this NAL belongs to,
			// which is the new one when a split just happened.
			if (slice)
				auHasSlice = true;
			if (nalType == 7)
				auHasSps = true;
			// Skipping the three start-code bytes resumes the search at the NAL header byte.
			scan += 3;
		}
	}

	private void decode(byte[] accessUnit, boolean hasSps) {
		Bitmap bitmap;
		try {
			ByteBuffer data = ByteBuffer.wrap(accessUnit);
			// The picture buffer has the size of the whole macroblocks the SPS gives.
			int w = width;
			int h = height;
			// Without an SPS in the unit, the size given to the constructor is used.
			if (hasSps) {
				VideoCodecMeta meta = h264.getCodecMeta(data.duplicate());
				w = meta.getSize().getWidth();
				h = meta.getSize().getHeight();
			}
			// Rounds up to whole 16-pixel macroblocks; e.g. a height of 1080 gives (1080 + 15) &
			// ~15 = 1088.
			w = (w + 15) & ~15;
			h = (h + 15) & ~15;
			// The buffer is reallocated only when an SPS gives a different size; units without an
			// SPS reuse it.
			if (picture == null || (hasSps && (picture.getWidth() != w || picture.getHeight() != h)))
				picture = Picture.create(w, h, ColorSpace.YUV420J);

			// A null result sends nothing, and the unit is dropped.
			Picture decoded = h264.decodeFrame(data, picture.getData());
			if (decoded == null)
				return;
			bitmap = toBitmap(decoded);
		} catch (Exception e) {
			Log.d(getName(), "decode failed: " + e);
			return;
		}

		// Checked under the lock, so no picture is posted once pause or quit has returned.
		synchronized (lock) {
			if (running && !paused)
				handler.obtainMessage(imageMessage().ordinal(), channel, 0, bitmap).sendToTarget();
		}
	}

	/** Converts the decoded YUV 4:2:0 (full range, JCodec's signed samples) to ARGB. */
	private Bitmap toBitmap(Picture decoded) {
		// Only the cropped window starting at (x0, y0) is converted, so the bitmap can be smaller
		// than the macroblock-sized planes.
		int w = decoded.getCroppedWidth();
		int h = decoded.getCroppedHeight();
		int x0 = decoded.getStartX();
		int y0 = decoded.getStartY();
		int stride = decoded.getPlaneWidth(0);
		int chromaStride = decoded.getPlaneWidth(1);
		byte[] yPlane = decoded.getPlaneData(0);
		byte[] uPlane = decoded.getPlaneData(1);
		byte[] vPlane = decoded.getPlaneData(2);

		if (pixels == null || pixels.length != w * h)
			pixels = new int[w * h];

		int i = 0;
		for (int y = y0; y < y0 + h; y++) {
			int row = y * stride;
			// Chroma has half the resolution both ways, so each chroma sample is shared by a 2×2
			// block of luma samples, picked by y >> 1 and x >> 1.
			int chromaRow = (y >> 1) * chromaStride;
			for (int x = x0; x < x0 + w; x++) {
				// Adding 128 brings luma to 0..255; cb and cr stay centred on zero, as the
				// formulas below expect.
				int luma = yPlane[row + x] + 128;
				int cb = uPlane[chromaRow + (x >> 1)];
				int cr = vPlane[chromaRow + (x >> 1)];
				// The coefficients are fixed point scaled by 65536 (about 1.402, 0.344, 0.714 and
				// 1.772); e.g. a luma sample of 0 and cr = 10 give r = 128 + (918810 >> 16) = 142.
				int r = luma + ((91881 * cr) >> 16);
				int g = luma - ((22554 * cb + 46802 * cr) >> 16);
				int b = luma + ((116130 * cb) >> 16);
				// Alpha is always opaque, and each channel is clipped to 0..255 before it is
				// packed.
				pixels[i++] = 0xFF000000 | (clip(r) << 16) | (clip(g) << 8) | clip(b);
			}
		}

		// setPixels copies the array into the bitmap, so pixels can be overwritten for the next
		// frame.
		Bitmap bitmap = presentation.obtain(w, h);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static int clip(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * The bitmaps handed back after they were shown. The one handed back last may still be on the
	 * screen, so a bitmap is reused only after a later one has been handed back.
	 */
	public static class Presentation {
		private final ArrayList<Bitmap> free = new ArrayList<Bitmap>();
		/**
		 * The bitmap handed back most recently; it is kept out of free until a later one is handed
		 * back.
		 */
		private Bitmap shown;

		/**
		 * E.g. handing back A and then B moves A into free and makes B shown. A repeated or null
		 * hand-back changes nothing, and handing back a bitmap that is in free takes it out again.
		 */
		public synchronized void recycledBitmap(Bitmap bitmap) {
			if (bitmap == null || bitmap == shown)
				return;
			if (shown != null && !free.contains(shown))
				free.add(shown);
			shown = bitmap;
			free.remove(bitmap);
		}

		synchronized Bitmap obtain(int width, int height) {
			// Pooled bitmaps that are recycled, immutable or of another size are taken out and
			// dropped; if none fits, a new one is made.
			while (!free.isEmpty()) {
				Bitmap bitmap = free.remove(free.size() - 1);
				if (!bitmap.isRecycled() && bitmap.isMutable()
						&& bitmap.getWidth() == width && bitmap.getHeight() == height)
					return bitmap;
			}
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
}
