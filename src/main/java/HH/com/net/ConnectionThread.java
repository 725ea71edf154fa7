/*
 * Runs the client's network link on its own thread in one of two modes chosen by
 * GameView.settingValue: a TCP socket handshake, after which SendThread and ReceiveThread are
 * started with this instance, or an HTTP polling loop. In HTTP mode each pass drains commands from
 * GameView.outgoing into a chain-XOR-encoded body and posts it. It then reads a length-prefixed
 * reply, resuming with a "?pos=" query if the reply is cut short, and hands it to handleResponse.
 * handleResponse splits a reply into text lines, named data frames, cached images, resource
 * records and raw binary messages, which go to ResourceCache or GameView.pendingLines. The static
 * packet builders make key-prefixed packets with a rotated length header and each advance
 * GameView.resetCount, which connect sets back to zero. Failures rotate through the server list,
 * and handleConnectionFailure then starts a fresh thread, runs a relogin or queues an error line.
 */
package HH.com.net;

import HH.com.main.GameView;
import HH.com.main.PageFetcher;
import HH.com.util.ResourceCache;
import HH.com.util.AssetLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;

/**
 * Each instance serves one connection attempt and keeps looping only while GameView.connection
 * refers to it, so replacing that field retires the old thread, and handleConnectionFailure acts
 * only for the current one.
 */
public final class ConnectionThread extends Thread {
    /**
     * Exit and failure code for the HTTP loop: 0 after a fully handled reply, raised by 1 per
     * IOException and 12 per SecurityException, set to 11, 13, 100 or 204 on other exits; any
     * value of 10 or more ends the server rotation.
     */
    private int status;
    /**
     * Non-null only while a reply body is partly read; holds the "?pos=N" query that the next pass
     * appends to ask for the rest.
     */
    private String queryString;
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * serverIndex selects the entry of GameView.scripts (socket mode) or GameView.headers (HTTP
     * mode) in use; startIndex records where rotation began, so socket mode can tell when every
     * entry has been tried.
     */
    private int serverIndex, startIndex;
    /**
     * Bytes of the current reply body already in receiveBuffer; readResponse continues filling
     * from this offset.
     */
    int receivedCount = 0;
    /**
     * Body length taken from the two-byte reply header; readResponse reads until it reaches this
     * count.
     */
    private int expectedLength;
    byte[] receiveBuffer;
    /**
     * Last request body built, kept so that a later pass can post the same bytes again.
     */
    private byte[] outBuffer;
    /**
     * Shared by all instances: uploadTraffic totals posted bytes, retryCount caps socket-mode
     * restarts at five, and lastTick is the GameView.ticks value of the last request or packet,
     * used by the throttle and the relogin wait.
     */
    static int uploadTraffic = 0, retryCount = 0, lastTick, lastActivityTick;
    /**
     * downloadTraffic totals bytes given to handleResponse; loginCount counts relogins against the
     * limit in reloginParams[2].
     */
    private static int downloadTraffic = 0, loginCount = 0;

    /**
     * 从流中分块（每次最多 128 字节）读取响应体到 receiveBuffer。
     * 流提前结束时记下续传参数 "?pos=已读字节数"，读满后清除。
     *
     * @param in 响应输入流
     * @return 已读取的字节数
     */
    private int readResponse(InputStream in) throws IOException {
        // Asks for at most 128 bytes per read; with expectedLength 300 and a full stream the reads
        // are 128, 128 and 44.
        while (receivedCount < expectedLength) {
            int chunkSize = expectedLength - receivedCount > 128 ? 128 : expectedLength - receivedCount;
            int read = in.read(receiveBuffer, receivedCount, chunkSize);
            // The stream ended early, so the next request resumes from here; for example, 200 of
            // 300 bytes read gives "?pos=200".
            if (read < 0) {
                queryString = "?pos=" + receivedCount;
                break;
            }
            receivedCount = read + receivedCount;
        }
        // run allocates the buffer at expectedLength, so a complete read clears any resume query,
        // including one left by an earlier pass.
        if (receivedCount >= receiveBuffer.length) {
            queryString = null;
        }
        return receivedCount;
    }

    /**
     * 在指定缓冲区位置读取一条缓存图片记录，并解码后存入ResourceCache.bitmaps。
     * 记录格式：名称字节串（以0结尾）+ 2字节长度 + 图片数据。
     * 若名称仅1字节，直接清空缓存。
     *
     * @param data 缓冲区字节数组
     * @param pos  记录起始偏移
     * @return 下一条记录起始偏移，记录不完整时为 -1
     */
    private static int decodeCacheEntry(byte[] data, int pos) {
        // If no zero terminator exists, endBound stops at data.length and the length check below
        // returns -1.
        int endBound = pos;
        while (endBound < data.length && data[endBound] != 0) {
            endBound++;
        }
        // Exactly one non-zero byte before the terminator is a reset marker: no length or image
        // follows, and the next entry starts right after the terminator. An empty name, with the
        // terminator at pos, takes the normal branch.
        if (endBound == pos + 1) {
            ResourceCache.bitmaps.clear();
            pos = endBound + 1;
        } else {
            // Both length bytes, at endBound+1 and endBound+2, must exist.
            if (endBound + 2 >= data.length) {
                return -1;
            }
            byte[] nameBytes = new byte[endBound - pos];
            System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
            String resourceName = new String(nameBytes);
            pos = endBound + 1;
            // Little-endian 16-bit length from 0 to 65535; bytes 0x10 and 0x02 give 16 + 512 =
            // 528.
            int imgLen = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            // Truncated image data marks the entry incomplete, and handleResponse then stops
            // parsing the rest of the reply.
            if (imgLen > data.length - pos) {
                return -1;
            }
            Bitmap image = BitmapFactory.decodeByteArray(data, pos, imgLen);
            ResourceCache.bitmaps.put(resourceName, image);
            pos += imgLen;
        }
        return pos;
    }

    /**
     * 配置 HTTP POST 请求公共请求头（Connection、Pragma、Content-Type 等）。
     *
     * @param conn 已创建的 HttpURLConnection
     * @throws ProtocolException 若设置方法失败
     */
    private static void configureRequest(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "*/*");
    }

    /**
     * 按配置等待后重新登录；登录次数已达上限时提示用户。
     *
     * @return 达到上限未重新登录时为 true，已发起重新登录时为 false
     */
    private static boolean tryRelogin() {
        // Starts as true and becomes false only after a relogin command has been issued.
        boolean limitReached = true;
        // reloginParams holds the relogin command at index 0, the wait in seconds at 1 and the
        // attempt limit at 2, all as strings; this parse is outside the try, so a non-numeric
        // limit throws to the caller.
        int maxAttempts = Integer.parseInt(GameView.stage.reloginParams[2]);
        if (loginCount >= maxAttempts) {
            // At the limit, queued commands are dropped and a message line is queued in their
            // place.
            GameView.outgoing.removeAllElements();
            GameView.pendingLines.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
        } else {
            try {
                // Converts seconds to ticks at 150 ms each: a value of 3 gives 3000 / 150 = 20,
                // and the loop sleeps until GameView.ticks is 20 past lastTick. Any exception,
                // including a bad number, skips the wait.
                int waitLoops = Integer.parseInt(GameView.stage.reloginParams[1]) * 1000 / 150;
                while (GameView.ticks - lastTick < waitLoops) {
                    Thread.sleep(150L);
                }
            } catch (Exception e) {
            }
            // Resets lastTick so that the next relogin waits the full interval again, and clears
            // GameView.connection before the relogin command runs.
            lastTick = GameView.ticks;
            GameView.connection = null;
            GameView.handleCommand(GameView.stage.reloginParams[0]);
            loginCount++;
            limitReached = false;
        }
        return limitReached;
    }

    /**
     * 解析服务器响应：文本行加入 {@link GameView#pendingLines}，
     * 其余按帧类型分别处理或作为二进制消息加入队列。
     */
    void handleResponse(byte[] responseBytes) {
        // Counts the whole reply, including any parts later skipped, and publishes the running
        // total in GameView.settings.
        downloadTraffic = downloadTraffic + responseBytes.length;
        GameView.settings.put("downtraffic", "" + downloadTraffic);
        int offset = 0;
        // Stops once fewer than three bytes remain, so a trailing one- or two-byte remnant is
        // never parsed; every branch below must advance offset or break.
        while (offset < responseBytes.length - 2) {
            byte leadByte = responseBytes[offset];
            // 首字节不在 0..8 之间时按以换行结尾的文本行处理
            if (leadByte < 0 || leadByte > 8) {
                int scanPos;
                for (scanPos = offset; scanPos < responseBytes.length; scanPos++) {
                    if (responseBytes[scanPos] == 10) {
                        // Only lines whose first byte is above 8 or in 0xC0..0xEF, the lead bytes
                        // of two- and three-byte UTF-8 sequences, are kept; lines with other
                        // negative lead bytes are dropped but still skipped up to their newline.
                        if (responseBytes[offset] <= -17 && responseBytes[offset] >= -64 || responseBytes[offset] > 8) {
                            byte[] lineBytes = new byte[scanPos - offset];
                            System.arraycopy(responseBytes, offset, lineBytes, 0, lineBytes.length);
                            String lineStr;
                            try {
                                // If UTF-8 decoding throws, the platform default charset is used.
                                lineStr = new String(lineBytes, "UTF-8");
                            } catch (Exception e) {
                                lineStr = new String(lineBytes);
                            }
                            StringBuffer lineBuffer = new StringBuffer(lineStr);
                            for (int k = 0; k < lineBuffer.length(); ) {
                                // Deletes characters 0 to 9; the index advances only past kept
                                // characters, so a run of them is removed entirely.
                                if (lineBuffer.charAt(k) < '\n') {
                                    lineBuffer.deleteCharAt(k);
                                } else {
                                    k++;
                                }
                            }
                            String cleanLine = lineBuffer.toString();
                            GameView.logMessage("received: " + cleanLine.trim());
                            // Text lines go onto pendingLines as trimmed Strings, while binary
                            // messages below are added as byte arrays, so the queue mixes both
                            // types.
                            GameView.pendingLines.addElement(cleanLine.trim());
                        }
                        offset = scanPos + 1;
                        break;
                    }
                }
                // If no newline comes before the end, the unterminated tail is discarded and
                // parsing ends.
                if (scanPos < responseBytes.length) {
                    continue;
                }
                break;
            }
            // Binary records start with a two-byte length, so the type is the third byte; 127, 126
            // and 125 select the frame parsers, each of which returns the next offset or -1 to
            // stop.
            byte typeByte = responseBytes[offset + 2];
            if (typeByte == 127) {
                offset = parseMapFrame(responseBytes, offset + 3);
                if (offset != -1) {
                    continue;
                }
                break;
            }
            if (typeByte == 126) {
                offset = decodeCacheEntry(responseBytes, offset + 3);
                if (offset != -1) {
                    continue;
                }
                break;
            }
            if (typeByte == 125) {
                offset = processRecords(responseBytes, offset + 3);
                if (offset != -1) {
                    continue;
                }
                break;
            }
            // Big-endian length of the bytes after the two-byte header, plus 2 so that the header
            // is included; bytes 0x01 and 0x05 give 256 + 5 + 2 = 263. The lead byte is 0..8 here,
            // so the signed multiply never goes negative.
            int payloadLen = responseBytes[offset] * 256 + (responseBytes[offset + 1] & 255) + 2;
            // A message that runs past the end of the reply is dropped, along with everything
            // after it.
            if (offset + payloadLen > responseBytes.length) {
                break;
            }
            byte[] lineData = new byte[payloadLen];
            System.arraycopy(responseBytes, offset, lineData, 0, lineData.length);
            GameView.pendingLines.addElement(lineData);
            offset += payloadLen;
        }
        // Advances once per handled reply; the value goes into the next request's sn query and its
        // body key.
        GameView.idCounter++;
    }

    /**
     * 将待发往服务器的命令组装为一个加密的请求体，并记录本次发送时刻。
     */
    private static byte[] buildRequestBody() throws IOException {
        // The first two bytes are placeholders for the key, which is written once the commands are
        // known.
        ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
        cmdBuf.write(0);
        cmdBuf.write(0);
        // The loop is bounded by the queue size at entry, so commands added meanwhile wait for the
        // next body; the size check also stops the loop if the queue empties.
        for (int remaining = GameView.outgoing.size(); remaining > 0 && GameView.outgoing.size() > 0; remaining--) {
            byte[] lineBytes = ((String) GameView.outgoing.elementAt(0)).getBytes("UTF-8");
            // Stops before a command would push the body past 512 bytes, including the two key
            // bytes, and leaves that command queued.
            if (cmdBuf.size() + lineBytes.length > 512) {
                break;
            }
            cmdBuf.write(lineBytes);
            cmdBuf.write(10);
            GameView.outgoing.removeElementAt(0);
        }
        byte[] body = cmdBuf.toByteArray();
        cmdBuf.close();
        // Additive operators bind tighter than ^, so this is (payload length) ^ (loginStep +
        // idCounter); for example, a 12-byte body with loginStep 3 and idCounter 4 gives 10 ^ 7 =
        // 13.
        int key = body.length - 2 ^ GameView.loginStep + (int) GameView.idCounter;
        body[0] = (byte) (key & 255);
        body[1] = (byte) ((key >> 8) & 255);
        // Chain XOR seeded with the low key byte: each byte is XORed with the previous encoded
        // byte, so a key byte of 0x05 and a first command byte of 0x41 give 0x44, which then masks
        // the next byte.
        byte prevByte = body[0];
        for (int i = 2; i < body.length; i++) {
            body[i] = (byte) (prevByte ^ body[i]);
            prevByte = body[i];
        }
        // Records the send time checked by run's 13-tick throttle.
        lastTick = GameView.ticks;
        return body;
    }

    /**
     * 解析一条命名数据帧，更新 {@code ResourceCache.pendingName}
     * 和 {@code ResourceCache.pendingData}，并返回下一帧的起始偏移；帧不完整时返回 -1。
     */
    private static int parseMapFrame(byte[] frameData, int pos) {
        // Uses the same layout as decodeCacheEntry: a zero-terminated name, a little-endian 16-bit
        // length, then raw bytes.
        int endBound = pos;
        while (endBound < frameData.length && frameData[endBound] != 0) {
            endBound++;
        }
        // A missing terminator or missing length bytes returns before either ResourceCache field
        // is touched.
        if (endBound + 2 >= frameData.length) {
            return -1;
        }
        byte[] nameBytes = new byte[endBound - pos];
        System.arraycopy(frameData, pos, nameBytes, 0, nameBytes.length);
        ResourceCache.pendingName = new String(nameBytes);
        pos = endBound + 1;
        // Little-endian length; bytes 0x00 and 0x01 give 256.
        int dataLen = (frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8);
        pos += 2;
        if (dataLen > frameData.length - pos) {
            return -1;
        }
        byte[] info = new byte[dataLen];
        System.arraycopy(frameData, pos, info, 0, info.length);
        ResourceCache.pendingData = info;
        return pos + dataLen;
    }

    /**
     * 为 TCP 模式组装发送包：密钥字节 + 2 字节长度头 + 待发送命令。
     * 长度头经循环移位混淆，其后内容做链式 XOR；包为 6 个零字节时返回 null。
     */
    static byte[] buildStreamPacket() throws IOException {
        ByteArrayOutputStream packetBuf = new ByteArrayOutputStream();
        // The key is written first and the header goes at indexes 4 and 5, so these offsets assume
        // a four-byte key.
        byte[] key = GameView.keyBytes;
        packetBuf.write(key);
        packetBuf.write(0);
        packetBuf.write(0);
        for (int remaining = GameView.outgoing.size(); remaining > 0 && GameView.outgoing.size() > 0; remaining--) {
            String command = (String) GameView.outgoing.elementAt(0);
            byte[] lineBytes = command.getBytes("UTF-8");
            // The 512-byte limit includes the key and header bytes.
            if (packetBuf.size() + lineBytes.length > 512) {
                break;
            }
            packetBuf.write(lineBytes);
            packetBuf.write(10);
            GameView.logMessage("send: " + command);
            GameView.outgoing.removeElementAt(0);
        }
        byte[] packet = packetBuf.toByteArray();
        packetBuf.close();
        // Only a packet of exactly six zero bytes, an all-zero key with no commands, yields null;
        // an all-zero key with commands is still sent.
        if (packet.length != 6 || packet[0] != 0 || packet[1] != 0 || packet[2] != 0 || packet[3] != 0 || packet[4] != 0 || packet[5] != 0) {
            // 线性同余序列与密钥首字节共同决定移位位数
            int shift = ((((GameView.resetCount = GameView.resetCount * 214013 + 2531011) & 0xF0000) >>> 16) + key[0]) & 0xF;
            int payloadLen = packet.length - 6;
            // Rotates the 16-bit payload length right by shift, keeping only the low 16 bits:
            // length 20 (0x0014) with shift 4 gives 0x14000 | 0x1, stored as 0x01, 0x40, which is
            // 0x4001. A shift of 0 leaves the length unchanged.
            int header = (payloadLen << (16 - shift)) | (payloadLen >>> shift);
            packet[4] = (byte) (header & 255);
            packet[5] = (byte) ((header >> 8) & 255);
            // The chain XOR is seeded with the low header byte and covers only the command bytes.
            byte prevByte = packet[4];
            for (int i = 6; i < packet.length; i++) {
                packet[i] = (byte) (prevByte ^ packet[i]);
                prevByte = packet[i];
            }
            lastTick = GameView.ticks;
            return packet;
        }
        // lastTick is updated even when no packet is returned.
        lastTick = GameView.ticks;
        return null;
    }

    /**
     * 解析一批资源记录：类型 65535 的记录被跳过，
     * 65534 与 65533 的数据分别交给 ResourceCache 缓存，其余按长度跳过。
     * 记录不完整时返回 -1。
     */
    private static int processRecords(byte[] frameData, int pos) {
        if (pos >= frameData.length) {
            return -1;
        }
        // The count is a signed byte, so a count of 128 or more reads as negative; the loop then
        // does not run, and the offset just past the count is returned.
        int recordCount = frameData[pos];
        pos++;
        for (int i = 0; i < recordCount; i++) {
            // Each record needs its four header bytes: the length, then the type, both
            // little-endian.
            if (pos < 0 || pos + 3 >= frameData.length) {
                return -1;
            }
            int recordLen = (frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8);
            int typeId = (frameData[pos + 2] & 255) + ((frameData[pos + 3] & 255) << 8);
            // The layout is the header, a zero-terminated name, then skipLen bytes, so the step is
            // 4 + name + 1 + skipLen; the name "ab" with length 10 advances 17. An offset past the
            // end is caught by the next iteration's check or by handleResponse's loop test.
            if (typeId == 65535) {
                int skipLen = (frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8);
                int nameStart = pos + 4;
                int nameEnd = nameStart;
                while (nameEnd < frameData.length && frameData[nameEnd] != 0) {
                    nameEnd++;
                }
                if (nameEnd >= frameData.length) {
                    return -1;
                }
                pos += (nameEnd - nameStart) + 5 + skipLen;
                continue;
            }
            if ((typeId == 65534 || typeId == 65533)
                    && (pos + 5 >= frameData.length || recordLen > frameData.length - pos - 6)) {
                return -1;
            }
            if (typeId == 65534) {
                int imgId = (frameData[pos + 4] & 255) + ((frameData[pos + 5] & 255) << 8);
                byte[] imgData = new byte[recordLen];
                System.arraycopy(frameData, pos + 6, imgData, 0, imgData.length);
                pos += recordLen + 6;
                ResourceCache.cacheImg(imgId, imgData);
                continue;
            }
            if (typeId == 65533) {
                int sptId = (frameData[pos + 4] & 255) + ((frameData[pos + 5] & 255) << 8);
                byte[] sptData = new byte[recordLen];
                System.arraycopy(frameData, pos + 6, sptData, 0, sptData.length);
                pos += recordLen + 6;
                ResourceCache.cacheSpt(sptId, sptData);
                continue;
            }
            // Other types have no id, so the step is the 4-byte header plus recordLen.
            pos += (frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8) + 4;
        }
        return pos;
    }

    /**
     * 组装不含命令的 6 字节包（密钥 + 混淆后的长度头）；密钥全为零时返回 null。
     */
    static byte[] buildEmptyPacket() {
        // Bytes 4 and 5 stay zero after a four-byte key is copied in, so the check below is true
        // only for an all-zero key.
        byte[] packet = new byte[6];
        byte[] key = GameView.keyBytes;
        System.arraycopy(key, 0, packet, 0, key.length);
        if (packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
            packet = null;
        } else {
            // With no payload the header is 0 whatever the shift, yet resetCount still advances,
            // so empty packets and command packets each use one step of the same sequence.
            int seed = ((GameView.resetCount = GameView.resetCount * 214013 + 2531011) & 0xF0000) >>> 16;
            int shift = (key[0] + seed) & 0xF;
            int payloadLen = packet.length - 6;
            int header = (payloadLen << (16 - shift)) | (payloadLen >>> shift);
            packet[4] = (byte) (header & 255);
            packet[5] = (byte) ((header >> 8) & 255);
        }
        return packet;
    }

    /**
     * 尝试使用当前已知的服务端点建立 TCP 连接，并发送 CONNECT 命令与握手数据。
     */
    private boolean connect() {
        boolean linked = true;
        try {
            String seedName;
            // Mode 0 opens a fresh socket to the "host:port" entry at serverIndex, split at the
            // first colon; a non-numeric port throws, and the attempt fails. Other modes write to
            // the stream fields already set.
            if (GameView.settingValue == 0) {
                String ip;
                int port;
                GameView.logMessage("server is " + GameView.scripts[serverIndex]);
                ip = GameView.scripts[serverIndex].substring(0, GameView.scripts[serverIndex].indexOf(":"));
                port = Integer.parseInt(GameView.scripts[serverIndex].substring(GameView.scripts[serverIndex].indexOf(":") + 1));
                GameView.logMessage("ip is " + ip);
                GameView.logMessage("port is " + port);
                socket = new Socket(ip, port);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            }
            GameView.logMessage("cityID is " + GameView.serverAddress);
            // Only the part of serverAddress before the first '#' is sent in the CONNECT line.
            if (GameView.serverAddress.indexOf('#') >= 0) {
                seedName = GameView.serverAddress.substring(0, GameView.serverAddress.indexOf('#'));
            } else {
                seedName = GameView.serverAddress;
            }
            String connectCmd = "CONNECT " + seedName + "\n";
            // getBytes without a charset uses the platform default.
            outputStream.write(connectCmd.getBytes());
            outputStream.flush();
            // Restarts the shift sequence used by buildStreamPacket and buildEmptyPacket for this
            // connection.
            GameView.resetCount = 0;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(0x80);
            buf.write(0x5E);
            // The two marker bytes depend on whether pendingMessage has at least two characters;
            // only in that case are the message and GameView.keyBytes appended after the fixed
            // text line.
            if (GameView.pendingMessage.length() < 2) {
                buf.write(0x78);
                buf.write(0x78);
            } else {
                buf.write(0x72);
                buf.write(0x72);
            }
            buf.write(-128);
            buf.write("kawa".getBytes());
            buf.write(0x0A);
            if (GameView.pendingMessage.length() > 1) {
                buf.write(GameView.pendingMessage.getBytes());
                buf.write(0x0A);
                buf.write(GameView.keyBytes);
            }
            byte[] msgBytes = buf.toByteArray();
            buf.close();
            outputStream.write(msgBytes);
            outputStream.flush();
        } catch (Exception e) {
            GameView.logMessage(e.toString());
            e.printStackTrace();
            linked = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException x) {
                }
            }
        }
        return linked;
    }

    /**
     * 关闭套接字与流；若本线程仍是当前连接，则重试连接、启动自动重连，
     * 或向 {@link GameView#pendingLines} 追加连接失败提示。
     */
     final void handleConnectionFailure() {
        try {
            // All closes share one try, so an exception from an earlier close skips the later ones
            // and leaves those fields set.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
        }
        // A thread that has already been replaced does nothing more.
        if (GameView.connection == this) {
            // Only socket mode retries, at most five times across all instances because retryCount
            // is static; run sets it to 5 after a full failed rotation so that this branch is
            // skipped.
            if (retryCount < 5 && GameView.settingValue == 0) {
                retryCount++;
                GameView.connection = new ConnectionThread();
                GameView.connection.start();
            } else if (GameView.stage.reloginParams == null) {
                GameView.waitTimer = -1;
                GameView.connection = null;
                String[] modeNames = {"高速(推荐)", "普通A", "普通B"};
                // Clamps the mode so that it can index the three names.
                if (GameView.settingValue < 0 || GameView.settingValue > 2) {
                    GameView.settingValue = 0;
                }
                String errorMsg = "<pmg(c:[\u001b<quitgame]确定|)>连接失败，您选择的" + modeNames[GameView.settingValue] + "无法正常登录游戏时，推荐在网络设置中选择\u001b3网络检测，会自动检测您当前网络适合的连接方式登录游戏。\u001ba";
                GameView.pendingLines.addElement(errorMsg);
            } else {
                // When relogin settings exist, the stage is deactivated, a prompt is queued, and
                // tryRelogin waits and issues the relogin command on this thread.
                GameView.stage.active = false;
                GameView.pendingLines.addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接");
                tryRelogin();
            }
        }
    }

    /**
     * 生命周期循环。
     *
     * <ol>
     *   <li>TCP 模式：轮换服务器建立连接并启动 sender/receiver 线程。</li>
     *   <li>HTTP 模式：按服务器列表轮换，发送待发送命令并处理服务端响应。</li>
     * </ol>
     *
     * 连接结束或出错次数过多时调用 {@link #handleConnectionFailure()}。
     */
    @Override
    public final void run() {
        try {
            // Zero or negative selects socket mode; a positive value selects HTTP polling, and 1
            // routes through PageFetcher.proxy().
            if (GameView.settingValue <= 0) {
                if (GameView.scripts != null) {
                    // The clock modulo the list size gives a starting entry that varies from run
                    // to run.
                    serverIndex = (int) (System.currentTimeMillis() % GameView.scripts.length);
                }
                startIndex = serverIndex;
                // Advances with wrap-around after each failed connect; coming back to startIndex
                // means every entry failed.
                while (!connect()) {
                    serverIndex++;
                    if (serverIndex > GameView.scripts.length - 1) {
                        serverIndex = 0;
                    }
                    if (serverIndex == startIndex) {
                        retryCount = 5;
                        handleConnectionFailure();
                        return;
                    }
                }
                (new SendThread(this)).start();
                (new ReceiveThread(this)).start();
            } else {
                serverIndex = (int) (System.currentTimeMillis() % GameView.headers.length);
                startIndex = serverIndex;

                while (true) {
                    HttpURLConnection conn = null;
                    // 响应首字节，解密时使用；续传请求沿用先前的值
                    byte firstByte = 0;
                    String citySuffix = GameView.serverAddress;
                    if (citySuffix.indexOf('#') >= 0) {
                        citySuffix = citySuffix.substring(0, citySuffix.indexOf('#'));
                    }
                    // Built once per server; the proxy URL carries the real host in X-Online-Host.
                    String serverUrl = "http://" + GameView.headers[serverIndex] + "/" + citySuffix;
                    String hostHeader = GameView.headers[serverIndex];
                    String fallbackUrl = "http://" + PageFetcher.proxy() + "/" + citySuffix;

                    try {
                        while (GameView.connection == this) {
                            // A pending resume query takes priority over sending new commands.
                            if (queryString != null) {
                                // 续传模式（继续读取未读完的响应体）
                                if (GameView.settingValue == 1) {
                                    conn = (HttpURLConnection) (new URL(fallbackUrl + "/" + GameView.pendingMessage + ".jsp" + queryString)).openConnection();
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("X-Online-Host", hostHeader);
                                } else {
                                    conn = (HttpURLConnection) (new URL(serverUrl + "/" + GameView.pendingMessage + ".jsp" + queryString)).openConnection();
                                    conn.setRequestMethod("POST");
                                }
                                configureRequest(conn);
                                conn.setConnectTimeout(3000);
                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                int responseCode = conn.getResponseCode();
                                // Codes of 300 and above leave queryString set, so the same range
                                // is requested again on the next pass.
                                if (responseCode < 300) {
                                    if (responseCode == 204) {
                                        status = 204;
                                        break;
                                    }
                                    inputStream = conn.getInputStream();
                                    readResponse(inputStream);
                                }
                            } else if (GameView.ticks - lastTick < 13 && GameView.outgoing.size() <= 0) {
                                // 节流：距离上次请求不足 13 个 tick 且无待发送命令，跳过
                            } else {
                                // 有待发送命令或到达心跳间隔，发起一次轮询请求
                                lastTick = GameView.ticks;
                                // sn carries idCounter, which changes after each handled reply.
                                if (GameView.settingValue == 1) {
                                    conn = (HttpURLConnection) (new URL(fallbackUrl + "/" + GameView.pendingMessage + ".jsp" + "?sn=" + GameView.idCounter)).openConnection();
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("X-Online-Host", hostHeader);
                                } else {
                                    conn = (HttpURLConnection) (new URL(serverUrl + "/" + GameView.pendingMessage + ".jsp" + "?sn=" + GameView.idCounter)).openConnection();
                                    conn.setRequestMethod("POST");
                                }
                                configureRequest(conn);
                                conn.setConnectTimeout(3000);
                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                // A new body is built only when status is 0; after the page check
                                // below sets status 1 and lastTick -100, the next pass skips the
                                // throttle and posts the same outBuffer at once.
                                if (status == 0) {
                                    outBuffer = buildRequestBody();
                                }
                                uploadTraffic = uploadTraffic + outBuffer.length;
                                GameView.settings.put("uptraffic", "" + uploadTraffic);
                                conn.setRequestProperty("Content-Length", "" + outBuffer.length);
                                outputStream = conn.getOutputStream();
                                outputStream.write(outBuffer);
                                outputStream.close();
                                outputStream = null;

                                int respCode = conn.getResponseCode();
                                if (respCode == 204) {
                                    status = 204;
                                    break;
                                }
                                // Error codes skip the body, and the loop goes straight to its
                                // next pass without the cleanup and sleep at its end.
                                if (respCode >= 300) {
                                    continue;
                                }

                                inputStream = conn.getInputStream();

                                // Reads a two-byte little-endian length and XORs it with
                                // loginStep; if the body is empty, each read returns -1, giving
                                // 255 + 65280 = 65535 before the XOR.
                                firstByte = (byte) inputStream.read();
                                int bodyLength = (firstByte & 255) + ((inputStream.read() & 255) << 8) ^ GameView.loginStep;
                                // 响应以 "<?" 开头：收到的是页面而非数据，关闭后稍后重试
                                if (GameView.loginStep == 0 && firstByte == 60 && bodyLength == 16188) {
                                    lastTick = -100;
                                    status = 1;
                                } else if (bodyLength == 65535) {
                                    status = 11;
                                    break;
                                } else {
                                    // Allocates a fresh buffer of the announced size; readResponse
                                    // may fill it only partly and set queryString for a resume.
                                    expectedLength = bodyLength;
                                    receiveBuffer = new byte[bodyLength];
                                    receivedCount = 0;
                                    readResponse(inputStream);
                                }
                            }

                            // 当本轮响应（或其续传）读取完毕
                            if (receiveBuffer != null && queryString == null) {
                                // The buffer is unmasked in place with the first header byte
                                // before handleResponse parses it.
                                AssetLoader.applyMask(receiveBuffer, firstByte);
                                handleResponse(receiveBuffer);
                                receiveBuffer = null;
                                receivedCount = 0;
                                // Only a read answer clears the count of failed requests; a pass
                                // held back by the 13-tick wait keeps it, so failures add up and
                                // the failed body is sent again.
                                status = 0;
                            }
                            // Closes this pass's streams and connection; an IOException here goes
                            // to the catch below and counts as one failure.
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            if (conn != null) {
                                conn.disconnect();
                                conn = null;
                            }

                            yield();
                            // Each pass sleeps 150 ms, and idle passes do nothing until 13 ticks
                            // have passed since the last request.
                            Thread.sleep(150);
                        }

                        // Reached when the inner loop ends: a break for 204 or 11 keeps that
                        // status, while a replaced connection sets 100 to end the rotation.
                        if (GameView.connection != this) {
                            status = 100;
                            break;
                        }
                    } catch (IOException e) {
                        // Each IOException adds 1, so ten of them with no fully handled reply in
                        // between end the rotation; a SecurityException adds 12 and ends it at
                        // once.
                        e.printStackTrace();
                        status += 1;
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        status += 12;
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = 13;
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                        } catch (Exception e) {
                        }
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Every exit from the try moves to the next server, wrapping at the end of the
                    // list.
                    serverIndex++;
                    if (serverIndex == GameView.headers.length) {
                        serverIndex = 0;
                    }

                    // A status below 10 retries on the next server; 10 or more leaves the loop.
                    if (status >= 10) {
                        break;
                    }
                }
                // Acts only if this thread is still GameView.connection; in HTTP mode its retry
                // branch is skipped because settingValue is not 0.
                handleConnectionFailure();
            }
        } catch (Exception e) {
            // Exceptions that escape either mode are only printed, and the thread then ends
            // without calling handleConnectionFailure.
            e.printStackTrace();
        }
    }
}
