/*
 * Stand-in for the key-value store server that Main and Test are clients of; that server is not
 * part of this program. One node on 127.0.0.1 over UDP, with its store in memory. Each message id
 * is carried out at most once: a repeated id gets the reply cached for it.
 */
package kvserver;

import static com.company.Test.*;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.NetSysLab.ProtocolBuffers.Message.Msg;
import com.company.UdpClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class KeyValueServer implements Runnable {
  private final DatagramSocket socket;
  // message id to the serialized reply sent for it
  private final Map<ByteString, byte[]> replies = new HashMap<>();
  // key to the PUT request that stored its value and version
  private final Map<ByteString, KVRequest> store = new HashMap<>();
  private boolean running = true;

  public KeyValueServer(int port) throws SocketException {
    socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public static void main(String[] args) throws SocketException {
    KeyValueServer server = new KeyValueServer(Integer.parseInt(args[0]));
    System.out.println("key-value server stand-in on 127.0.0.1:" + server.getPort());
    server.run();
  }

  @Override
  public void run() {
    byte[] buf = new byte[65535];
    try (socket) {
      while (running) {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        byte[] reply;
        try {
          reply = answer(Msg.parseFrom(ByteString.copyFrom(buf, 0, packet.getLength())));
        } catch (InvalidProtocolBufferException e) {
          continue;
        }
        if (reply != null) {
          socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private byte[] answer(Msg msg) throws InvalidProtocolBufferException {
    byte[] id = msg.getMessageID().toByteArray();
    byte[] payload = msg.getPayload().toByteArray();
    if (UdpClient.genChecksum(id, payload) != msg.getCheckSum()) {
      return null;
    }
    byte[] cached = replies.get(msg.getMessageID());
    if (cached != null) {
      return cached;
    }
    byte[] response = handle(KVRequest.parseFrom(payload)).toByteArray();
    byte[] reply = Msg.newBuilder()
            .setMessageID(msg.getMessageID())
            .setPayload(ByteString.copyFrom(response))
            .setCheckSum(UdpClient.genChecksum(id, response))
            .build()
            .toByteArray();
    replies.put(msg.getMessageID(), reply);
    return reply;
  }

  private KVResponse handle(KVRequest req) {
    KVResponse.Builder res = KVResponse.newBuilder().setErrCode(NO_ERR);
    switch (req.getCommand()) {
      case PUT:
        store.put(req.getKey(), req);
        break;
      case GET:
        KVRequest stored = store.get(req.getKey());
        if (stored == null) {
          res.setErrCode(KEY_ERR);
        } else {
          res.setValue(stored.getValue()).setVersion(stored.getVersion());
        }
        break;
      case REMOVE:
        if (store.remove(req.getKey()) == null) {
          res.setErrCode(KEY_ERR);
        }
        break;
      case SHUTDOWN:
        running = false;
        break;
      case WIPEOUT:
        store.clear();
        break;
      case IS_ALIVE:
        break;
      case GET_PID:
        res.setPid((int) ProcessHandle.current().pid());
        break;
      case GET_MEMBERSHIP_COUNT:
        res.setMembershipCount(1);
        break;
      default:
        res.setErrCode(COMMAND_ERR);
    }
    return res.build();
  }
}
