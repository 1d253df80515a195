/*
 * Runs a fixed sequence of checks against a remote key-value server whose address is read from a
 * file, and writes a PASSED or FAILED entry for each check to a log file. Most checks go through
 * UdpClient.request, which retries and validates replies. The at-most-once checks instead build
 * raw messages with chosen IDs through createMsg and send them with sendPacket, so the same ID can
 * be reused on purpose. All checks share the client, the logger and the key, and they run in
 * order, so later checks see the server state that earlier ones left.
 */
package com.company;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;
import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.protobuf.ByteString;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

public class Test {
  // remote key-value store commands
  public static final int PUT = 0x01;
  public static final int GET = 0x02;
  public static final int REMOVE = 0x03;
  public static final int SHUTDOWN = 0x04;
  public static final int WIPEOUT = 0x05;
  public static final int IS_ALIVE = 0x06;
  public static final int GET_PID = 0x07;
  public static final int GET_MEMBERSHIP_COUNT = 0x08;

  // error codes
  public static final int NO_ERR = 0x0;
  public static final int KEY_ERR = 0x1;
  public static final int COMMAND_ERR = 0x5;
  public static final int VAL_ERR = 0x7;

  public static void main (String args[]) throws IOException, InterruptedException {
    System.out.println("usage: java -jar program <server ip file> <output logs name>");
    // extract address and port from serverIp file
    byte[] encoded = Files.readAllBytes(Paths.get(args[0]));
    String[] serverAddress = new String(encoded).split(":");
    serverAddress[0] = serverAddress[0].trim();
    serverAddress[1] = serverAddress[1].trim();
    System.out.println("address: " + serverAddress[0] + " port: " + serverAddress[1]);
    UdpClient client = new UdpClient(serverAddress[0], serverAddress[1]);

    // Each check appends a block to this writer, and the close at the end flushes it.
    BufferedWriter logger = new BufferedWriter(new FileWriter(args[1]));

    // testing is alive
    System.out.println("testing is alive");
    KeyValueRequest.KVRequest req = createRequest(IS_ALIVE, null, null, null);
    try{
      KeyValueResponse.KVResponse res = client.request(req);
      testEquals(res.getErrCode(), NO_ERR, "isAlive", logger);
    } catch (IOException e){
      fail("isAlive", "connection error", logger);
    }

    // testing version overwrite
    System.out.println("testing version overwrite");
    byte[] key = new byte[] {1, 2, 3, 4, 5, 10};
    byte[] value = new byte[] {1, 2, 3, 4, 5, 10};
    try{
      // Writes version 5 and then version 2 for the same key. The check expects the later write to
      // replace the earlier one, so the stored version must be 2.
      req = createRequest(PUT, key, value, 5);
      client.request(req);
      req = createRequest(PUT, key, value, 2);
      client.request(req);

      Thread.sleep(1000);
      req = createRequest(GET, key, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      // A value mismatch is logged as a failure before the version is ever compared.
      if (Arrays.equals(value, res.getValue().toByteArray())){
        testEquals(res.getVersion(), 2, "versionOverwrite", logger);
      } else {
        fail("versionOverwrite", "values not the same", logger);
      }

    }catch (IOException e){
      e.printStackTrace();
      fail("versionOverwrite", "connection error", logger);
    }

    // test at most once
    System.out.println("Testing at most once");
    byte[] id1 = randId();
    byte[] id2 = randId();
    byte[] value1 = randId();
    byte[] value2 = randId();

    try {
      // Uses two distinct IDs, and msg1 is resent, once of them after msg2. Only the first msg1
      // and msg2 may take effect, so a later GET must return value2.
      Message.Msg msg1 = createMsg(id1, PUT, key, value1, 0);
      Message.Msg msg2 = createMsg(id2, PUT, key, value2, 0);
      client.sendPacket(msg1);
      Thread.sleep(100);
      client.sendPacket(msg1);
      client.sendPacket(msg2);
      Thread.sleep(200);
      // This is a late duplicate of msg1; if it were applied again, the stored value would be
      // value1.
      client.sendPacket(msg1);
      Thread.sleep(1000);
      req = createRequest(GET, key, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      if (Arrays.equals(res.getValue().toByteArray(), value2)){
        // testEquals(1, 1) just records a pass in the same log format.
        testEquals(1, 1, "atMostOnce", logger);
      } else {
        fail("atMostOnce", "values not the same", logger);
      }
    }catch (IOException e){
      e.printStackTrace();
      fail("atMostOnce", "connection error", logger);
    }

    System.out.println("Testing at most once on delete");
    id1 = randId();

    try{
      // All three messages carry the same ID. The first removes the key written above, and the
      // repeats must get the same non-error reply rather than a key error for a key that is
      // already gone.
      Message.Msg msg1 = createMsg(id1, REMOVE, key, null, 0);
      Message.Msg msg2 = createMsg(id1, REMOVE, key, null, 0);
      Message.Msg msg3 = createMsg(id1, REMOVE, key, null, 0);

      // sendPacket does no retry and no ID or checksum check, so each raw reply is parsed
      // directly.
      KeyValueResponse.KVResponse res1 = KeyValueResponse.KVResponse.parseFrom(client.sendPacket(msg1).getPayload());
      KeyValueResponse.KVResponse res2 = KeyValueResponse.KVResponse.parseFrom(client.sendPacket(msg2).getPayload());
      KeyValueResponse.KVResponse res3 = KeyValueResponse.KVResponse.parseFrom(client.sendPacket(msg3).getPayload());

      if (res1.getErrCode() == NO_ERR && res2.getErrCode() == NO_ERR){
        testEquals(res3.getErrCode(), NO_ERR, "atMostOnceDelete", logger);
      } else {
        fail("atMostOnceDelete", "subsequent delete should not return error code if same id", logger);
      }

    }catch (IOException e){
      e.printStackTrace();
      fail("atMostOnceDelete", "connection error", logger);
    }

    //  test wipeout
    System.out.println("Testing wipeout");
    byte[] key3 = randId();
    byte[] value3 = randId();
    try{
      // key3 is stored, and WIPEOUT is then expected to remove it along with key, so both GETs
      // must return KEY_ERR.
      req = createRequest(PUT, key3, value3, 5);
      client.request(req);

      req = createRequest(WIPEOUT, null, null, null);
      client.request(req);

      Thread.sleep(1000);
      req = createRequest(GET, key3, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      testEquals(res.getErrCode(), KEY_ERR, "wipeoutTest1", logger);

      req = createRequest(GET, key, null, null);
      res = client.request(req);
      testEquals(res.getErrCode(), KEY_ERR, "wipeoutTest2", logger);

    }catch (IOException e){
      e.printStackTrace();
      fail("wipeoutTest", "connection error", logger);
    }

    // test large value store
    try {
      Random rd = new Random();
      // The value is 6000 random bytes; when it is read back, the reply must fit the 15000-byte
      // receive buffer in UdpClient.sendReceiveMessage.
      byte[] big_value = new byte[6000];
      rd.nextBytes(big_value);
      req = createRequest(PUT, key3, big_value, 0);
      KeyValueResponse.KVResponse res = client.request(req);
      Thread.sleep(1000);
      req = createRequest(GET, key3, null, null);
      res = client.request(req);
      if (Arrays.equals(res.getValue().toByteArray(), big_value)){
        testEquals(0, 0, "bigValueStore", logger);
      } else {
        fail("bigValueStore", "values not the same", logger);
      }
    }catch (IOException e){
      e.printStackTrace();
      fail("bigValueStore", "connection error", logger);
    }

    // test unknown command
    System.out.println("testing unknown command");
    try{
      // 1231 matches none of the command codes above, so the server must answer COMMAND_ERR.
      req = createRequest(1231, null, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      testEquals(res.getErrCode(), COMMAND_ERR, "unknownCommand", logger);
    }catch (IOException e){
      e.printStackTrace();
      fail("unknownCommand", "connection error", logger);
    }

    System.out.println("testing pid");
    // testing pid
    try{
      req = createRequest(GET_PID, null, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      // Only the presence of pid is checked, not its value.
      if (res.hasPid()){
        testEquals(0, 0, "getPID", logger);
      } else {
        fail("getPID", "no pid in response", logger);
      }
    }catch (IOException e){
      e.printStackTrace();
      fail("getPID", "connection error", logger);
    }

    System.out.println("testing membership count");
    // testing membership count
    try{
      req = createRequest(GET_MEMBERSHIP_COUNT, null, null, null);
      KeyValueResponse.KVResponse res = client.request(req);
      if (res.hasMembershipCount()){
        // Expects the server to report exactly one member.
        testEquals(res.getMembershipCount(), 1, "membershipCount", logger);
      } else {
        fail("membershipCount", "no membershipCount in response", logger);
      }
    }catch (IOException e){
      e.printStackTrace();
      fail("membershipCount", "connection error", logger);
    }

    logger.close();
  }

  /**
   * Returns 16 bytes from a fresh Random, used here both as message IDs and as keys or values.
   */
  static byte[] randId(){
    Random rd = new Random();
    byte[] id = new byte[16];
    rd.nextBytes(id);
    return id;
  }

  /**
   * Writes a log entry: a "[TEST name]" line, then a TEST_FAILED line with the reason, then a
   * blank line, the same layout that testEquals uses.
   */
  static void fail(String testName, String reason, BufferedWriter writer) throws IOException{
    writer.write("[TEST " + testName + "]");
    writer.newLine();
    writer.write("TEST_FAILED" + " (" + reason + ")");
    writer.newLine();
    writer.newLine();
  }

  /**
   * Compares with equals, so int arguments are boxed. For example, testEquals(res.getErrCode(),
   * NO_ERR, ...) compares two Integers by value.
   */
  static void testEquals(Object val1, Object val2, String testName, BufferedWriter writer) throws IOException{
    writer.write("[TEST " + testName + "]");
    writer.newLine();
    if (val1.equals(val2)){
      writer.write("TEST_PASSED");
    } else {
      writer.write("TEST_FAILED" + " (" +
              val1.toString() + " not equal to " + val2.toString()+ ")");
    }
    writer.newLine();
    writer.newLine();
  }

  /**
   * A null key, value or version leaves that optional field unset. For example,
   * createRequest(IS_ALIVE, null, null, null) sets only command.
   */
  static KeyValueRequest.KVRequest createRequest(int command, byte[] key, byte[] value, Integer version){

    KeyValueRequest.KVRequest.Builder builder = KeyValueRequest.KVRequest.newBuilder();
    builder.setCommand(command);
    if (key != null){
      builder.setKey(ByteString.copyFrom(key));
    }
    if (value != null){
      builder.setValue(ByteString.copyFrom(value));
    }
    if (version != null){
      builder.setVersion(version);
    }
    return builder.build();
  }

  static Message.Msg createMsg(byte[] id, int command, byte[] key, byte[] value, Integer version){
    KeyValueRequest.KVRequest request = createRequest(command, key, value, version);
    byte[] serialized = request.toByteArray();
    // An ID that is null or not 16 bytes long is replaced by the fixed bytes 0x0 to 0xf, so every
    // message carries a 16-byte ID.
    if (id == null || id.length != 16){
      id = new byte[] {0x0, 0x1, 0x2, 0x3, 0x4, 0x5,
              0x6, 0x7, 0x8, 0x9, 0xa, 0xb,
              0xc, 0xd, 0xe, 0xf};
    }
    return Message.Msg.newBuilder().setPayload(ByteString.copyFrom(serialized))
            .setMessageID(ByteString.copyFrom(id))
            .setCheckSum(UdpClient.genChecksum(id, serialized))
            .build();
  }

}
