/*
 * Checked exception holding the raw body of a failed API response, shown by toString.
 */
package mobi.norrotec.easy_sdk;

public class ApiErrorException extends Exception {

  public ApiErrorException(String msg) {
    this.msg = msg;
  }

  @Override
  public String toString() {
    return "ApiErrorException{" +
        "msg='" + msg + '\'' +
        '}';
  }

  private String msg;

}
