/*
 * Holds the single OkHttpClient that every request in this package reuses.
 */
package mobi.norrotec.easy_sdk;

import okhttp3.OkHttpClient;

class Constants {
  // 仅仅创建一次，并复用.
  static OkHttpClient httpClient = new OkHttpClient();
}
