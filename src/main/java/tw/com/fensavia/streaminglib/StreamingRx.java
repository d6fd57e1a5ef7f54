/*
 * Runs a receiver thread that reads length-prefixed packets from a non-blocking socket, decodes
 * each one by its command code, and reports the results to the UI as MessageType messages on a
 * Handler. Each packet is an 8-byte big-endian header (total length, command, flag) followed by a
 * body, read into one reused 64 KB buffer; parseBody dispatches on the command, and the helper
 * parsers read fields in wire order. Video frames may be split into segments and partly
 * AES-encrypted; they are reassembled per channel and written into pipe sink channels for the live
 * or playback decoders. Outgoing requests are built as ByteBuffers and posted to the Handler as
 * SendCommand; only the final disconnect packet is written to the socket here. Playback pipes must
 * be set before start(), and interrupt() stops the loop and waits for cleanup.
 */
package tw.com.fensavia.streaminglib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe.SinkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * All socket reading, packet parsing and pipe writing happen on this thread inside run().
 */
public class StreamingRx extends Thread{
    /**
     * interrupt() clears this from another thread, and run, readData and pipeData poll it;
     * volatile makes that write visible, so the loops stop once the selectors are woken.
     */
    private volatile boolean running = true;
    private SocketChannel socketChannel;
    private Handler handler;
    /**
     * Holds exactly one header: int total length, short command and short flag, big-endian like
     * every packet built in this class.
     */
    private ByteBuffer header;
    /**
     * Reused for every packet body, so a parsed ByteBuffer is only valid until the next read, and
     * anything kept past that must be copied.
     */
    private ByteBuffer body;
    /**
     * socketSelector watches only the socket for reads; pipeSelector watches every live and
     * playback sink for writes.
     */
    private Selector socketSelector;
    private Selector pipeSelector;
    /**
     * Keyed by channel index 0 to 3, matching the frame header's ch field; finished live frames go
     * to sinkChannels.get(ch).
     */
    private Map<Integer, SinkChannel> sinkChannels;
    /**
     * While this is null, playback frames are neither size-checked nor piped.
     */
    private Map<Integer, SinkChannel> playbackSinkChannels = null;
    /**
     * One reassembly buffer per channel; it is set at a frame's first segment and reset to null
     * after the last segment is piped.
     */
    private ByteBuffer[] frameData = new ByteBuffer[4];
    /**
     * Created in run(), so startHeartbeat and stopHeartbeat need run() to have begun, or they hit
     * a null field.
     */
    private HeartbeatThread heartbeat;
    /**
     * Cleared only when the device answers status 1 (too many clients); the finally block in run
     * then skips the disconnect packet, the socket close and the Disconnection message.
     */
    private boolean sendDisconnect = true;

    /**
     * Decrypt cipher built right after exchangeKey; it is used on the first 512 bytes of each
     * frame body that arrives with a nonzero flag.
     */
    private Cipher chiper;
    private SecretKey key;
    /**
     * 16 bytes, one AES block; the frame decrypt cipher and sendLogin both use it.
     */
    private byte[] iv;
    private String password;

    /**
     * Set from capability bit 0x20; recording changes are taken from frame headers only while this
     * is true.
     */
    private boolean remoteRecordSupport = false;
    /**
     * Last recording state seen per channel, so ChannelIsRecording and ChannelIsNotRecording fire
     * only on a change.
     */
    private boolean[] recording = new boolean[4];

    /**
     * Filled by parseGetRemoteSetting on success; getRemoteSettingObj returns this same object.
     */
    private RemoteSetting _remoteSetting = new RemoteSetting();

    private Decoder[] decoderChannels = new Decoder[4];
    private PlaybackDecoder[] playbackDecoderChannels = new PlaybackDecoder[4];

    /**
     * Last frame size seen per live channel; a frame with a different width or height pauses the
     * decoder and posts ChangeSize.
     */
    private short[] widthChannel = new short[4];
    private short[] hightChannel = new short[4];
    /**
     * The same size tracking for playback frames, which arrive with ack bit 0x40 set.
     */
    private short[] playbackWidthChannel = new short[4];
    private short[] playbackHightChannel = new short[4];

    /**
     * Collects date entries per channel across list packets until the end flag arrives.
     */
    private Map<Integer, ArrayList<String>> playbackDataListMap;
    /**
     * Collects time entries, keyed by the date key built in parsePlaybackFileList.
     */
    private Map <Integer, ArrayList<String>> playbackTimeListMap;
    /**
     * Storage bits from the Login ACK, echoed back in every follow-up playback list request.
     */
    private short playbackStorage;

    @SuppressLint("UseSparseArrays")
    public StreamingRx(String name, Handler viewHandler, SocketChannel socketChannel,
                HashMap<Integer, SinkChannel> sinkChannels,
                String password){
        super(name);
        handler = viewHandler;
        this.socketChannel = socketChannel;
        this.sinkChannels = sinkChannels;
        this.password = password;
        // The header buffer is exactly 8 bytes, so one readData call fills a whole header.
        header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        // Caps a body at 65536 bytes; with the 8-byte header, packages of up to 65544 bytes fit.
        body = ByteBuffer.allocate(65536).order(ByteOrder.BIG_ENDIAN);
        iv = new byte[16];
        Arrays.fill(iv, (byte)0);

        playbackDataListMap = new HashMap<Integer, ArrayList<String>>();
        playbackTimeListMap = new HashMap<Integer, ArrayList<String>>();
        playbackStorage = 0;
    }

    /**
     * Has an effect only if called before start(), because run registers the playback sinks once,
     * at the beginning.
     */
    public void setPlaybackPipe(HashMap<Integer, SinkChannel> playbackSinkChannels){
        this.playbackSinkChannels = playbackSinkChannels;
    }

    /**
     * Caches the decoder's current size so that a first frame of that same size does not post
     * ChangeSize; channel must be 0 to 3.
     */
    public void setDecoder(int channel, Decoder decoder){
        decoderChannels[channel] = decoder;
        widthChannel[channel] = (short) decoder.getWidth();
        hightChannel[channel] = (short) decoder.getHeight();
    }

    /**
     * The decoder must really be a PlaybackDecoder, or the cast throws ClassCastException.
     */
    public void setPlaybackDecoder(int channel, Decoder decoder){
        playbackDecoderChannels[channel] = (PlaybackDecoder) decoder;
        playbackWidthChannel[channel] = (short) decoder.getWidth();
        playbackHightChannel[channel] = (short) decoder.getHeight();
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    public void startHeartbeat(){
        heartbeat.setHeartbeatEnable(true);
    }

    public void stopHeartbeat(){
        heartbeat.setHeartbeatEnable(false);
    }

    public RemoteSetting getRemoteSettingObj(){
        return _remoteSetting;
    }

    @Override
    public void run(){
        try{
            // All sinks share one selector registered for OP_WRITE; non-blocking mode must be set
            // before register, and pipeData filters the ready keys by channel.
            pipeSelector = Selector.open();
            for(SinkChannel sinkChannel: sinkChannels.values()){
                sinkChannel.configureBlocking(false);
                sinkChannel.register(pipeSelector, SelectionKey.OP_WRITE);
            }

            if(playbackSinkChannels != null){
                for(SinkChannel sinkChannel: playbackSinkChannels.values()){
                    sinkChannel.configureBlocking(false);
                    sinkChannel.register(pipeSelector, SelectionKey.OP_WRITE);
                }
            }

            socketSelector = Selector.open();
            // Non-blocking mode makes select() the only blocking call, so the wakeup() in
            // interrupt() can release the thread.
            socketChannel.configureBlocking(false);
            socketChannel.register(socketSelector, SelectionKey.OP_READ);

            // The heartbeat shares this socket and handler; its timeout starts disabled, and
            // resetTimeout below marks every complete packet.
            heartbeat = new HeartbeatThread(socketChannel, handler);
            heartbeat.setTimeoutEnable(false);
            heartbeat.start();

            while(running){
                // clear() resets position to 0 and limit to 8; readData returns once all 8 bytes
                // are in, or once running turns false.
                int len = readData((ByteBuffer) header.clear());
                if(len == -1){
                    Log.d(getName(), "Disconnected by remote");
                    handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
                    throw new SocketException("Disconnected by remote");
                }

                // A header stays incomplete only when running went false in the middle of a read,
                // so the loop test then ends the thread.
                if(!header.hasRemaining()){
                    header.flip();
                    int pkgLen = header.getInt();
                    short cmd = header.getShort();
                    short flag = header.getShort();
                    body.clear();
                    // pkgLen counts the header too, so the body limit is pkgLen minus 8; for
                    // pkgLen 20, the body read waits for exactly 12 bytes.
                    body.limit(pkgLen-header.capacity());
                    len = readData(body);
                    if(len == -1) {
                        break;
                    }

                    // flip() sets the limit to the number of bytes read and the position to 0, so
                    // the parsers start at the first field.
                    if(!body.hasRemaining()){
                        heartbeat.resetTimeout();
                        body.flip();
                        parseBody(body, cmd, flag);
                    }
                }
            }
        }catch(Exception e){
            // Any failure ends the loop and reports the exception message as StreamingError; this
            // includes a remote close, a crypto error or a malformed body thrown from parseBody.
            handler.obtainMessage(MessageType.StreamingError.ordinal(),e.getMessage()).sendToTarget();
            e.printStackTrace();
        }finally{
            // Closing the selectors cancels the keys of the sinks and the socket; the socket
            // itself is closed below only when sendDisconnect holds.
            try {
                if(pipeSelector != null)
                    pipeSelector.close();

                if(socketSelector != null)
                    socketSelector.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(sendDisconnect){
                Log.d("StreamLib", "send disconnect");
                // A header-only packet: length 8, command 9, flag 0; the putInt at index 0 writes
                // the current position, which is 8, into the length field.
                ByteBuffer byteBuffer = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
                byteBuffer.putInt(8);
                byteBuffer.putShort((short)9);
                byteBuffer.putShort((short)0);
                byteBuffer.putInt(0, byteBuffer.position());

                byteBuffer.flip();

                // send the disconnect command
                try {
                    // The socket is still non-blocking, so a write may send fewer than 8 bytes; it
                    // is repeated until the buffer is drained.
                    while(byteBuffer.hasRemaining())
                        socketChannel.write(byteBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // After a remote close, this is a second Disconnection message, following the one
                // sent inside the loop.
                handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
            }
            // Reset so that a later run on this object starts with the default.
            sendDisconnect = true;
        }
    }

    /**
     * Blocks in select() until the socket is readable, then reads until buffer is full; the total
     * can be short only when running becomes false, and end of stream throws SocketException
     * instead of returning -1.
     */
    private int readData(ByteBuffer buffer) throws IOException{
        int ret = 0;
        while(running && buffer.hasRemaining()){
            int num = socketSelector.select();
            if(num != 0){
                Set<SelectionKey> keys = socketSelector.selectedKeys();

                for(SelectionKey key : keys){
                    if(key.isReadable()){
                        int bytesRead = socketChannel.read(buffer);
                        if(bytesRead == -1)
                            throw new SocketException("Disconnected by remote");
                        ret += bytesRead;
                    }
                }

                // Selected keys must be removed by hand, or the same key stays in the set on the
                // next select.
                keys.clear();
            }
        }

        return ret;
    }


    /**
     * Generates a fresh 256-bit AES session key, sends it RSA-encrypted together with a SHA-256
     * digest of the raw key, and returns it for the caller's decrypt cipher; the packet goes out
     * through the handler, not on this socket.
     */
    private SecretKey exchangeKey() throws
            InvalidKeySpecException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException {

        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        SecretKey key = kg.generateKey();

        MessageDigest SHA256 = MessageDigest.getInstance("SHA-256");
        SHA256.update(key.getEncoded());

        byte[] digest = SHA256.digest();

        PublicKey pubKey = RxPublicKey.getRxPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] aesKey = cipher.doFinal(key.getEncoded());

        // Layout: length placeholder, command 14, flag 0, key size int (32 for a 256-bit key), the
        // RSA output, then the 32-byte digest; all of it must fit in 256 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(0);
        byteBuffer.putShort((short)14);
        byteBuffer.putShort((short)0);
        byteBuffer.putInt(key.getEncoded().length);		//key size
        byteBuffer.put(aesKey);
        byteBuffer.put(digest);
        // Overwrites the placeholder at offset 0 with the final position, so the length includes
        // the 8-byte header.
        byteBuffer.putInt(0, byteBuffer.position());		//package length
        byteBuffer.flip();

        handler.obtainMessage(MessageType.SendCommand.ordinal(), byteBuffer).sendToTarget();

        return key;
    }

    /**
     * Reads each body from position 0 in wire order; any exception here, such as
     * BufferUnderflowException from a short body, escapes the loop in run and ends the session.
     */
    private void parseBody(ByteBuffer data, short cmd, short flag) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {
        switch(cmd){
            case -32765:
                Log.d(getName(),"Login ACK");
                // A positive first short means refusal; zero or a negative value counts as
                // success.
                if(data.getShort() > 0){
                    handler.sendEmptyMessage(MessageType.LoginFail.ordinal());
                }else{// Allow to login
                    handler.sendEmptyMessage(MessageType.LoginOk.ordinal());
                    // arg1 0 and arg2 -1 are the same SendStart arguments used after an
                    // unencrypted status reply.
                    handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
                    if(data.hasRemaining()){
                        // Bit 1 marks USB storage and bit 2 SD card; both can be set, which posts
                        // two messages, and the raw value is kept for playback requests.
                        short storage = data.getShort();
                        if((storage&1) != 0)
                            handler.sendEmptyMessage(MessageType.StorageIsUSBDevice.ordinal());
                        if((storage&2) != 0)
                            handler.sendEmptyMessage(MessageType.StorageIsSDCard.ordinal());
                        playbackStorage = storage;
                    }
                }
                break;
            case 1:
                short status = data.getShort();
                Log.d(getName(), "status:" + status);
                // Status 0 with a nonzero flag starts the encrypted path: exchangeKey, then the
                // device's Key ACK triggers sendLogin, and its Login ACK posts SendStart. An
                // unflagged session posts SendStart at once. Other status values post nothing.
                if(status == 0){
                    if(flag != 0){// encrypted session, start the key exchange
                        key = exchangeKey();
                        // CBC with no padding works because the frame data decrypted with this
                        // cipher is always 512 bytes, a whole number of 16-byte blocks.
                        chiper = Cipher.getInstance("AES/CBC/NoPadding");
                        chiper.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                    }else{
                        handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
                    }
                }else if(status == 1){
                    sendDisconnect = false;
                    handler.sendEmptyMessage(MessageType.TooManyClients.ordinal());
                }
                break;
            case 10:
                // A fixed 28-byte frame header: size, timestamp, channel, frame type, width,
                // height, segment number, segment count, ack bits, segment size and 6 reserved
                // bytes; the payload follows it.
                int imgSize = data.getInt();
                data.getInt();	// timestamp
                int ch = data.getShort();
                data.getShort();	// frame_type
                short width = data.getShort();
                short hight = data.getShort();
                byte seg = data.get();
                byte all_segs = data.get();
                short ack = data.getShort();
                short segSize = data.getShort();
                byte[] reserve = new byte[6];
                data.get(reserve);

                // Rejects channels outside 0 to 3 and sizes above the segment count times 65536;
                // with all_segs 3 an image may be up to 196608 bytes, while all_segs 0 or 1 allows
                // 65536.
                if(ch < 0 || ch >= frameData.length ||
                        imgSize < 0 || imgSize > Math.max(all_segs, 1) * body.capacity()){
                    Log.d(getName(), "Invalid frame header, ch:" + ch + " size:" + imgSize);
                    break;
                }

                // The size echoed in the ack is the segment size for a split frame and the whole
                // image size otherwise.
                int size;
                if(all_segs > 1)
                    size = segSize;
                else
                    size = imgSize;

                // ack bit 0x40 clear means a live frame and set means a playback frame; on a size
                // change the decoder, if any, is paused, and the new size is posted and stored so
                // it is not posted again.
                if((ack & 0x40) == 0){
                    if(widthChannel[ch] != width || hightChannel[ch] != hight){
                        if(decoderChannels[ch] != null)
                            decoderChannels[ch].pause();
                        handler.obtainMessage(MessageType.ChangeSize.ordinal(), ch, 0, new Size(width, hight)).sendToTarget();
                        widthChannel[ch] = width;
                        hightChannel[ch] = hight;
                    }

                }else if(playbackSinkChannels != null){
                    if(playbackWidthChannel[ch] != width || playbackHightChannel[ch] != hight){
                        if(playbackDecoderChannels[ch] != null)
                            playbackDecoderChannels[ch].pause();
                        handler.obtainMessage(MessageType.PlaybackChangeSize.ordinal(), ch, 0, new Size(width, hight)).sendToTarget();
                        playbackWidthChannel[ch] = width;
                        playbackHightChannel[ch] = hight;
                    }
                }

                // ack bit 0x80 asks for an acknowledgement: a 12-byte packet with length 12,
                // command -32758, flag 0 and the size from above, posted with the channel in arg1.
                if((ack&0x80) > 0){
                    ByteBuffer byteBuffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    byteBuffer.putInt(12).putShort((short)-32758).putShort((short)0).putInt(size);
                    byteBuffer.flip();
                    handler.obtainMessage(MessageType.SendCommand.ordinal(), ch, 0, byteBuffer).sendToTarget();
                }

                // Segment 0 or 1 starts a frame in a buffer of imgSize plus 10 spare bytes; later
                // segments append after it.
                if(seg == 1 || seg == 0){// Create new byte buffer
                    frameData[ch] = ByteBuffer.allocate(imgSize + 10);
                    frameData[ch].clear();
                }

                if(flag != 0){
                    // With a nonzero flag, the first 512 payload bytes (32 AES blocks) are
                    // encrypted and the rest is plain; doFinal returns the cipher to its
                    // initialised state, so every packet decrypts from the same iv.
                    byte[] encrypted_data = new byte[512];
                    data.get(encrypted_data);
                    byte[] decrypted_data = chiper.doFinal(encrypted_data);

                    frameData[ch].put(decrypted_data);
                    frameData[ch].put(data);
                }else{
                    frameData[ch].put(data);
                }
                // seg equal to all_segs marks the last piece; limit trims to imgSize and rewind
                // moves back to the start, so imgSize 1000 in a 1010-byte buffer pipes exactly
                // 1000 bytes.
                if(seg == all_segs){
                    frameData[ch].limit(imgSize);
                    frameData[ch].rewind();
                    // Reports the frame's byte count, with the channel in arg1 and the size in
                    // arg2.
                    handler.obtainMessage(MessageType.AddByteCound.ordinal(), ch, frameData[ch].limit()).sendToTarget();
                    if((ack & 0x40) == 0){// streaming data
                        // pipeData blocks until the whole frame is in the pipe or running turns
                        // false.
                        pipeData(sinkChannels.get(ch), frameData[ch]);
                    }else{// playback data
                        if(playbackSinkChannels != null){
                            pipeData(playbackSinkChannels.get(ch), frameData[ch]);
                        }
                    }

                    frameData[ch].clear();
                    // With the buffer gone, a later segment needs a new starting segment 0 or 1
                    // first.
                    frameData[ch] = null;

                    // ack bit 0x20 carries the recording state; only transitions are posted.
                    if(remoteRecordSupport){
                        if(recording[ch]){
                            if((ack&0x20) == 0){
                                recording[ch] = false;
                                handler.obtainMessage(MessageType.ChannelIsNotRecording.ordinal(), ch, 0).sendToTarget();
                            }
                        }else{
                            if((ack&0x20) > 0){
                                recording[ch] = true;
                                handler.obtainMessage(MessageType.ChannelIsRecording.ordinal(), ch, 0).sendToTarget();
                            }
                        }
                    }

                }
                break;
            // Relies on the key set when the status reply started the exchange; sendLogin encrypts
            // with that key.
            case -32754:
                Log.d(getName(),"Key ACK");
                sendLogin("", password);
                break;
            case 255:
                parseCapabilities(data);
                break;
            case 12:
                // Bits 0 to 3 map to channels 0 to 3, one NoImage message each with the channel in
                // arg1; a mask of 0x05 posts for channels 0 and 2.
                short noImageMask = data.getShort();

                if((noImageMask&0x01) > 0){
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 0, 0).sendToTarget();
                }
                if((noImageMask&0x02) > 0){
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 1, 0).sendToTarget();
                }
                if((noImageMask&0x04) > 0){
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 2, 0).sendToTarget();
                }
                if((noImageMask&0x08) > 0){
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 3, 0).sendToTarget();
                }
                break;

            case -32763:
                parseDeviceInfo(data);
                break;

            // These two replies are accepted and ignored.
            case -32764:
            case -32733:
                break;

            case -32728:
                parseLanguageList(data);
                break;

            case 36:
                handler.sendEmptyMessage(MessageType.DeviceRebootEvent.ordinal());
                break;

            case 22:
                handler.sendEmptyMessage(MessageType.DeviceInMenuSetting.ordinal());
                break;

            case 20:
                handler.sendEmptyMessage(MessageType.PlaybackPlayFinished.ordinal());
                break;

            case -32753:
                // Two single bytes followed by a short; parseNotificationResult maps the type and
                // result pair to one message.
                byte type = data.get();
                byte result = data.get();
                short phones = data.getShort();
                parseNotificationResult(type, result, phones);
                break;

            case -32730:
                parsePushSettingDeviceList(data);
                break;

            case -32752:
                parsePlaybackDirectoryList(data);
                break;

            case -32751:
                parsePlaybackFileList(data);
                break;

            case -32750:
                parsePlaybackSetFile(data);
                break;

            case -32749:
                parsePlaybackCommand(data);
                break;

            case -32745:
                parseSetEMail(data);
                break;

            case -32744:
                parseFormatResult(data);
                break;

            case 25:
                parseFormatSchedule(data);
                break;

            case -32742:
                parsePairingReturn(data);
                break;

            case 27:
                parsePairingResult(data);
                break;

            case -32737:
                short enterResult = data.getShort();
                handler.obtainMessage(MessageType.EnterSettingModeResult.ordinal(), 0, enterResult).sendToTarget();
                break;

            case -32739:
                parseGetRemoteSetting(data);
                break;

            case -32738:
                handler.sendEmptyMessage(MessageType.SetRemoteSettingResult.ordinal());
                break;

            case -32729:
                short result_pushlist = data.getShort();
                handler.obtainMessage(MessageType.RemovePushSettingDeviceListResult.ordinal(), 0, result_pushlist).sendToTarget();
                break;

            case -32735:
                short record_type = data.getShort();
                handler.obtainMessage(MessageType.GetDeviceRecordTypeReturn.ordinal(), 0, record_type).sendToTarget();
                break;

            case -32731:
                // The body holds a version int, four camera version ints, then the DID bytes, each
                // widened to a char; device_did holds 28, so unused slots stay '\0' and a longer
                // tail throws ArrayIndexOutOfBoundsException.
                int[] ver = new int[4];
                char[] device_did = new char[28];
                Bundle b = new Bundle();
                int version = data.getInt();
                int i = 0;
                for(i=0;i<4;i++)
                    ver[i] = data.getInt();

                int follow = data.remaining();
                for(i=0;i<follow;i++)
                    device_did[i]= (char)data.get();

                b.putInt(StreamingConstants.SystemInfo_Device_Version, version);
                b.putIntArray(StreamingConstants.SystemInfo_Camera_Version, ver);
                b.putCharArray(StreamingConstants.SystemInfo_Device_DID, device_did);
                Message msg = handler.obtainMessage(MessageType.GetDeviceSystemInfoReturn.ordinal());
                msg.setData(b);
                msg.sendToTarget();
                break;

            case -32734:
                Bundle dateTime = new Bundle();
                // The year is a short, and each field after it is a single signed byte.
                dateTime.putShort(StreamingConstants.DateTime_Year, data.getShort());
                dateTime.putByte(StreamingConstants.DateTime_Month, data.get());
                dateTime.putByte(StreamingConstants.DateTime_Day, data.get());
                dateTime.putByte(StreamingConstants.DateTime_Hour, data.get());
                dateTime.putByte(StreamingConstants.DateTime_Minute, data.get());
                dateTime.putByte(StreamingConstants.DateTime_Second, data.get());
                Message dateTimeMsg = handler.obtainMessage(MessageType.GetDeviceDateTimeResult.ordinal());
                dateTimeMsg.setData(dateTime);
                dateTimeMsg.sendToTarget();
                break;

            default:
                // Unknown commands are logged and skipped; the body was already read in full, so
                // the stream stays in step.
                Log.d(getName(), "Unknown command 0x" + Integer.toHexString(cmd));
        }
    }

    /**
     * Encrypts name and password into fixed 64-byte fields and posts a login packet to the
     * handler.
     */
    private void sendLogin(String name, String password) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        // Each string is zero-filled to 64 bytes, four AES blocks, because NoPadding needs whole
        // blocks; getBytes uses the platform charset, and more than 64 bytes throws
        // BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(64);
        byteBuffer.put(name.getBytes());
        // doFinal resets the cipher to its initialised state, so name and password are each
        // encrypted from the same iv.
        byte[] encrypted_name = cipher.doFinal(byteBuffer.array());

        byteBuffer = ByteBuffer.allocate(64);
        byteBuffer.put(password.getBytes());
        byte[] encrypted_pwd = cipher.doFinal(byteBuffer.array());

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        byteBuffer = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(0);
        // Command 3 with flag bytes 0 and 0x80; the total is 8 plus 64 plus 64, which the putInt
        // below writes as 136.
        byteBuffer.putShort((short)3);
        byteBuffer.put((byte)0);
        byteBuffer.put((byte)0x80);
        byteBuffer.put(encrypted_name);
        byteBuffer.put(encrypted_pwd);
        byteBuffer.putInt(0, byteBuffer.position());
        byteBuffer.flip();
        handler.obtainMessage(MessageType.SendCommand.ordinal(), byteBuffer).sendToTarget();
    }

    /**
     * Waits until the given sink is writable and writes until the buffer is drained or running
     * turns false; keys of other ready sinks are cleared unused, and errors are printed, not
     * thrown.
     */
    private int pipeData(SinkChannel sinkChannel, ByteBuffer buffer){
        int ret = 0;
        try {
            while(running && buffer.hasRemaining()){
                int num = pipeSelector.select();
                if(num != 0){
                    Set<SelectionKey> keys = pipeSelector.selectedKeys();

                    for(SelectionKey key : keys){
                        if(key.isWritable() && key.channel() == sinkChannel){
                            ret += sinkChannel.write(buffer);
                        }
                    }
                    keys.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * type 1 is register, 0 unregister and 2 query; combinations not listed post nothing, and
     * phones reaches the UI only for register result 1.
     */
    private void parseNotificationResult(byte type, byte result, short phones) {
        switch(type){
            case 1:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationSuccess.ordinal());
                        break;
                    case 2:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationFailStorageErr.ordinal());
                        break;
                    case 1:
                        Bundle b = new Bundle();
                        b.putShort(StreamingConstants.Notification_Phones, phones);
                        Message msg = handler.obtainMessage(MessageType.SetNotificationResult.ordinal());
                        msg.setData(b);
                        msg.sendToTarget();
                        break;
                    case 3:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationSuccessButDeviceTurnedOff.ordinal());
                        break;
                }
                break;
            case 0:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.UnregisterNotificationSuccess.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.UnregisterNotificationFail.ordinal());
                        break;
                }
                break;
            case 2:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccess.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeleted.ordinal());
                        break;
                    case 2:
                        handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccessButDeviceTurnedOff.ordinal());
                        break;
                    case 3:
                        handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeletedAndTirnedOff.ordinal());
                        break;
                }
                break;
        }
    }

    /**
     * The body is channel, entry count and end flag, then 4-byte entries of a year short, a month
     * byte and a day byte; entries collect per channel across packets until the end flag is 0.
     */
    @SuppressLint("DefaultLocale")
    private void parsePlaybackDirectoryList(ByteBuffer data) {
        short ch = data.getShort();
        short listNum = data.getShort();
        short endListFlag = data.getShort();
        ArrayList<String> dirList;

        if(playbackDataListMap.containsKey((int)ch)){
            dirList = playbackDataListMap.get((int)ch);
        }else{
            Log.d(getName(), "create new dir list");
            dirList = new ArrayList<String>();
            playbackDataListMap.put((int)ch, dirList);
        }

        for(int i=0;i<listNum;i++){
            int year = data.getShort();
            short month = data.get();
            short day = data.get();

            // Zero-padded fields make string order match date order, so Collections.sort yields
            // chronological order.
            String dirStr = String.format("%04d %02d %02d", year, month, day);
            dirList.add(dirStr);
        }

        if(endListFlag == 0){// end of date list
            Collections.sort(dirList);
            Bundle b = new Bundle();
            b.putInt(StreamingConstants.Playback_Channel, ch);
            b.putStringArrayList(StreamingConstants.Playback_DateList, dirList);
            Message msg = handler.obtainMessage(MessageType.PlaybackDateList.ordinal());
            msg.setData(b);
            msg.sendToTarget();

            // Removing the list means the next request for this channel starts empty.
            playbackDataListMap.remove((int)ch);
        }else{// send the next one
            // A nonzero end flag requests the next batch: 14 bytes, command 16, flag 0, then
            // storage, channel and 1.
            ByteBuffer byteBuffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.putInt(8 + 6);		// header length + data length
            byteBuffer.putShort((short)16);
            byteBuffer.putShort((short)0);	// flag
            byteBuffer.putShort(playbackStorage);
            byteBuffer.putShort(ch);
            byteBuffer.putShort((short)1);

            byteBuffer.flip();
            handler.obtainMessage(MessageType.SendCommand.ordinal(), byteBuffer).sendToTarget();
        }

    }

    /**
     * Same batching as the directory list, but keyed by date as year*10000+month*100+day, so year
     * 12, month 3, day 4 gives 120304; the key has no channel part.
     */
    @SuppressLint("DefaultLocale")
    private void parsePlaybackFileList(ByteBuffer data) {
        short ch = data.getShort();
        int year = data.getShort();
        short month = data.get();
        short day = data.get();

        short listNum = data.getShort();
        short endListFlag = data.getShort();
        int dateKey = year*10000+month*100+day;

        ArrayList<String> fileList;

        if(playbackTimeListMap.containsKey(dateKey)){
            fileList =playbackTimeListMap.get(dateKey);
        }else{
            fileList = new ArrayList<>();
            playbackTimeListMap.put(dateKey, fileList);
        }

        // Each entry is 4 bytes: hour, minute, second and one skipped byte.
        for(int i=0;i<listNum;i++){
            short hour = data.get();
            short minute = data.get();
            short second = data.get();
            data.get();

            String fileStr = String.format("%02d:%02d:%02d", hour, minute, second);
            fileList.add(fileStr);
        }

        if(endListFlag == 0){// end of file list
            Collections.sort(fileList);
            Bundle b = new Bundle();
            b.putInt(StreamingConstants.Playback_Channel, ch);
            b.putInt(StreamingConstants.Playback_Year, year);
            b.putShort(StreamingConstants.Playback_Month, month);
            b.putShort(StreamingConstants.Playback_Day, day);
            b.putStringArrayList(StreamingConstants.Playback_TimeList, fileList);

            Message msg = handler.obtainMessage(MessageType.PlaybackTimeList.ordinal());
            msg.setData(b);
            msg.sendToTarget();

            playbackTimeListMap.remove(dateKey);

        }else{// send the next one
            // Follow-up request with command 17; the length is 8 plus 10, for storage, channel,
            // year, month, day and the trailing 1.
            ByteBuffer byteBuffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.putInt(8 + 10);		// header length + data length
            byteBuffer.putShort((short)17);
            byteBuffer.putShort((short)0);	// flag
            byteBuffer.putShort(playbackStorage);
            byteBuffer.putShort(ch);
            byteBuffer.putShort((short)year);
            byteBuffer.put((byte)month);
            byteBuffer.put((byte)day);
            byteBuffer.putShort((short)1);

            byteBuffer.flip();
            handler.obtainMessage(MessageType.SendCommand.ordinal(), byteBuffer).sendToTarget();
        }
    }

    /**
     * Reads storage, channel, date, time, one skipped byte and a result; success posts the
     * selection in a Bundle, and failure posts PlaybackSetFileFail with a MessageType as obj.
     */
    private void parsePlaybackSetFile(ByteBuffer data) {
        MessageType type;
        short storage = data.getShort();
        short ch = data.getShort();
        int year = data.getShort();
        short month = data.get();
        short day = data.get();
        short hour = data.get();
        short minute = data.get();
        short second = data.get();
        data.get();			// useless field
        short result = data.getShort();
        if(result == 0){
            Bundle b = new Bundle();
            // Storage 1 is USB and 2 is SD card; any other value leaves Playback_Storage out of
            // the Bundle.
            switch(storage){
                case 1:
                    b.putString(StreamingConstants.Playback_Storage, StreamingConstants.Playback_Storage_USBDevice);
                    break;
                case 2:
                    b.putString(StreamingConstants.Playback_Storage, StreamingConstants.Playback_Storage_SDCard);
                    break;
            }
            b.putInt(StreamingConstants.Playback_Channel, ch);
            b.putInt(StreamingConstants.Playback_Year,year);
            b.putShort(StreamingConstants.Playback_Month, month);
            b.putShort(StreamingConstants.Playback_Day, day);
            b.putShort(StreamingConstants.Playback_Hour, hour);
            b.putShort(StreamingConstants.Playback_Minute, minute);
            b.putShort(StreamingConstants.Playback_Second, second);

            Message msg = handler.obtainMessage(MessageType.PlaybackSetFileOK.ordinal());
            msg.setData(b);
            msg.sendToTarget();
        }else{
            switch(result){
                case 1:
                    type = MessageType.PlaybackSetFileFailNoFile;
                    break;
                case 2:
                    type = MessageType.PlaybackSetFileFailFileRecording;
                    break;
                case 3:
                    type = MessageType.PlaybackSetFileFailFileCrash;
                    break;
                // Unknown failure codes are reported as no file.
                default:
                    type = MessageType.PlaybackSetFileFailNoFile;
                    break;
            }
            handler.obtainMessage(MessageType.PlaybackSetFileFail.ordinal(), type).sendToTarget();
        }

    }

    /**
     * Result 0 is success; the two trailing bytes are consumed only when present.
     */
    private void parsePlaybackCommand(ByteBuffer data) {
        short result = data.getShort();
        if(data.hasRemaining()){
            data.get();//ch
            data.get();//command
        }
        if(result == 0){
            handler.sendEmptyMessage(MessageType.PlaybackCommandOK.ordinal());
        }else{
            handler.sendEmptyMessage(MessageType.PlaybackCommandFail.ordinal());
        }
    }

    /**
     * cmd 1 is add, 2 remove and 0 query; other commands or results post nothing.
     */
    private void parseSetEMail(ByteBuffer data) {
        short cmd = data.getShort();
        short result = data.getShort();
        switch(cmd){
            case 1:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.EMailAddOk.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.EMailAddFailTooMany.ordinal());
                        break;
                }
                break;
            case 2:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.EMailRemoveOK.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.EMailRemoveFailRemovedBefore.ordinal());
                        break;
                }
                break;
            case 0:
                switch(result){
                    case 0:
                        handler.sendEmptyMessage(MessageType.EMailInRX.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.EMailNotInRX.ordinal());
                        break;
                }
                break;
        }
    }

    private void parseFormatResult(ByteBuffer data) {
        // The first short picks the storage (1 USB, 2 SD card); the second is read only for those
        // and is 0 for success, so other storage values post nothing.
        switch(data.getShort()){
            case 1:
                switch(data.getShort()){
                    case 0:
                        handler.sendEmptyMessage(MessageType.FormatStorageUSBSuccess.ordinal());
                        break;
                    default:
                        handler.sendEmptyMessage(MessageType.FormatStorageUSBFail.ordinal());
                        break;
                }
                break;
            case 2:
                switch(data.getShort()){
                    case 0:
                        handler.sendEmptyMessage(MessageType.FormatStorageSDCardSuccess.ordinal());
                        break;
                    default:
                        handler.sendEmptyMessage(MessageType.FormatStorageSDCardFail.ordinal());
                        break;
                }
                break;
        }
    }

    private void parseFormatSchedule(ByteBuffer data) {
        // The first short is skipped, and the schedule goes out as arg2.
        data.getShort();
        short schedule = data.getShort();
        handler.obtainMessage(MessageType.FormatStorageSchedule.ordinal(), 0, schedule).sendToTarget();
    }

    private void parsePairingReturn(ByteBuffer data) {
        short channel = data.getShort();
        short count_down = data.getShort();
        // channel goes in arg1 and count_down in arg2.
        handler.obtainMessage(MessageType.PairingChannelReturn.ordinal(), channel, count_down).sendToTarget();
    }

    private void parsePairingResult(ByteBuffer data) {
        short channel = data.getShort();
        short resultData = data.getShort();
        // txID is always read but sent only on success, in arg2.
        int txID = data.getInt();
        if(resultData == 0){
            handler.obtainMessage(MessageType.PairingChannelResultSuccess.ordinal(), channel, txID).sendToTarget();
        }else{
            handler.obtainMessage(MessageType.PairingChannelResultFail.ordinal(), channel, 0).sendToTarget();
        }
    }

    private void parseGetRemoteSetting(ByteBuffer data) {
        short result = data.getShort();
        byte[] buf = new byte[2048];
        // Exactly 2048 setting bytes must follow the result, even for a failure, or get throws
        // BufferUnderflowException; the copy outlives the reused body buffer.
        data.get(buf);

        switch(result){
            case 0:// OK
                // Results other than 0 and 1 post nothing.
                _remoteSetting.setBinarySetting(ByteBuffer.wrap(buf));
                handler.sendEmptyMessage(MessageType.GetRemoteSettingSuccess.ordinal());
                break;
            case 1:// Fail
                handler.sendEmptyMessage(MessageType.GetRemoteSettingFail.ordinal());
                break;
        }
    }

    private void parsePushSettingDeviceList(ByteBuffer data) {
        int i,j;
        // Entries are 14 bytes each: a short id and a 12-byte name.
        short items = data.getShort();
        LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
        for(i=0;i<items;i++){
            short id = data.getShort();
            byte[] raw_str = new byte[12];
            data.get(raw_str);

            // Filter out invalid characters
            for(j=0;j<12;j++){
                // Keeps only ASCII digits, lowercase and uppercase letters and turns every other
                // byte into 0; the String keeps those zeros, so "AB" plus ten other bytes yields a
                // 12-char string ending in ten '\0'.
                if((raw_str[j] < 48 || raw_str[j] > 57) &&
                        (raw_str[j] < 97 || raw_str[j] > 122) &&
                        (raw_str[j] < 65 || raw_str[j] > 90))
                    raw_str[j] = 0;
            }
            String deviceName = new String(raw_str);
            // Insertion order follows the wire; a repeated id replaces the name but keeps its
            // first position.
            list.put((int)id, deviceName);
        }
        RemotePushSetting pushSetting = new RemotePushSetting(list);
        handler.obtainMessage(MessageType.GetPushSettingDeviceListReturn.ordinal(), pushSetting).sendToTarget();
    }

    /**
     * Posts one message per capability, with the flag in a Bundle under
     * StreamingConstants.Capability.
     */
    private void setCapability(int msgOrdinal, boolean capability){
        Bundle b = new Bundle();
        b.putBoolean(StreamingConstants.Capability,capability);
        Message msg = handler.obtainMessage(msgOrdinal);
        msg.setData(b);
        msg.sendToTarget();
    }

    private void parseCapabilities(ByteBuffer data) {
        // Eight bytes are consumed, but only the top six bits of cap[0] are read: 0x80 push, 0x40
        // remote playback, 0x20 remote record control, 0x10 e-mail, 0x08 remote setting, 0x04
        // remote push setting; cap[0] 0xA0 enables push and record only.
        byte[] cap = new byte[8];
        data.get(cap);

        boolean capability;
        if((cap[0]&0x80) > 0){
            capability = true;
        }else{
            capability = false;
        }
        setCapability(MessageType.CapabilityPush.ordinal(), capability);

        if((cap[0]&0x40) > 0){
            capability = true;
        }else{
            capability = false;
        }
        setCapability(MessageType.CapabilityRemotePlayback.ordinal(), capability);

        if((cap[0]&0x20) > 0){
            capability = true;
        }else{
            capability = false;
        }
        // Stored so that frame headers can report recording changes.
        remoteRecordSupport = capability;
        setCapability(MessageType.CapabilityRemoteRecordControl.ordinal(), capability);

        if((cap[0]&0x10) > 0){
            capability = true;
        }else{
            capability = false;
        }
        setCapability(MessageType.CapabilityEMailSet.ordinal(), capability);

        if((cap[0]&0x08) > 0){
            capability = true;
        }else{
            capability = false;
        }
        setCapability(MessageType.CapabilityRemoteSetting.ordinal(), capability);

        if((cap[0]&0x04) > 0){
            capability = true;
        }else{
            capability = false;
        }
        setCapability(MessageType.CapabilityRemotePushSetting.ordinal(), capability);
    }

    private void parseDeviceInfo(ByteBuffer data){
        // The fields are read in wire order to reach active_channel, the only one used.
        short company_code = data.getShort();
        short soc_code = data.getShort();
        short sensor_code = data.getShort();
        short audio_code = data.getShort();
        byte[] model_type = new byte[16];
        data.get(model_type);
        short run_time_version = data.getShort();
        short max_channel = data.getShort();
        short max_audio_channel = data.getShort();
        short active_channel = data.getShort();

        // spread each channel's active bit to its own nibble
        int activeMap = 0;
        int masc = 1;
        // Only channels 0 to 3 count; bit i moves to bit 4*i, so active_channel 0b0101 gives
        // 0x0101, which is 257 in arg2.
        for(int i=0;i<4;++i){
            if((masc<<i & active_channel)!=0)
                activeMap = activeMap | (masc<<(i*4));
        }

        handler.obtainMessage(MessageType.GetDeviceInfoChannelActiveMapResult.ordinal(), 0, activeMap).sendToTarget();
    }

    private void parseLanguageList(ByteBuffer data){
        // Each entry is 4 bytes, an abl short and a code short; only the codes are kept, in wire
        // order.
        short langs = data.getShort();
        Bundle b = new Bundle();
        short[] list = new short[langs];
        for(int i=0;i<langs;++i){
            short abl = data.getShort();
            short code = data.getShort();
            list[i] = code;
        }
        b.putShortArray(StreamingConstants.Language_List, list);
        Message msg = handler.obtainMessage(MessageType.GetLanguageListForRemoteSettingResult.ordinal());
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Sets running false and wakes both selectors so a blocked select() returns, then join() waits
     * for the cleanup in run, including the disconnect packet; join on this same thread never
     * returns, so call it from another thread.
     */
    @Override
    public void interrupt(){
        try {
            running = false;
            if(socketSelector != null)
                socketSelector.wakeup();
            if(pipeSelector != null)
                pipeSelector.wakeup();
            join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.interrupt();
    }
}
