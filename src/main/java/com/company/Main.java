/*
 * Command-line client that turns its arguments into one key-value request and prints the reply. It
 * looks up the numeric command code by name in a bundled JSON resource, builds the request with an
 * optional value and version, sends it through UdpClient, and prints whichever reply fields are
 * present.
 */
package com.company;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Main {

  public static void main(String[] args) throws IOException {

    System.out.println("usage: <ip> <port> <command> <key> <?value> <?version>");

    // codes for commands
    ClassLoader classloader = Thread. currentThread(). getContextClassLoader();
    // codes.json is read from the classpath through the thread's context class loader and must map
    // command names to integers; args[2] has to be one of its keys.
    InputStream is = classloader.getResourceAsStream("codes.json");
    String result = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));

    JsonObject obj = JsonParser. parseString(result).getAsJsonObject();

    final int code = obj.get(args[2]).getAsInt();
    final String key = args[3];
    String value = null;
    Integer version = null;
    // Arguments are positional, so a version (args[5]) can only be given after a value (args[4]).
    if (args.length > 4)
      value = args[4];
    if (args.length > 5)
      version = Integer.parseInt(args[5]);

    KeyValueRequest.KVRequest.Builder reqBuilder = KeyValueRequest.KVRequest.newBuilder()
            .setCommand(code)
            .setKey(ByteString.copyFrom(key.getBytes()));
    if (value != null)
      reqBuilder.setValue(ByteString.copyFrom(value.getBytes()));
    if (version != null)
      reqBuilder.setVersion(version);
    KeyValueRequest.KVRequest req = reqBuilder.build();
    UdpClient client = new UdpClient(args[0], args[1]);
    KeyValueResponse.KVResponse response = client.request(req);
    System.out.println("Response:");
    System.out.println("Code: " + response.getErrCode());
    // Optional reply fields are printed only when the server set them, so absent ones do not show
    // up as default zeros or empty strings.
    if (response.hasValue())
      System.out.println("Value: " + new String(response.getValue().toByteArray()));
    if (response.hasVersion())
      System.out.println("Version: " + response.getVersion());
    if (response.hasPid())
      System.out.println("Pid: " + response.getPid());
    if (response.hasMembershipCount())
      System.out.println("MembershipCount: " + response.getMembershipCount());

  }


}
