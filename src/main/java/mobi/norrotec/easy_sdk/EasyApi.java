package mobi.norrotec.easy_sdk;

/**
 * Each call obtains a token first, which may cost a network round trip, and then sends one
 * request.
 */
public class EasyApi {

  // voiceBitCount 表示用户声音编码参数, 是编码音频时一采样音量点的bit数.
  // voiceRate 是用户声音编码参数, 是编码音频时的采样率.
  // voiceLang 是用户声音编码参数, 是编码音频的语种.

  public EasyApi(String appId, String appSecret, String baseUrl) {
    // Each EasyApi has its own token cache, so separate instances never share tokens.
    this.accessTokenHolder = new AccessTokenHolder(appId, appSecret, baseUrl);
    this.baseUrl = baseUrl;
  }

  // 获取所有可用的音频编码参数.
  public ApiResponses.ListModuleResponse listModule() throws Exception {
    // If the token fetch fails, it throws here and the main request is never sent.
    String accessToken = this.accessTokenHolder.getAccessToken();

    return new ListModuleTask(accessToken, this.baseUrl).Run();
  }

  // 快速验证, 将待验证音频与注册音频进行比较并返回得分.
  // moduleInfo 表示一组音频编码参数.
  // regWavDataList 表示的是用户注册 wav 音频, 可以是多条或者一条.
  // 每一条都需要放至在 byte[][] 数组的第一维中.
  // verifyWavData 表示待验证的用户 wav 音频.
  public ApiResponses.QuickVerifyResponse
  quickVerify(ApiResponses.ModuleInfo moduleInfo,
              byte[][] regWavDataList,
              byte[] verifyWavData) throws Exception {

    String accessToken = this.accessTokenHolder.getAccessToken();

    // verifyWavData is sent as one file part; each entry of regWavDataList becomes its own part.
    return new QuickVerifyTask(moduleInfo, regWavDataList, verifyWavData,
        accessToken, this.baseUrl).Run();
  }

  // 生成 vec(声纹特征) 的接口, 返回的这个 vec 的字符串可以保存起来或者拿来用作比较.
  // wavDatas 表示的待生成声纹特征的原始音频的二进制.
  public ApiResponses.GenVecResponse genVec(ApiResponses.ModuleInfo moduleInfo, byte[][] wavDatas)
      throws Exception {

    String accessToken = this.accessTokenHolder.getAccessToken();

    return new GenVecTask(moduleInfo, wavDatas, accessToken, this.baseUrl).Run();
  }

  // 比较声纹特征的接口
  // moduleInfo 表示音频编码参数.
  // moduleVersion 表示特征提取算法的版本号.
  // regVec 表示的是以字符串的形式表示的注册声纹特征向量.
  // cmpVec 则是以字符串的形式表示的另外一个声纹特征向量.
  // 该函数则是用于对比两个字符串声纹特征向量的.
  public ApiResponses.CmpVecResponse
  cmpVec(ApiResponses.ModuleInfo moduleInfo,
         String moduleVersion,
         String regVec,
         int regVoiceCount,
         String cmpVec) throws Exception {
    // moduleVersion and regVoiceCount take the moduleVersion and voiceCount that genVec returned
    // with regVec.
    String accessToken = this.accessTokenHolder.getAccessToken();

    return new CmpVecTask(moduleInfo, moduleVersion, regVec, regVoiceCount,
        cmpVec, accessToken, this.baseUrl).Run();
  }


  private AccessTokenHolder accessTokenHolder;

  private String baseUrl;

}
