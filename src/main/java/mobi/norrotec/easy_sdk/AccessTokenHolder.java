/*
 * Fetches an access token from the API and caches it until it has 60 seconds or less left. A fetch
 * signs the time, a random salt and the app secret with SHA-1. It then stores the token and its
 * expiry under the object's lock. The request itself runs outside the lock, so concurrent callers
 * that find the token expiring may each fetch a new one.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.text.RandomStringGenerator;

class AccessTokenHolder {

  AccessTokenHolder(String appId, String appSecret, String baseUrl) {
    this.appId = appId;
    this.appSecret = appSecret;
    this.baseUrl = baseUrl;
    this.generator = new RandomStringGenerator.Builder()
        .withinRange('a', 'z')
        .build();
  }

  public String getAccessToken() throws Exception {
    synchronized (this) {
      // expireTime is compared with currentTimeMillis, so it is read as epoch milliseconds; it
      // starts at 0, so the first call always fetches.
      if (this.expireTime - System.currentTimeMillis() > 60 * 1000) {
        return this.accessToken;
      }
    }

    String salt = this.generator.generate(32);
    String callTimeStr = Long.toString(System.currentTimeMillis());
    // encData is the lowercase SHA-1 hex of time, salt and secret joined in this order, so
    // reordering changes the signature.
    String digestRaw = String.format("%s%s%s", callTimeStr, salt, this.appSecret);
    RequestBody body = new FormBody.Builder()
        .add("appId", this.appId)
        .add("salt", salt)
        .add("encData", this.digest(digestRaw))
        .add("callTime", callTimeStr)
        .add("ttl", "300")
        .build();

    Request request = new Request.Builder()
        .url(this.baseUrl + "/v1/easy_api/gen_access_token")
        .post(body)
        .build();
    Response response = Constants.httpClient.newCall(request).execute();
    if (200 != response.code()) {
      throw new ApiErrorException(response.body().string());
    }

    ObjectMapper mapper = new ObjectMapper();
    ApiResponses.GenAccessTokenResponse apiRes =
        mapper.readValue(response.body().bytes(), ApiResponses.GenAccessTokenResponse.class);

    // Locked so a reader never sees a new token paired with the old expiry.
    synchronized (this) {
      this.accessToken = apiRes.accessToken;
      this.expireTime = apiRes.expireTime;
    }

    return apiRes.accessToken;
  }


  /**
   * Turns each digest byte into two lowercase hex chars, high nibble first: 0xAB becomes "ab", and
   * SHA-1's 20 bytes become 40 chars; getBytes uses the platform charset.
   */
  private String digest(String digestRaw) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
    byte[] bs = messageDigest.digest(digestRaw.getBytes());
    char[] out = new char[bs.length * 2];
    for (int i = 0; i < bs.length; i++) {
      out[i * 2] = toDigits[(0xF0 & bs[i]) >>> 4];
      out[i * 2 + 1] = toDigits[0x0F & bs[i]];
    }
    return new String(out);
  }

  private static final char[] toDigits = "0123456789abcdef".toCharArray();

  private RandomStringGenerator generator;

  private String appId;
  private String appSecret;
  private String baseUrl;

  private String accessToken;
  private long expireTime;
}
