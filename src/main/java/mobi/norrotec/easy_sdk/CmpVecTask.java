/*
 * Compares two voiceprint vectors in one synchronous POST to /v1/easy_api/cmp_vec and returns the
 * parsed score. The constructor only stores its arguments. Run builds a URL-encoded form from the
 * token, the three ModuleInfo fields, the version, both vectors and the registration voice count.
 * A non-200 status becomes an ApiErrorException carrying the response body.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class CmpVecTask {

  CmpVecTask(ApiResponses.ModuleInfo moduleInfo,
             String moduleVersion,
             String regVec,
             int regVoiceCount,
             String cmpVec,
             String accessToken,
             String baseUrl) {
    this.moduleInfo = moduleInfo;
    this.moduleVersion = moduleVersion;
    this.regVec = regVec;
    this.regVoiceCount = regVoiceCount;
    this.cmpVec = cmpVec;
    this.accessToken = accessToken;
    this.baseUrl = baseUrl;
  }

  ApiResponses.CmpVecResponse Run() throws Exception {

    // Each add needs a non-null value, so a null vector, version or voiceLang fails here before
    // any request is sent.
    RequestBody body = new FormBody.Builder()
        .add("accessToken", this.accessToken)
        .add("voiceBitCount", Integer.toString(this.moduleInfo.voiceBitCount))
        .add("voiceRate", Integer.toString(this.moduleInfo.voiceRate))
        .add("voiceLang", this.moduleInfo.voiceLang)
        .add("moduleVersion", this.moduleVersion)
        .add("regVec",this.regVec)
        .add("regVoiceCount", Integer.toString(this.regVoiceCount))
        .add("cmpVec", this.cmpVec)
        .build();


    Request request = new Request.Builder()
        .url(this.baseUrl + "/v1/easy_api/cmp_vec")
        .post(body)
        .build();

    Response response = Constants.httpClient.newCall(request).execute();

    // Only 200 counts as success; any other status is an error, even another 2xx.
    if (200 != response.code()) {
      throw new ApiErrorException(response.body().string());
    }

    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(response.body().bytes(), ApiResponses.CmpVecResponse.class);
  }

  private ApiResponses.ModuleInfo moduleInfo;
  private String moduleVersion;
  private String regVec;
  private int regVoiceCount;
  private String cmpVec;
  private String accessToken;
  private String baseUrl;
}
