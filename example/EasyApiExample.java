// 示例: 依次调用 EasyApi 的四个接口, 例如对 stubs/ 里的替身声纹服务.
// 参数: baseUrl appId appSecret 注册wav... 待验证wav (至少两个 wav, 最后一个是待验证的).

import java.nio.file.Files;
import java.nio.file.Paths;

import mobi.norrotec.easy_sdk.ApiErrorException;
import mobi.norrotec.easy_sdk.ApiResponses;
import mobi.norrotec.easy_sdk.EasyApi;

public class EasyApiExample {

  public static void main(String[] args) throws Exception {
    // Five arguments is the minimum: baseUrl, appId, appSecret, one registration wav and the wav
    // to verify. Exit code 2 marks wrong usage, and code 1 marks a service error.
    if (args.length < 5) {
      System.err.println("usage: EasyApiExample baseUrl appId appSecret regWav... verifyWav");
      System.exit(2);
    }
    // The command line puts baseUrl first, but the constructor takes appId, appSecret and baseUrl
    // in that order, as in the test.
    EasyApi api = new EasyApi(args[1], args[2], args[0]);
    // Registration files run from index 3 to the argument before the last one. With 6 arguments, 6
    // - 4 = 2 files come from args[3] and args[4], and args[5] is the file to verify.
    byte[][] regWavs = new byte[args.length - 4][];
    for (int i = 0; i < regWavs.length; i++) {
      regWavs[i] = Files.readAllBytes(Paths.get(args[3 + i]));
    }
    byte[] verifyWav = Files.readAllBytes(Paths.get(args[args.length - 1]));

    try {
      ApiResponses.ModuleInfo[] modules = api.listModule().moduleList;
      for (ApiResponses.ModuleInfo m : modules) {
        System.out.println("module: " + m.voiceBitCount + " bit, " + m.voiceRate + " Hz, " + m.voiceLang);
      }
      // Every call below uses the first listed module. An empty list ends main with an
      // ArrayIndexOutOfBoundsException, not exit code 1.
      ApiResponses.ModuleInfo module = modules[0];

      ApiResponses.GenVecResponse reg = api.genVec(module, regWavs);
      System.out.println("genVec: voiceCount " + reg.voiceCount + ", moduleVersion "
          + reg.moduleVersion + ", selfCmpScore " + reg.selfCmpScore);
      // The verify wav gets its own vector, which cmpVec then scores against the registration
      // vector.
      ApiResponses.GenVecResponse verify = api.genVec(module, new byte[][] {verifyWav});

      ApiResponses.CmpVecResponse cmp =
          api.cmpVec(module, reg.moduleVersion, reg.vec, reg.voiceCount, verify.vec);
      System.out.println("cmpVec: score " + cmp.score + ", thresholdScore " + cmp.thresholdScore);

      ApiResponses.QuickVerifyResponse quick = api.quickVerify(module, regWavs, verifyWav);
      System.out.println("quickVerify: score " + quick.score + ", thresholdScore "
          + quick.thresholdScore + ", dynamicThresholdScore " + quick.dynamicThresholdScore);
    } catch (ApiErrorException e) {
      System.err.println(e);
      System.exit(1);
    }
  }
}
