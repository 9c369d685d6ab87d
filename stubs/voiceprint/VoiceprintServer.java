// 声纹服务的替身 (stand-in), 不是真正的声纹服务: 真正的服务在这里拿不到.
// 它只在 127.0.0.1 上回答 /v1/easy_api/ 的五个接口, 每个回答都由请求算出.
// 声纹特征只是 wav 采样的 1..16 阶归一化自相关, 得分是两个特征的余弦相似度.
// 用法: VoiceprintServer port appId appSecret
package voiceprint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Okio;

import org.apache.commons.fileupload.MultipartStream;

public class VoiceprintServer {

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("voiceprint stand-in on http://127.0.0.1:" + args[0]);
  }

  // port 为 0 时用一个空闲端口, 由返回的 server.getAddress() 得知.
  public static HttpServer start(int port, String appId, String appSecret) throws IOException {
    VoiceprintServer stub = new VoiceprintServer(appId, appSecret);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/v1/easy_api/", stub::handle);
    server.start();
    return server;
  }

  private VoiceprintServer(String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
  }

  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    Object res;
    try {
      Map<String, List<byte[]>> p = parse(ex);
      String api = ex.getRequestURI().getPath().substring("/v1/easy_api/".length());
      if (api.equals("gen_access_token")) {
        res = genAccessToken(p);
      } else {
        Long expireTime = this.tokens.get(text(p, "accessToken"));
        if (expireTime == null || expireTime <= System.currentTimeMillis()) {
          throw new Failure(401, "accessToken is unknown or expired");
        }
        if (api.equals("list_module")) {
          res = Collections.singletonMap("moduleList", MODULES);
        } else if (api.equals("gen_vec")) {
          res = genVec(p);
        } else if (api.equals("cmp_vec")) {
          res = cmpVec(p);
        } else if (api.equals("quick_verify")) {
          res = quickVerify(p);
        } else {
          throw new Failure(404, "no such api: " + api);
        }
      }
    } catch (Failure f) {
      code = f.code;
      res = f.getMessage();
    } catch (Exception e) {
      code = 400;
      res = "bad request: " + e;
    }
    byte[] out = res instanceof String
        ? ((String) res).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(res);
    ex.getResponseHeaders().set("Content-Type",
        res instanceof String ? "text/plain; charset=utf-8" : "application/json");
    ex.sendResponseHeaders(code, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private Object genAccessToken(Map<String, List<byte[]>> p) throws Exception {
    String raw = text(p, "callTime") + text(p, "salt") + this.appSecret;
    String digest = String.format("%040x", new BigInteger(1,
        MessageDigest.getInstance("SHA-1").digest(raw.getBytes(StandardCharsets.UTF_8))));
    if (!this.appId.equals(text(p, "appId")) || !digest.equals(text(p, "encData"))) {
      throw new Failure(403, "appId or encData is wrong");
    }
    String token = UUID.randomUUID().toString().replace("-", "");
    long expireTime = System.currentTimeMillis() + Long.parseLong(text(p, "ttl")) * 1000;
    this.tokens.put(token, expireTime);
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("accessToken", token);
    res.put("expireTime", expireTime);
    return res;
  }

  private Object genVec(Map<String, List<byte[]>> p) throws Failure {
    Map<String, Object> module = module(p);
    List<double[]> vecs = features(p, "voiceFile", module);
    double selfCmpScore = 0;
    int pairs = 0;
    for (int i = 0; i < vecs.size(); i++) {
      for (int j = i + 1; j < vecs.size(); j++, pairs++) {
        selfCmpScore += cos(vecs.get(i), vecs.get(j));
      }
    }
    Map<String, Object> res = new LinkedHashMap<>(module);
    res.put("moduleVersion", MODULE_VERSION);
    StringBuilder vec = new StringBuilder();
    for (double v : mean(vecs)) {
      vec.append(vec.length() == 0 ? "" : ",").append(v);
    }
    res.put("vec", vec.toString());
    res.put("voiceCount", vecs.size());
    res.put("hasSelfCmpScore", pairs > 0);
    res.put("selfCmpScore", pairs > 0 ? selfCmpScore / pairs : 0);
    return res;
  }

  private Object cmpVec(Map<String, List<byte[]>> p) throws Failure {
    if (!MODULE_VERSION.equals(text(p, "moduleVersion"))) {
      throw new Failure(400, "moduleVersion is not " + MODULE_VERSION);
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("score", cos(parseVec(text(p, "regVec")), parseVec(text(p, "cmpVec"))));
    res.put("thresholdScore", THRESHOLD);
    return res;
  }

  private Object quickVerify(Map<String, List<byte[]>> p) throws Failure {
    Map<String, Object> module = module(p);
    List<double[]> reg = features(p, "regVoice", module);
    double dynamic = THRESHOLD;
    for (int i = 0; i < reg.size(); i++) {
      for (int j = i + 1; j < reg.size(); j++) {
        dynamic = Math.min(dynamic, cos(reg.get(i), reg.get(j)));
      }
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("score", cos(features(p, "verifyVoice", module).get(0), mean(reg)));
    res.put("thresholdScore", THRESHOLD);
    res.put("dynamicThresholdScore", dynamic);
    return res;
  }

  // 请求里的音频编码参数, 须是 MODULES 之一.
  private static Map<String, Object> module(Map<String, List<byte[]>> p) throws Failure {
    for (Map<String, Object> m : MODULES) {
      if (m.get("voiceBitCount").toString().equals(text(p, "voiceBitCount"))
          && m.get("voiceRate").toString().equals(text(p, "voiceRate"))
          && m.get("voiceLang").equals(text(p, "voiceLang"))) {
        return m;
      }
    }
    throw new Failure(400, "module is not listed: " + text(p, "voiceBitCount") + " bit, "
        + text(p, "voiceRate") + " Hz, " + text(p, "voiceLang"));
  }

  private static List<double[]> features(Map<String, List<byte[]>> p, String name,
                                         Map<String, Object> module) throws Failure {
    if (!p.containsKey(name)) {
      throw new Failure(400, "no " + name + " file");
    }
    List<double[]> vecs = new ArrayList<>();
    for (byte[] wav : p.get(name)) {
      vecs.add(feature(wav, (Integer) module.get("voiceRate"), (Integer) module.get("voiceBitCount")));
    }
    return vecs;
  }

  // 一条 PCM wav 的特征: 第一声道采样的 1..16 阶归一化自相关.
  private static double[] feature(byte[] wav, int rate, int bits) throws Failure {
    ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    if (wav.length < 12 || !ascii(wav, 0).equals("RIFF") || !ascii(wav, 8).equals("WAVE")) {
      throw new Failure(400, "voice file is not a wav");
    }
    int format = 0;
    int block = 0;
    for (int pos = 12; pos + 8 <= wav.length; ) {
      long end = Math.min(wav.length, pos + 8 + (b.getInt(pos + 4) & 0xFFFFFFFFL));
      if (ascii(wav, pos).equals("fmt ")) {
        format = b.getShort(pos + 8);
        block = b.getShort(pos + 20);
        if (format != 1 || b.getInt(pos + 12) != rate || b.getShort(pos + 22) != bits) {
          throw new Failure(400, "wav is not " + bits + " bit PCM at " + rate + " Hz: format "
              + format + ", " + b.getShort(pos + 22) + " bit, " + b.getInt(pos + 12) + " Hz");
        }
      } else if (ascii(wav, pos).equals("data") && format == 1) {
        double[] x = new double[(int) ((end - pos - 8) / block)];
        for (int i = 0; i < x.length; i++) {
          x[i] = b.getShort(pos + 8 + i * block);
        }
        double[] r = new double[LAGS + 1];
        for (int k = 0; k <= LAGS; k++) {
          for (int i = 0; i + k < x.length; i++) {
            r[k] += x[i] * x[i + k];
          }
        }
        if (r[0] == 0) {
          throw new Failure(400, "wav has no sound");
        }
        double[] vec = new double[LAGS];
        for (int k = 1; k <= LAGS; k++) {
          vec[k - 1] = r[k] / r[0];
        }
        return vec;
      }
      pos = (int) end + (int) (end & 1);
    }
    throw new Failure(400, "wav has no fmt or data chunk");
  }

  private static double[] mean(List<double[]> vecs) {
    double[] m = new double[LAGS];
    for (double[] v : vecs) {
      for (int k = 0; k < LAGS; k++) {
        m[k] += v[k] / vecs.size();
      }
    }
    return m;
  }

  private static double cos(double[] a, double[] b) throws Failure {
    if (a.length != b.length) {
      throw new Failure(400, "vec lengths differ");
    }
    double ab = 0;
    double aa = 0;
    double bb = 0;
    for (int k = 0; k < a.length; k++) {
      ab += a[k] * b[k];
      aa += a[k] * a[k];
      bb += b[k] * b[k];
    }
    return ab / Math.sqrt(aa * bb);
  }

  private static double[] parseVec(String s) {
    String[] parts = s.split(",");
    double[] vec = new double[parts.length];
    for (int k = 0; k < parts.length; k++) {
      vec[k] = Double.parseDouble(parts[k]);
    }
    return vec;
  }

  private static String ascii(byte[] data, int pos) {
    return new String(data, pos, 4, StandardCharsets.US_ASCII);
  }

  private static String text(Map<String, List<byte[]>> p, String name) throws Failure {
    if (!p.containsKey(name)) {
      throw new Failure(400, "no " + name);
    }
    return new String(p.get(name).get(0), StandardCharsets.UTF_8);
  }

  // 表单 (urlencoded 或 multipart) 的每个字段名对应它的各个值.
  private static Map<String, List<byte[]>> parse(HttpExchange ex) throws IOException {
    Map<String, List<byte[]>> p = new HashMap<>();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    if (type.startsWith("multipart/form-data")) {
      byte[] boundary = type.substring(type.indexOf("boundary=") + 9).getBytes(StandardCharsets.US_ASCII);
      MultipartStream parts = new MultipartStream(ex.getRequestBody(), boundary, 4096, null);
      for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
        Matcher name = NAME.matcher(parts.readHeaders());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        parts.readBodyData(data);
        if (name.find()) {
          p.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(data.toByteArray());
        }
      }
    } else {
      String body = Okio.buffer(Okio.source(ex.getRequestBody())).readUtf8();
      for (String pair : body.split("&")) {
        String[] kv = pair.split("=", 2);
        p.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>()).add(
            URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8").getBytes(StandardCharsets.UTF_8));
      }
    }
    return p;
  }

  private static Map<String, Object> moduleInfo(int bitCount, int rate, String lang) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("voiceBitCount", bitCount);
    m.put("voiceRate", rate);
    m.put("voiceLang", lang);
    return m;
  }

  private static class Failure extends Exception {
    Failure(int code, String msg) {
      super(msg);
      this.code = code;
    }

    private final int code;
  }

  // 替身提供的音频编码参数和判定阈值.
  private static final List<Map<String, Object>> MODULES = new ArrayList<>();
  static {
    MODULES.add(moduleInfo(16, 16000, "chn"));
    MODULES.add(moduleInfo(16, 8000, "chn"));
  }
  private static final double THRESHOLD = 0.9;
  private static final String MODULE_VERSION = "stand-in-1";
  private static final int LAGS = 16;
  private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, Long> tokens = new ConcurrentHashMap<>();
  private final String appId;
  private final String appSecret;
}
