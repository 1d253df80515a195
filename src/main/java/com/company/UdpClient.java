/*
 * UDP request/reply client for the key-value protocol. request wraps a KVRequest in a Msg with a
 * generated 16-byte ID and a CRC32 checksum. sendReceiveMessage then sends it and waits, resending
 * with a doubling timeout until a reply passes verifyMessage or three attempts are used up.
 * sendPacket does a single send and receive with no checks. One DatagramSocket is shared by all
 * calls on an instance.
 */
package com.company;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;
import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.zip.CRC32;

public class UdpClient {
  /**
   * The port as an int, used for datagram addressing; serverPort holds the same port as two bytes
   * for building IDs.
   */
  int serverPortInt;

  // max number of send attempts
  private static final int MAX_RETRIES = 3;

  // base receive timeout in milliseconds
  private static final int RETRY_INTERVAL = 1000;

  String serverIpString;
  byte[] serverIp;
  byte[] serverPort;
  InetAddress address;
  DatagramSocket socket;

  public UdpClient(String serverIp, String serverPort) throws UnknownHostException, SocketException {
    this.serverIpString = serverIp;
    this.serverIp = getIpAddressBytes(serverIp);
    this.serverPort = getPortBytes(serverPort);
    this.serverPortInt = Integer.parseInt(serverPort);
    // getByAddress uses the parsed bytes directly, so no name lookup takes place; serverIp must be
    // a dotted IPv4 literal.
    this.address = InetAddress.getByAddress(this.serverIp);

    // The socket is bound to a local port chosen by the system, and replies are read from it.
    this.socket = new DatagramSocket();
  }

  /**
   * Make new KVRequest to server.
   *
   * @param payload KVRequest built
   * @return response the KVResponse
   * @throws IOException
   */
  public KeyValueResponse.KVResponse request(KeyValueRequest.KVRequest payload) throws IOException {
    byte[] id = genId();
    ByteString payloadBytes = payload.toByteString();
    long checksum = genChecksum(id, payloadBytes.toByteArray());
    Message.Msg message = Message.Msg.newBuilder()
            .setMessageID(ByteString.copyFrom(id))
            .setPayload(payloadBytes)
            .setCheckSum(checksum)
            .build();

    Message.Msg response = sendReceiveMessage(message);

    return KeyValueResponse.KVResponse.parseFrom(response.getPayload());
  }

  public Message.Msg sendPacket(Message.Msg message) throws IOException {

    byte[] serialized = message.toByteArray();

    DatagramPacket packet = new DatagramPacket(serialized, serialized.length, address, this.serverPortInt);
    socket.send(packet);
    // The reply is received into the same packet, overwriting the serialized request in its
    // buffer; getLength then gives the reply's size.
    socket.receive(packet);

    byte [] buf = new byte[packet.getLength()];
    System.arraycopy(packet.getData(), 0, buf, 0, packet.getLength());
    return Message.Msg.parseFrom(buf);

  }

  private Message.Msg sendReceiveMessage(Message.Msg message) throws IOException {
    byte[] serialized = message.toByteArray();

    DatagramPacket packet = new DatagramPacket(serialized, serialized.length, address, this.serverPortInt);

    // timeout multiplier and number of attempts so far
    int timeout = 1;
    int retry = 0;
    ByteArrayInputStream response = null;

    while (retry < MAX_RETRIES) {
      // buffer for recv data
      byte[] buf = new byte[15000];
      DatagramPacket responsePacket = new DatagramPacket(buf, buf.length);
      try {
        // send message
        socket.send(packet);
        // The timeout is set before the receive it governs.
        socket.setSoTimeout(timeout * RETRY_INTERVAL); // timeout
        // set buffer and receive into buffer
        socket.receive(responsePacket);
      } catch (SocketTimeoutException e) {
        System.out.println("socket timed out.. try again");
        timeout *= 2; // increase timeout, exponential backoff
        retry += 1;
        continue;
      }

      byte[] responseBytes = new byte[responsePacket.getLength()];
      System.arraycopy(responsePacket.getData(), 0, responseBytes, 0, responsePacket.getLength());
      // get response message
      Message.Msg responseMsg = Message.Msg.parseFrom(responseBytes);

      // check checksum and id
      boolean valid = verifyMessage(message, responseMsg);
      // A reply with a bad checksum or a different ID counts as an attempt but does not double the
      // timeout; the request is then sent again.
      if (valid) {
        return responseMsg;
      } else {
        retry += 1;
      }
    }

    throw new IOException("Reached max number of retries");
  }

  /**
   * Verify message checksum and that it corresponds to the sent message
   *
   * @param sent
   * @param response
   * @return true if message has checksum + correct id, false otherwise
   */
  private static boolean verifyMessage(Message.Msg sent, Message.Msg response) {
    // The checksum covers the reply's own ID and payload, passed in that order.
    byte[] sentId = sent.getMessageID().toByteArray();
    byte[] id = response.getMessageID().toByteArray();
    byte[] payload = response.getPayload().toByteArray();

    // verify checksum
    if (UdpClient.genChecksum(id, payload) != response.getCheckSum()) {
      return false;
    }

    // check that message is response to sent
    for (int i = 0; i < 16; i++) {
      if (sentId[i] != id[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * ID layout is 4 IP bytes, 2 port bytes, 2 random bytes and 8 bytes of nanoTime, for 16 bytes in
   * all.
   */
  private byte[] genId() throws IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(this.serverIp);
    stream.write(this.serverPort);

    // write(int) adds only the low byte of each value
    Random rd = new Random();
    stream.write(rd.nextInt());
    stream.write(rd.nextInt());

    stream.write(Longs.toByteArray(System.nanoTime()));
    return stream.toByteArray();
  }

  /**
   * Computes CRC32 over the pieces joined in argument order, so the result lies in 0 to 2^32-1.
   */
  public static long genChecksum(byte[]... pieces) {
    CRC32 crc32 = new CRC32();

    for (byte[] piece : pieces) {
      crc32.update(piece);
    }

    return crc32.getValue();
  }

  private static byte[] getIpAddressBytes(String ip) {
    String[] parts = ip.split("\\.",4);
    byte[] bytes = new byte[4];
    int i = 0;
    for (String part : parts) {
      int intpart = Integer.parseInt(part);
      bytes[i++] = (byte) intpart;
    }
    return bytes;
  }

  private static byte[] getPortBytes(String port) {
    int portNumber = Integer.parseInt(port);
    byte[] bytes = new byte[2];
    // The low byte comes first: port 43100 (0xA85C) gives {0x5C, 0xA8}.
    bytes[0] = (byte) (portNumber & 255);
    bytes[1] = (byte) ((portNumber >> 8) & 255);
    return bytes;
  }
}
