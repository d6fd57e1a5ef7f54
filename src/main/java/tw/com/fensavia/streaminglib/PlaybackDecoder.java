/*
 * Uses all of Decoder's reading, splitting and decoding, and changes only the message type that
 * the pictures are posted with.
 */
package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.nio.channels.Pipe.SourceChannel;

/**
 * The decoder of a playback channel: the same as Decoder, but its pictures go to the handler as
 * PlaybackUpdateImage.
 */
public class PlaybackDecoder extends Decoder {

	public PlaybackDecoder(String name, Handler handler, int channel, int width, int height, SourceChannel sourceChannel) {
		super(name, handler, channel, width, height, sourceChannel);
	}

	@Override
	protected MessageType imageMessage() {
		// Overrides the only hook that Decoder.decode uses to choose the message type.
		return MessageType.PlaybackUpdateImage;
	}
}
