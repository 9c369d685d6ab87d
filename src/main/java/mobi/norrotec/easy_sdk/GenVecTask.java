/*
 * Uploads one or more WAV recordings to /v1/easy_api/gen_vec and returns the voiceprint vector the
 * server computes. Run sends a multipart form holding the token and the ModuleInfo encoding
 * fields. Each array element becomes its own part, all named voiceFile, in array order. An empty
 * array sends no audio parts, and a non-200 status throws ApiErrorException.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class GenVecTask {

  GenVecTask(ApiResponses.ModuleInfo moduleInfo,
             byte[][] wavDatas,
             String accessToken,
             String baseUrl){
    this.moduleInfo = moduleInfo;
    this.wavDatas = wavDatas;
    this.accessToken = accessToken;
    this.baseUrl = baseUrl;
  }

  ApiResponses.GenVecResponse Run() throws Exception {
    MultipartBody.Builder builder = new MultipartBody.Builder()
        .setType(MediaType.parse("multipart/form-data"))
        .addFormDataPart("accessToken", this.accessToken)
        .addFormDataPart("voiceBitCount", Integer.toString(this.moduleInfo.voiceBitCount))
        .addFormDataPart("voiceRate", Integer.toString(this.moduleInfo.voiceRate))
        .addFormDataPart("voiceLang", this.moduleInfo.voiceLang);

    // One part per recording, so three arrays give three voiceFile parts sharing one filename.
    for (byte []wav : this.wavDatas) {
      builder.addFormDataPart("voiceFile", "voiceFile.wav", RequestBody.create(
          MediaType.parse("audio/x-wav"), wav));
    }
    RequestBody body = builder.build();

    Request request = new Request.Builder()
        .url(this.baseUrl + "/v1/easy_api/gen_vec")
        .post(body)
        .build();

    Response response = Constants.httpClient.newCall(request).execute();

    // The error body is read as a string and the success body as bytes, so each body is consumed
    // only once.
    if (200 != response.code()) {
      throw new ApiErrorException(response.body().string());
    }

    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(response.body().bytes(), ApiResponses.GenVecResponse.class);
  }

  private ApiResponses.ModuleInfo moduleInfo;
  private byte [][]wavDatas;
  private String accessToken;
  private String baseUrl;

}
