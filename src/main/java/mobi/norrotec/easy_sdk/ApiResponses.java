/*
 * Jackson models for the JSON bodies the API returns, one per endpoint plus the shared ModuleInfo.
 * Each ignores unknown properties, so extra server fields do not break parsing. Fields missing
 * from the JSON keep Java defaults: 0, 0.0, false or null.
 */
package mobi.norrotec.easy_sdk;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiResponses {

  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class GenAccessTokenResponse {

    @JsonProperty("expireTime")
    public long expireTime;

    @JsonProperty("accessToken")
    public String accessToken;
  }

  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ModuleInfo {

    @JsonProperty("voiceBitCount")
    public int voiceBitCount;

    @JsonProperty("voiceRate")
    public int voiceRate;

    @JsonProperty("voiceLang")
    public String voiceLang;

  }


  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ListModuleResponse {

    @JsonProperty("moduleList")
    public ModuleInfo[] moduleList;

  }

  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class QuickVerifyResponse {

    @JsonProperty("score")
    public double score;

    @JsonProperty("thresholdScore")
    public double thresholdScore;

    @JsonProperty("dynamicThresholdScore")
    public double dynamicThresholdScore;
  }


  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class GenVecResponse {

    @JsonProperty("voiceBitCount")
    public int voiceBitCount;

    @JsonProperty("voiceRate")
    public int voiceRate;

    @JsonProperty("voiceLang")
    public String voiceLang;

    @JsonProperty("moduleVersion")
    public String moduleVersion;

    @JsonProperty("vec")
    public String vec;

    @JsonProperty("voiceCount")
    public int voiceCount;

    @JsonProperty("hasSelfCmpScore")
    public boolean hasSelfCmpScore;

    /**
     * Read as meaningful only when hasSelfCmpScore is true; otherwise it may stay 0.0.
     */
    @JsonProperty("selfCmpScore")
    public double selfCmpScore;
  }

  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CmpVecResponse {

    @JsonProperty("score")
    public double score;

    @JsonProperty("thresholdScore")
    public double thresholdScore;
  }

}
