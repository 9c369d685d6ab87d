/*
 * Fetches the list of available encoding settings from /v1/easy_api/list_module. It posts the
 * token as the only form field and parses moduleList from the JSON reply; a non-200 status throws
 * ApiErrorException.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ListModuleTask {

  ListModuleTask(String accessToken, String baseUrl){
    this.accessToken = accessToken;
    this.baseUrl = baseUrl;
  }

  ApiResponses.ListModuleResponse Run() throws Exception {
    RequestBody body = new FormBody.Builder()
        .add("accessToken", this.accessToken)
        .build();

    Request request = new Request.Builder()
        .url(this.baseUrl + "/v1/easy_api/list_module")
        .post(body)
        .build();

    Response response = Constants.httpClient.newCall(request).execute();

    if (200 != response.code()) {
      throw new ApiErrorException(response.body().string());
    }

    ObjectMapper mapper = new ObjectMapper();
    // An absent moduleList leaves the field null, not an empty array.
    return mapper.readValue(response.body().bytes(), ApiResponses.ListModuleResponse.class);
  }

  private String accessToken;
  private String baseUrl;
}
