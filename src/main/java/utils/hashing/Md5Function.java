package utils.hashing;

import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The class which offers the hashing method by means of md5 algorithm.
 */
public final class Md5Function implements HashingFunctionInterface {

  private static Md5Function INSTANCE;

  private Md5Function() { }

  /**
   * The method used to get a single instance of the class.
   *
   * @return the single instance of the class
   */
  public static synchronized Md5Function getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new Md5Function();
    }
    return INSTANCE;
  }

  @Override
  public String apply(String password, Optional<String> salt) {
    // The salt argument is ignored, so the output depends only on the password: "MD5:" followed by
    // 32 lowercase hex digits.
    String hashedPassword = DigestUtils.md5Hex(password);
    return this.getPrefix() + ":" + hashedPassword;
  }


  @Override
  public String getPrefix() {
    return "MD5";
  }
}
