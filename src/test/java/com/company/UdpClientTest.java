/*
 * Tests UdpClient's retry and checksum handling, using bare loopback sockets that play the server.
 * A socket that never answers must make request throw IOException with "Reached max number of
 * retries". A first reply with a wrong checksum must be discarded and the request resent, so that
 * only the second, valid reply is returned.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.NetSysLab.ProtocolBuffers.Message.Msg;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UdpClientTest {
  /**
   * Shared request with only the command set, so it is small and needs no key.
   */
  private static final KVRequest IS_ALIVE = KVRequest.newBuilder().setCommand(com.company.Test.IS_ALIVE).build();

  @Test
  void requestWithNoAnswerFailsAfterRetries() throws IOException {
    // Bound but never read, so every datagram the client sends goes unanswered until its retries
    // run out.
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      UdpClient client = new UdpClient("127.0.0.1", String.valueOf(silent.getLocalPort()));
      IOException e = assertThrows(IOException.class, () -> client.request(IS_ALIVE));
      assertEquals("Reached max number of retries", e.getMessage());
    }
  }

  @Test
  void replyWithWrongChecksumIsDroppedAndRequestResent() throws Exception {
    try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Thread responder = new Thread(() -> {
        try {
          // the first reply carries a wrong checksum, the second a right one
          for (int wrong = 1; wrong >= 0; wrong--) {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            peer.receive(packet);
            // Only the received length is parsed; the rest of the 1500-byte buffer is unused.
            Msg request = Msg.parseFrom(ByteString.copyFrom(packet.getData(), 0, packet.getLength()));
            // The bad reply carries error code 9, so if the client wrongly accepted it the final
            // check for 0 would fail.
            byte[] payload = KVResponse.newBuilder().setErrCode(wrong == 1 ? 9 : 0).build().toByteArray();
            byte[] reply = Msg.newBuilder()
                    .setMessageID(request.getMessageID())
                    .setPayload(ByteString.copyFrom(payload))
                    .setCheckSum(UdpClient.genChecksum(request.getMessageID().toByteArray(), payload) + wrong)
                    .build().toByteArray();
            // Replies go to the sender's address, which is the client's socket.
            peer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
          }
        } catch (IOException e) {
          // The lambda is a Runnable, so the checked exception has to be wrapped.
          throw new RuntimeException(e);
        }
      });
      responder.start();
      UdpClient client = new UdpClient("127.0.0.1", String.valueOf(peer.getLocalPort()));
      assertEquals(0, client.request(IS_ALIVE).getErrCode());
      // Returns only after the responder has received two requests, that is, after the client
      // resent the request.
      responder.join();
    }
  }
}
