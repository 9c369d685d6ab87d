/*
 * Scores one test recording against one or more registration recordings in a single multipart POST
 * to /v1/easy_api/quick_verify. The form holds the token, the ModuleInfo encoding fields, one
 * verifyVoice part and then one regVoice part per registration array. The reply gives the score
 * together with a fixed and a dynamic threshold. A non-200 status throws ApiErrorException with
 * the body text.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class QuickVerifyTask {

  QuickVerifyTask(ApiResponses.ModuleInfo moduleInfo,
                  byte[][] regWavDataList,
                  byte[] verifyWavData,
                  String accessToken,
                  String baseUrl) {
    this.moduleInfo = moduleInfo;
    this.regWavDataList = regWavDataList;
    this.verifyWavData = verifyWavData;
    this.baseUrl = baseUrl;
    this.accessToken = accessToken;
  }

  ApiResponses.QuickVerifyResponse Run() throws Exception {

    // A null moduleInfo or verifyWavData fails here, before anything is sent.
    MultipartBody.Builder builder = new MultipartBody.Builder()
        .setType(MediaType.parse("multipart/form-data"))
        .addFormDataPart("accessToken", this.accessToken)
        .addFormDataPart("voiceBitCount", Integer.toString(this.moduleInfo.voiceBitCount))
        .addFormDataPart("voiceRate", Integer.toString(this.moduleInfo.voiceRate))
        .addFormDataPart("voiceLang", this.moduleInfo.voiceLang)
        .addFormDataPart("verifyVoice", "verifyVoice.wav", RequestBody.create(
            MediaType.parse("audio/x-wav"), this.verifyWavData));

    // Registration parts follow the verify part and keep array order; an empty list sends none.
    for (byte []wav : this.regWavDataList) {
      builder.addFormDataPart("regVoice", "regVoice.wav", RequestBody.create(
          MediaType.parse("audio/x-wav"), wav));
    }

    RequestBody body = builder.build();

    Request request = new Request.Builder()
        .url(this.baseUrl + "/v1/easy_api/quick_verify")
        .post(body)
        .build();

    Response response = Constants.httpClient.newCall(request).execute();

    // Any non-200 status throws before the JSON is parsed.
    if (200 != response.code()) {
      throw new ApiErrorException(response.body().string());
    }

    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(response.body().bytes(), ApiResponses.QuickVerifyResponse.class);
  }

  private ApiResponses.ModuleInfo moduleInfo;
  private byte[][] regWavDataList;
  private byte[] verifyWavData;
  private String baseUrl;
  private String accessToken;
}
