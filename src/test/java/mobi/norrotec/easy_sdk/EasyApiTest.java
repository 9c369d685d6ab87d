/*
 * Starts one local VoiceprintServer for the whole class, points a shared EasyApi at it, and checks
 * the four calls and their error texts. Recordings are half-second two-tone WAVs built in memory:
 * close frequency pairs act as one voice, and far ones as another.
 */
package mobi.norrotec.easy_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import voiceprint.VoiceprintServer;

// 通过 EasyApi 调用 stubs/ 里的替身声纹服务.
public class EasyApiTest {

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Port 0 lets the system pick a free port, which the next line reads back.
    server = VoiceprintServer.start(0, APP_ID, APP_SECRET);
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    api = new EasyApi(APP_ID, APP_SECRET, baseUrl);
  }

  @AfterClass
  public static void stopStandIn() {
    server.stop(0);
  }

  @Test
  public void listModule() throws Exception {
    ApiResponses.ModuleInfo[] modules = api.listModule().moduleList;
    assertEquals(2, modules.length);
    assertEquals(16, modules[0].voiceBitCount);
    assertEquals(16000, modules[0].voiceRate);
    assertEquals("chn", modules[0].voiceLang);
  }

  @Test
  public void genVecOfTwoRecordings() throws Exception {
    ApiResponses.GenVecResponse res =
        api.genVec(module(16000), new byte[][] {wav(16000, 200, 700), wav(16000, 220, 650)});
    assertEquals(2, res.voiceCount);
    assertEquals(16000, res.voiceRate);
    assertEquals(16, res.vec.split(",").length);
    assertTrue(res.hasSelfCmpScore);
    // The close pairs 200/700 Hz and 220/650 Hz must score against each other above 0.9 yet below
    // 1.
    assertTrue(res.selfCmpScore > 0.9 && res.selfCmpScore < 1);
  }

  @Test
  public void cmpVecScoresItselfOneAndAnotherLess() throws Exception {
    ApiResponses.GenVecResponse reg = api.genVec(module(16000), new byte[][] {wav(16000, 200, 700)});
    ApiResponses.GenVecResponse other = api.genVec(module(16000), new byte[][] {wav(16000, 1500, 3100)});
    ApiResponses.CmpVecResponse same =
        api.cmpVec(module(16000), reg.moduleVersion, reg.vec, reg.voiceCount, reg.vec);
    // A vector scores 1 against itself within 1e-9, while the far 1500/3100 Hz recording must fall
    // under the returned threshold.
    assertEquals(1, same.score, 1e-9);
    assertTrue(api.cmpVec(module(16000), reg.moduleVersion, reg.vec, reg.voiceCount, other.vec).score
        < same.thresholdScore);
  }

  @Test
  public void quickVerify() throws Exception {
    byte[][] reg = {wav(16000, 200, 700), wav(16000, 220, 650)};
    // 210/680 Hz lies between the two registration pairs, so it must pass, while 1500/3100 Hz must
    // not.
    ApiResponses.QuickVerifyResponse genuine = api.quickVerify(module(16000), reg, wav(16000, 210, 680));
    ApiResponses.QuickVerifyResponse other = api.quickVerify(module(16000), reg, wav(16000, 1500, 3100));
    assertTrue(genuine.score > genuine.thresholdScore);
    assertTrue(other.score < genuine.thresholdScore);
    // 两条注册音频彼此相似度高于阈值, 动态阈值就是阈值.
    assertEquals(genuine.thresholdScore, genuine.dynamicThresholdScore, 1e-9);
    // 注册音频差别大时, 动态阈值是它们之间最低的相似度.
    reg[1] = wav(16000, 1500, 3100);
    // Overwriting reg[1] changes the same array used in the calls above, and reg[0] is now
    // verified against itself.
    ApiResponses.QuickVerifyResponse mixed = api.quickVerify(module(16000), reg, reg[0]);
    assertTrue(mixed.dynamicThresholdScore < mixed.thresholdScore);
  }

  @Test
  public void errorsEndInApiErrorExceptionWithTheServiceText() {
    assertTrue(assertThrows(ApiErrorException.class,
        () -> new EasyApi(APP_ID, "wrong", baseUrl).listModule()).toString().contains("encData"));
    assertTrue(assertThrows(ApiErrorException.class,
        () -> api.genVec(module(44100), new byte[][] {wav(44100, 200, 700)}))
        .toString().contains("module is not listed"));
    // The registration wav is 8000 Hz while the module says 16000, so the message must name 8000
    // Hz.
    assertTrue(assertThrows(ApiErrorException.class,
        () -> api.quickVerify(module(16000), new byte[][] {wav(8000, 200, 700)}, wav(16000, 200, 700)))
        .toString().contains("8000 Hz"));
  }

  private static ApiResponses.ModuleInfo module(int rate) {
    ApiResponses.ModuleInfo module = new ApiResponses.ModuleInfo();
    module.voiceBitCount = 16;
    module.voiceRate = rate;
    module.voiceLang = "chn";
    return module;
  }

  // 半秒 16 bit 单声道 PCM wav, 内容是两个正弦波之和.
  private static byte[] wav(int rate, double f1, double f2) {
    // At 16000 Hz, n = 8000 samples, which gives 16000 data bytes and, with the 44-byte header, a
    // 16044-byte buffer.
    int n = rate / 2;
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size 36 + 2n is the file length minus 8. Then come fmt length 16, format 1, one
    // channel, the rate, byte rate 2 * rate, block align 2, 16 bits and data size 2n.
    b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
    for (int i = 0; i < n; i++) {
      // Each sine is scaled by 8000, so the sum stays within ±16000 and the cast to short never
      // wraps.
      b.putShort((short) (8000 * (Math.sin(2 * Math.PI * f1 * i / rate)
          + Math.sin(2 * Math.PI * f2 * i / rate))));
    }
    return b.array();
  }

  private static final String APP_ID = "test-app";
  private static final String APP_SECRET = "test-secret";

  private static HttpServer server;
  private static String baseUrl;
  private static EasyApi api;
}
