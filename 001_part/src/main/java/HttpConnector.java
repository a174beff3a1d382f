/*
 * Talks to the game server through plain HTTP GET requests. login sends nick, password, version,
 * type and language and keeps the session id from the reply. run then polls the session URL once a
 * second, and sendPacket sends outgoing bytes as a command parameter. Replies from both go through
 * handleResponse, which turns the hex payload back into bytes in the inherited receiveBuffer and
 * passes them to parseStream.
 */
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class HttpConnector extends ServerInterface
{
  static final String CONNECTOR_URL = "http://www.games.example/connector/servlet/WebConnector";
  static final int POLL_INTERVAL_MS = 1000;
  String sessionId;

  HttpConnector(GravonPanel panel)
  {
    super(panel);
  }

  /**
   * Returns null on success or the failure's message; host and port are not used.
   */
  String connect(String hostName, String portName, String user, String password, int language) {
    try {
      login(user, password, language);
      return null;
    }
    catch (Exception e) {
      return e.getMessage();
    }
  }

  void login(String user, String password, int language) throws Exception
  {
    String responseText = fetch(new URL(new StringBuffer("http://www.games.example/connector/servlet/WebConnector?nick=").append(URLEncoder.encode(user, "ISO-8859-1")).append("&pass=").append(URLEncoder.encode(password, "ISO-8859-1")).append("&version=").append(118).append("&type=").append(132).append("&lang=").append(language).append("&login=true").toString()));

    String responseXML = stripHeader(responseText);
    if (responseXML.startsWith("<error")) {
      throw new Exception(describeError(responseXML));
    }
    if (responseXML.startsWith("<login ")) {
      // Keeps the text between the tag's first 16 and last 3 characters as the session id used by
      // every later request.
      sessionId = responseXML.substring(16, responseXML.length() - 3);
      return;
    }
    throw new Exception("No login-tag");
  }

  /**
   * Each byte becomes two letters from 'a' to 'p', high nibble first; a value of 63 gives "dp".
   * Only the first length bytes are encoded.
   */
  String toHex(byte[] data, int length) {
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < length; ++i) {
      int value = toUnsigned(data[i]);
      char c1 = (char)((value >> 4) + 97);
      char c2 = (char)((value & 0xF) + 97);
      hex.append(c1).append(c2);
    }
    return hex.toString();
  }

  byte[] fromHex(String hex) {
    // Reverses toHex two letters at a time, so the input needs an even length.
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length(); i += 2) {
      char c1 = hex.charAt(i);
      char c2 = hex.charAt(i + 1);
      data[(i / 2)] = (byte)((c1 - 'a') * 16 + (c2 - 'a'));
    }
    return data;
  }

  private String stripHeader(String xml)
  {
    // Drops any XML declaration so the tag tests can use startsWith.
    if (xml.indexOf("?>") != -1)
      return xml.substring(xml.indexOf("?>") + 2).trim();
    return xml.trim();
  }

  /**
   * Ignores its argument and returns the same text for every error.
   */
  String describeError(String errorXML) {
    return "error";
  }

  /**
   * Polls until interrupted. An interrupt during fetch or sleep sets the flag again so the loop
   * test sees it. Any other failure shows a dialog and waits one interval before retrying.
   */
  public void run() {
    while (!isInterrupted()) {
      try {
        String responseText = fetch(new URL(new StringBuffer("http://www.games.example/connector/servlet/WebConnector?session=").append(sessionId).toString()));

        handleResponse(responseText);

        Thread.sleep(POLL_INTERVAL_MS);
      } catch (InterruptedException e) {
        interrupt(); } catch (Exception e) {
          new MessageDialog("Exception", "Exception while polling");
          try {
            Thread.sleep(POLL_INTERVAL_MS);
          } catch (InterruptedException ie) {
            interrupt();
          }
        }
    }
  }

  /**
   * Synchronized like sendPacket, so a poll reply and a command reply never fill receiveBuffer at
   * the same time.
   */
  public synchronized void handleResponse(String xml) { if (xml != null) {
      String responseXML = stripHeader(xml);

      if (responseXML.startsWith("<messages")) {
        // The payload sits between the first quote and the last 3 characters of the tag.
        String data = responseXML.substring(responseXML.indexOf("\"") + 1, responseXML.length() - 3);
        byte[] parseBuffer = fromHex(data);
        int base = 0;
        for (int j = 0; j < parseBuffer.length; ++j) {
          // Each byte lands at pendingLength plus its offset since the last hand-over, which base
          // marks.
          receiveBuffer[(pendingLength + j - base)] = parseBuffer[j];
          // hand over the buffer whenever it is full
          if (pendingLength + j == 4095) {
            parseStream(j - base + 1);
            base = j + 1;
          }
        }
        // Passes whatever is left after the last full buffer, possibly zero bytes.
        parseStream(parseBuffer.length - base);
      }
      else if (responseXML.startsWith("<error")) {
        new MessageDialog("Error", describeError(responseXML)); }
    } }

  public synchronized void sendPacket(byte[] data, int length) {
    String command = toHex(data, length);
    try {
      String responseText = fetch(new URL(new StringBuffer("http://www.games.example/connector/servlet/WebConnector?session=").append(sessionId).append("&command=").append(command).toString()));

      handleResponse(responseText);
    }
    catch (Exception e)
    {
      new MessageDialog("Exception", "Exception while sending command"); }
  }

  /**
   * Reads into one 128000-byte buffer until end of stream or until the buffer is full, so longer
   * replies are cut. The bytes are decoded with the platform default charset, and the stream is
   * closed on every path.
   */
  private String fetch(URL url) throws Exception {
    URLConnection connection = url.openConnection();
    InputStream stream = connection.getInputStream();
    try {
    byte[] buffer = new byte[128000];
    int offset = 0;
    int bytesRead;
    do {
      bytesRead = stream.read(buffer, offset, buffer.length - offset);
      if (bytesRead > 0) {
        offset += bytesRead;
      }
    }while (bytesRead > 0);
    return new String(buffer, 0, offset);
    } finally {
      stream.close();
    }
  }
}
